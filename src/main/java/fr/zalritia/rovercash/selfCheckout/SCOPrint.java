/*
 * Lets a self-checkout customer either print the current document's receipt or have it emailed,
 * then ends the session. A click disables both buttons and shows a progress overlay. If the
 * document held in DocHolder is not yet validated, the validation process runs first. The chosen
 * action then runs with a flag saying whether validation happened in this click. Printing goes
 * through the single printer manager, whose callback closes the overlay, calls staff on failure
 * and opens the end page on success. The overlay lives in a field shared by the click handler and
 * the print callback, so it must exist before printing starts.
 */
package fr.zalritia.rovercash.selfCheckout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.rovercash.R;

public class SCOPrint extends SCOFragment{

    /**
     * Both buttons are disabled together on each click and are only re-enabled by refreshView.
     */
    private View clickPrint, clickSend;
    private View layout;
    /**
     * A new overlay is created on each click, and each completion path in act and in the print
     * callback dismisses it.
     */
    private LMBSVProgressHUD progressHUD;

    SCOPrint(SCOActivity activity){
        super(SCOActivity.HeaderMode.full, activity);
    }

    /**
     * Inflates the print screen and gives each button its own listener. The print button carries
     * print=true/send=false and the send button print=false/send=true, so here the two flags are
     * never both set.
     */
    @Override
    protected View generateView(ViewGroup container){

        layout = activity.getLayoutInflater().inflate(R.layout.sco_fragment_print, container, false);

        clickPrint = layout.findViewById(R.id.sco_print_layout_print);
        clickPrint.setOnClickListener(new OnClickBtn(Log_User.Element.SCO_FRAGMENT_PRINT_PRINT, "On click print", true, false));

        clickSend = layout.findViewById(R.id.sco_print_layout_send);
        clickSend.setOnClickListener(new OnClickBtn(Log_User.Element.SCO_FRAGMENT_PRINT_SEND, "On click send", false, true));

        return layout;
    }

    /**
     * Queues the current document as a plain print job and starts printing. When setValidated is
     * true, DocHolder is told the document was validated, on success and on failure alike. With
     * the two buttons wired in generateView, isSendAfterPrint is always false.
     */
    private void launchPrintSco(boolean isSendAfterPrint, boolean setValidated){
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        Log_Dev.sco.i(SCOPrint.class, "launchPrintSco", "isSendAfterPrint : "+isSendAfterPrint+" - setValidated : "+setValidated);
        // The job is queued before Print is called, because Print only receives a callback and
        // prints whatever is queued.
        RCSinglePrinterManager.Queue(DocumentWrapper.createDocumentWrapper(
                document,
                LMBImpression.TypeImpressions.impression,
                null));

        RCSinglePrinterManager.Print(new LMBPrintingCallback() {
            @Override
            public void onFailed(String error) {
                Log_Dev.sco.w(SCOPrint.class, "launchPrintSco.onFailed", error);
                // Only the offline error code gets a message (the no-paper text); any other error
                // calls staff with an empty message.
                String appel = "";
                if(error.equals("EPSON_ERR_OFFLINE")){
                    appel = activity.getString(R.string.no_paper);
                }
                progressHUD.dismiss();
                // Unlike onDone, this path does not open the end page.
                activity.callVendeur(appel, false);
                if(setValidated){
                    DocHolder.getInstance().onDocValidated();
                }
            }

            @Override
            public void onDone() {
                progressHUD.dismiss();
                // The mail goes to the address stored on the document's client.
                if(isSendAfterPrint){
                    LMBResendMail.resendMail(activity, document, true, document.getClient().getMail(), null);
                }
                if(setValidated){
                    DocHolder.getInstance().onDocValidated();
                }
                // The end page is opened through runOnUiThread so that the view change runs on the
                // UI thread whatever thread delivers the callback.
                activity.runOnUiThread(()->activity.showEndPage());

            }
        });
    }

    /**
     * Click handler shared by both buttons. lib only appears in log messages, while print and send
     * choose the action taken in act.
     */
    private class OnClickBtn extends PerformedClickListener{
        String lib;
        boolean print;
        boolean send;

        OnClickBtn(Log_User.Element logElement, String lib, boolean print, boolean send) {
            super(1500, logElement);
            this.lib = lib;
            this.print = print;
            this.send = send;
        }

        @Override
        public void performClick(View v) {
            // Blocks another tap on either button while validation, printing or sending is under
            // way.
            enableClick(false);
            final LMDocument document = DocHolder.getInstance().getCurrentDoc();
            // The overlay shows the printing message for print and the sending message otherwise.
            String msg = CommonsCore.getResourceString(activity, print?R.string.printing_msg_service:R.string.envoi_en_cours);
            progressHUD = new LMBSVProgressHUD(activity, msg, true, false);
            progressHUD.showInView(100);
            Log_Dev.sco.i(SCOPrint.class, "performClick", lib+" - DocumentValidated : "+document.isValidated());
            // An already validated document skips validation, and act(false) keeps it from being
            // reported to DocHolder as validated again.
            if(!document.isValidated()){
                // Records on the document which ticket forms were issued before it goes through
                // validation.
                document.setTicketEmisInfos(print, send, false);
                // act runs from the validation callback with validated=true, once the process
                // reports the document validated.
                new DocValidationProcess(activity, document, new DocValidationProcess.OnDocValidation() {
                    @Override
                    public void onDocValidated(LMDocument doc) {
                        Log_Dev.sco.i(SCOPrint.class, "performClick", lib+" - onDocValidated");
                        act(true);
                    }
                });
            } else {
                act(false);
            }
        }

        /**
         * Runs the chosen action. validated is true only when this click validated the document,
         * and it is passed on so DocHolder.onDocValidated is called once the action completes.
         */
        private void act(boolean validated){
            LMDocument document = DocHolder.getInstance().getCurrentDoc();
            Log_Dev.sco.i(SCOPrint.class, "act", "Print : "+print+" - Send : "+send);
            if(print){
                launchPrintSco(send, validated);
            } else if(send){
                // For send only, the overlay is closed here, before the mail request, rather than
                // from a callback.
                progressHUD.dismiss();
                // Without a client no mail is sent and no toast is shown, but the flow still
                // validates and opens the end page.
                if(document.getClient() != null){
                    LMBResendMail.resendMail(activity, document, true, document.getClient().getMail(), null);
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.resend_ticket_ok));
                }
                if (validated){
                    DocHolder.getInstance().onDocValidated();
                }
                activity.runOnUiThread(()->activity.showEndPage());
            }
        }
    }

    private void enableClick(boolean enabled){
        clickPrint.setEnabled(enabled);
        clickSend.setEnabled(enabled);
    }

    /**
     * Re-enables both buttons and reloads every label from resources. The email line shows the
     * current client's address, or an empty value when the document has no client.
     */
    @Override
    protected void refreshView() {
        enableClick(true);

        ((TextView)layout.findViewById(R.id.sco_print_ticket_caisse)).setText(
                CommonsCore.getResourceString(activity, R.string.ticket_de_caisse)
        );

        ((TextView)layout.findViewById(R.id.sco_print_question)).setText(
                CommonsCore.getResourceString(activity, R.string.sco_print_question)
        );

        ((TextView)layout.findViewById(R.id.sco_paiement_print_label)).setText(
                CommonsCore.getResourceString(activity, R.string.print)
        );

        ((TextView)layout.findViewById(R.id.sco_paiement_send_label)).setText(
                CommonsCore.getResourceString(activity, R.string.send_button)
        );

        ((TextView)layout.findViewById(R.id.sco_paiement_email)).setText(
                CommonsCore.getResourceString(activity, R.string.your_email, DocHolder.getInstance().getCurrentDoc().getClient() != null ? DocHolder.getInstance().getCurrentDoc().getClient().getMail() : "")
        );
    }
}
