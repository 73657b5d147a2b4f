/*
 * Runs the phone checkout screen for the document held by DocHolder. It inflates the payment
 * layout, shows the client block, lists existing payments, and offers a payment-mode grid and a
 * barcode scan zone. It also reports the amount due through FooterListener. refreshDatas is the
 * single re-render path; payment additions, client changes, payment removals and activity results
 * all call it. Validation runs as a chain: launchValidation, an optional mail check, validation,
 * initDocPrinter with the gift-ticket choice, doPrint, the print bloc save, and finally
 * DocValidationProcess, whose callbacks close the activity. The flags done, isRunning and
 * isDoPrintLaunched keep each stage from starting twice.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.DocReglementsAdapter;
import fr.zalritia.commons.activities.encaissement.ReglementsModesGrid;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementClientFragment;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementOptionLayout;
import fr.zalritia.commons.activities.encaissement.displayDatas.PhonePrintBloc;
import fr.zalritia.commons.activities.encaissement.displayDatas.PhoneTiroirCaisseBloc;
import fr.zalritia.commons.activities.encaissement.displayDatas.PrintBloc;
import fr.zalritia.commons.activities.encaissement.displayDatas.TiroirCaisseBloc;
import fr.zalritia.commons.activities.encaissement.displayedIcons.EncaissementIcons;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.activities.phone.popup.FinishVentePopup;
import fr.zalritia.commons.composantView.lineSelection.SelectedDocLines;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TicketQuantityFillFieldLine;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.reglement.ReglementsScanZone;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.LMBPolePeripherique;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.process.DocSoldeProcess;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.profile.ProfileHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Not an Activity itself: it drives views inside the RCFragmentActivity passed in. The host must
 * call getContentLayout before anything else, because that call fills every view field, and must
 * forward onActivityResult and onDestroy.
 */
public class PPaiementActivity {
    private EncaissementClientFragment.ClientLayout clientLayout;
    private LinearLayout paiementList;
    private DocReglementsAdapter adapter;
    private GridLayout gridViewPayMeth;
    private ReglementsModesGrid reglementsModesGrid;
    private ConstraintLayout layout_2;
    private View panierEmpty;
    /**
     * Stops startSoldeProcess from running twice. It is cleared when the solde process is
     * cancelled, and by refreshPaiement when auto-validation does not apply.
     */
    private boolean done = false;
    private RCFragmentActivity activity;
    private AutoValidateListener autoValidateListener;
    private FooterListener footerListener;
    private ReglementsModesGrid.DisplayGroupListener displayGroupListener;
    private EncaissementOptionLayout encaissementOptionLayout;
    private View removeReglements;
    private ReglementsScanZone reglementsScanZone;
    private TextView txtTitleGrid;
    private Button btnRetourPayMeth;
    private final PaymentAddedListener onPaymentAddedListener;

    /**
     * Set by the first doPrint that saves the print bloc and never cleared here, so the print bloc
     * is saved at most once per instance.
     */
    private boolean isDoPrintLaunched;

    /**
     * onShowWaiting runs when validation starts and when the user answers the internet prompt.
     * onDismissWaiting runs on a toast error, before the internet prompt, and once the document is
     * validated.
     */
    private final Runnable onShowWaiting, onDismissWaiting;

    public PPaiementActivity(RCFragmentActivity activity, FooterListener footerListener, ReglementsModesGrid.DisplayGroupListener displayGroupListener,
                             AutoValidateListener autoValidateListener, Runnable onShowWaiting, Runnable onDismissWaiting){
        this.activity = activity;
        this.footerListener = footerListener;
        this.displayGroupListener = displayGroupListener;
        this.autoValidateListener = autoValidateListener;
        // Payments from the grid, the scan zone and payment popups all go through this one
        // listener. The refresh is posted with runOnUiThread, so the view updates happen on the
        // main thread whichever thread reports the payment.
        this.onPaymentAddedListener = new Encaissement.PaymentAddedListenerFinal(null) {
            @Override
            public void onRefreshDatas() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDatas();
                    }
                });
            }
        };
        this.onShowWaiting = onShowWaiting;
        this.onDismissWaiting = onDismissWaiting;

    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent and attachToRoot false, so container is not used; the caller
        // attaches the returned view.
        layout_2 = (ConstraintLayout) inflater.inflate(R.layout.p_fragment_paiement, null, false);
        initContent();
        return layout_2;
    }

    /**
     * Builds every view helper, then calls refreshDatas to fill them. A current document must
     * exist when this runs, because getClient is called on it without a null check. The option
     * layout is created first because later validation steps read its print, mail and gift-ticket
     * lines.
     */
    private void initContent() {
        encaissementOptionLayout = getPrintLayout(layout_2);
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();

        Client client = doc.getClient();
        if (client != null) {
            // Associating or dissociating a client does nothing here; only the refresh runnable
            // reacts, and it re-renders the whole screen.
            clientLayout = new EncaissementClientFragment.ClientLayout(activity, layout_2, doc, client, false, new EncaissementClientFragment.ClientLayout.OnclickClientLayout() {
                @Override
                public void OnAssociateClient(Client clientAssocie) {

                }
                @Override
                public void OnDissociateClient() {

                }
            }, new Runnable() {
                @Override
                public void run() {
                    refreshDatas();
                }
            });
        } else {
            // With no client, the client block is hidden, if the layout contains one.
            View clientBloc = layout_2.findViewById(R.id.encaissement_layout_bloc_client);
            if(clientBloc != null){
                clientBloc.setVisibility(View.GONE);
            }
        }

        paiementList = layout_2.findViewById(R.id.p_paiement_list);
        panierEmpty = layout_2.findViewById(R.id.p_vente_empty);
        txtTitleGrid = layout_2.findViewById(R.id.txtTitleGrid);
        gridViewPayMeth = layout_2.findViewById(R.id.encaissement_grid_pay_meth);
        btnRetourPayMeth = layout_2.findViewById(R.id.btn_retour_pay_meth);
        removeReglements = layout_2.findViewById(R.id.encaissement_remove_reglements);

        // The CanRemove callback shows the remove button only when the adapter allows removal. The
        // second runnable runs after payments are removed: it hides the button again and
        // re-renders so the amount due is recomputed.
        adapter = new DocReglementsAdapter(activity, paiementList, (NestedScrollView) layout_2.findViewById(R.id.scroll), new DocReglementsAdapter.CanRemove() {
            @Override
            public void run(boolean can) {
                removeReglements.setVisibility(can ? View.VISIBLE : View.GONE);
            }
        }, new Runnable() {
            @Override
            public void run() {
                removeReglements.setVisibility(View.GONE);
                refreshDatas();
            }
        });

        removeReglements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.tryRemoveReglements();
            }
        });

        reglementsScanZone = new ReglementsScanZone(activity,  new ReglementsScanZone.OnReglementScanZoneListener() {
            @Override
            public void onPaymentToAdd(Reglement reglement) {
                // A scanned payment is added to whatever document is current at scan time, not to
                // the document read in initContent.
                onPaymentAddedListener.onPaymentAdded(activity, DocHolder.getInstance().getCurrentDoc(), reglement);
            }

            @Override
            public void onDeviceSelected(WithIdentification device) {

            }

            @Override
            public void onPoleDeviceSelected(LMBPolePeripherique.PoleSelectionResult poleResult) {

            }
        });

        boolean is_scan_initialized = reglementsScanZone.init(layout_2.findViewById(R.id.edt_numero_code_barre), layout_2.findViewById(R.id.img_scan_code_barre));

        // When the scan zone cannot be set up, the whole row holding the barcode field and scan
        // icon is hidden.
        if(!is_scan_initialized){
            layout_2.findViewById(R.id.un_linear).setVisibility(View.GONE);
        }

        refreshDatas();
    }

    protected EncaissementOptionLayout getPrintLayout(ViewGroup encaissement_layout_mail_ticket){
        return new EncaissementOptionLayout(encaissement_layout_mail_ticket, activity, getPrintBloc(), getTiroirCaisseBloc());
    }

    protected TiroirCaisseBloc getTiroirCaisseBloc(){
        return new PhoneTiroirCaisseBloc(activity, activity.getString(R.string.tiroir_caisse), activity.getDrawable(R.drawable.rc_drawer));
    }

    protected PrintBloc getPrintBloc(){
        RCFragmentActivity fActivity = activity;
        // The ticket lines are built in this order: print ticket, send by mail, ticket model
        // lines, then gift ticket. An unknown mail address opens client creation through
        // PhoneAccueilActivity with that address.
        return new PhonePrintBloc(activity, activity.getString(R.string.ticket_de_caisse), activity.getDrawable(R.drawable.receipt_black)){

            @Override
            protected List<FillFieldLine> getLines() {
                List<FillFieldLine> lines = new ArrayList<>();
                lines.add(getPrintTicketLine());
                lines.add(getSendTicketLine(new PrintBloc.OnUpdateClientListener() {
                    @Override
                    public void onCreationClient(String mail) {
                        PhoneAccueilActivity.launchCreateClient(fActivity, mail);
                    }

                    @Override
                    public void onRefreshClient() {

                    }
                }));
                lines.addAll(getModeleTicketLines());
                lines.add(getTicketCadeauLine());
                return lines;
            }
        };
    }

    /**
     * If the license does not let the user create a sale, the payment area is hidden and the
     * empty-cart text is replaced with the mail-validation message. A null or empty document only
     * hides the payment area. Otherwise the footer is refreshed inside showPayMeth and again here.
     */
    public void refreshDatas(){
        if(clientLayout != null){
            clientLayout.refresh();
        }
        if(RoverCashLicense.getInstance().userIsAllowedToCreate(new LMBVente())){
            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            if (currentDoc == null || currentDoc.isEmpty()) {
                showPayMeth(false);
            } else {
                showPayMeth(true);
                refreshFooter();
            }
        }else{
            showPayMeth(false);
            ((TextView)layout_2.findViewById(R.id.no_more_vente)).setText(activity.getResources().getString(R.string.must_validate_mail));
        }
    }

    /**
     * The displayed amount is always the absolute value. The label reads "to pay" only when the
     * document is not a refund and the due amount is positive; otherwise it reads "to refund". For
     * example, a due value of -12.50 shows the refund label with 12.50.
     */
    private void refreshFooter(){
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        BigDecimal toPayValue = document.getToPayValue();
        BigDecimal price = Reglements.absolute(toPayValue);

        String action = (!document.isRefund() && Reglements.isPositive(toPayValue)) ?
                activity.getResources().getString(R.string.p_to_pay_amt) + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(price) :
                activity.getResources().getString(R.string.p_to_refund_amt) + " " + LMBPriceDisplay.getDisplayablePriceWithDevise(price);


        footerListener.onFooterText(action);

        // Once a non-empty document is fully paid, the amount text is overwritten by the validate
        // message, and the document is handed to the footer listener.
        if (!document.isEmpty() && document.isPaid()) {
            footerListener.onFooterText(activity.getResources().getString(R.string.p_valide_reglement));
            footerListener.onFooterTextListener(document);
        }
    }

    /**
     * Showing the area rebuilds the footer, the payment grid and the payment list. Hiding it only
     * tells the listener to hide the footer.
     */
    private void showPayMeth(boolean show){
        paiementList.setVisibility(show ? View.VISIBLE : View.GONE);
        layout_2.findViewById(R.id.scroll_pay_meth).setVisibility(show ? View.VISIBLE : View.GONE);
        panierEmpty.setVisibility(show ? View.GONE : View.VISIBLE);
        if(show){
            refreshFooter();
            refreshPaiement();
        }else{
            footerListener.onHideFooter();
        }
    }

    /**
     * The grid is rebuilt from scratch on every refresh. Its icons depend on whether the remaining
     * amount is positive, which separates payments from refunds, and the back button starts hidden
     * until the grid opens a group.
     */
    private void refreshPossiblePaymeth() {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        btnRetourPayMeth.setVisibility(View.GONE);
        reglementsModesGrid = new ReglementsModesGrid(activity, txtTitleGrid, gridViewPayMeth, btnRetourPayMeth,
                EncaissementIcons.getEncaissementIcons(activity, doc, Reglements.isPositive(doc.getReglements().getToPayValue())),
                doc, doc.getReglements().getToPayValue(), onPaymentAddedListener, displayGroupListener);
        reglementsModesGrid.generatePayMethView();
    }

    /**
     * With the default condition, a non-empty, fully paid document that cannot be partially paid
     * skips the grid and goes straight to onAutoValidate. In every other case the grid is rebuilt
     * and done is cleared, so a new solde process may start.
     */
    private void refreshPaiement() {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if(autoValidateListener.condition(doc)){
            gridViewPayMeth.setVisibility(View.GONE);
            autoValidateListener.onAutoValidate(doc);
        }else {
            refreshPossiblePaymeth();
            gridViewPayMeth.setVisibility(View.VISIBLE);
            done = false;
        }
        refreshFooter();
        adapter.refresh();
    }

    /**
     * Only one solde process runs at a time, because done is set before it starts. Cancelling
     * clears done. A successful end with autoValidate chains into launchValidation, while a failed
     * end leaves done set until the next refreshPaiement clears it.
     */
    public void startSoldeProcess(LMDocument toSolde, boolean autoValidate){
        if(!done) {
            done = true;
            Encaissement.startSoldeProcess(activity, toSolde, new DocSoldeProcess.UIDocSoldeProcess() {
                @Override
                public void refresh() {
                    refreshDatas();
                }

                @Override
                public void onCancel() {
                    done = false;
                }

                @Override
                public void onEnd(boolean success) {
                    if(autoValidate && success){
                        launchValidation();
                    }
                }
            });
        }
    }

    /**
     * The mail check runs only when the dematerialised ticket feature is on, the active profile is
     * not the demo, and email is active in the ticket print settings. If any of these is false,
     * validation starts directly.
     */
    public void launchValidation() {
        PrintBloc.SendMailTicket sendMailLine = encaissementOptionLayout.getSendMailLine();
        if(Fonctionnalites.ticket.ticketDemat.get()
            && !ProfileHolder.isActiveProfileDemo() && RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().isEmailActive()){
            sendMailLine.checkValidationMail(activity, ()-> validation(), null);
        }else{
            validation();
        }
    }

    /**
     * With no current document there is nothing to validate, so the activity just returns
     * RESULT_OK and finishes. Otherwise the steps run in this order: show the waiting indicator,
     * set the seller, record the ticket options, run the printing step, and only then start the
     * validation process.
     */
    private void validation(){
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        if (document != null) {
            onShowWaiting.run();
            document.setCurrentVendeurIfNull();
            initTicketEmisInfos(document);
            initDocPrinter(document, new Runnable() {
                @Override
                public void run() {
                    launchValidationProcess(document);
                }
            });
        } else {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * The gift-ticket count, kept as a field so the selection callback can read it. It is reset to
     * 0 when the option layout has no gift-ticket line.
     */
    private int nbNoPrice;
    public void initDocPrinter(LMDocument document, Runnable after){
        TicketQuantityFillFieldLine printCadeauLine = encaissementOptionLayout.printCadeauLine();
        nbNoPrice = 0;
        LMBImpressionTicketModele ticketModele = null;
        if(printCadeauLine != null) {
            nbNoPrice = printCadeauLine.getValue();
            ticketModele = printCadeauLine.getTicketModele();
        }
        // When gift tickets are requested, the user picks from the lines with a positive quantity.
        // The chosen lines are then queued nbNoPrice times with the same ticket model, so a value
        // of 2 queues two identical gift tickets. Both choosing lines and dismissing the popup
        // continue through runIfNotAlreadyRunning, so the next step runs only once even if both
        // fire.
        if (nbNoPrice > 0) {
            LMBImpressionTicketModele finalTicketModele = ticketModele;
            SelectedDocLines cadeauChoosePrintTicket = new SelectedDocLines(activity.getResources().getString(R.string.ticket_cadeau), LineAndQtes.getLinesByQtePositive(document), new SelectedDocLines.DismissWithLines() {
                @Override
                public void run(List<LineAndQtes> list) {
                    for (int i = 0; i < nbNoPrice; i++) {
                        RCSinglePrinterManager.Queue(TicketCadeauLMBWrapper.getWrapper(document, list, finalTicketModele));
                    }
                    runIfNotAlreadyRunning(document, after);
                }
            });
            cadeauChoosePrintTicket.setMessageNoLine(activity.getResources().getString(R.string.error_no_ticket_cadeau));
            cadeauChoosePrintTicket.setOnDismissListener(()->runIfNotAlreadyRunning(document, after));
            // The popup is shown on the UI thread, so this method can be reached from a background
            // callback.
            activity.runOnUiThread(()-> cadeauChoosePrintTicket.show(activity));
        } else {
            runIfNotAlreadyRunning(document, after);
        }
    }

    /**
     * Set on the first call and not cleared in this class, so doPrint runs at most once per
     * instance.
     */
    private boolean isRunning = false;
    private void runIfNotAlreadyRunning(LMDocument document, Runnable after){
        if(!isRunning){
            isRunning = true;
            doPrint(document, after);
        }
    }

    private void doPrint(LMDocument document, Runnable after) {
        // The print bloc is saved only for a document that is neither cancelled nor being
        // cancelled, or one that already has payments. The after runnable is passed to save, so
        // launchValidationProcess starts from there.
        if (!isDoPrintLaunched && ((!document.isCancelled() && !document.isCancelling()) || !document.getReglements().isEmpty())) {
            isDoPrintLaunched = true;
            encaissementOptionLayout.getPrintBloc().save(after);
        }
    }

    /**
     * The keyboard is hidden before the validation process begins. The process reports back
     * through a new OnDocValidationProcess.
     */
    protected void launchValidationProcess(LMDocument document) {
        KeyboardUtils.hideKeyboard(activity, layout_2);
        new DocValidationProcess(activity, document, new OnDocValidationProcess(activity));
    }

    public void initTicketEmisInfos(LMDocument doc) {
        // Records on the document whether a paper ticket is printed and what the mail line holds,
        // with the third argument fixed to false.
        doc.setTicketEmisInfos(encaissementOptionLayout.getPrintTicketLine().getValue(), encaissementOptionLayout.getSendMailLine().getValue(), false);
    }

    /**
     * Refreshes when the payment popups handled the result, or when the request code is 254.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean manage = PopupAbstractPayActivity.manageActivityResult(activity, DocHolder.getInstance().getCurrentDoc(), requestCode, resultCode, data, onPaymentAddedListener);
        if(manage || requestCode == 254){
            refreshDatas();
        }
    }

    public void onDestroy() {
        if(reglementsScanZone != null){
            reglementsScanZone.onDestroy();
        }
    }

    /**
     * onFooterText may be called twice in one refresh; the later call, the validate message, is
     * what remains shown.
     */
    public interface FooterListener{
        void onFooterText(String text);
        void onFooterTextListener(LMDocument doc);
        void onHideFooter();
    }
    public interface AutoValidateListener{
        /**
         * By default, auto-validation needs a non-null, non-empty, paid document that cannot be
         * partially paid.
         */
        default boolean condition(LMDocument doc){
            return doc != null && !doc.isEmpty() && doc.isPaid() && !doc.canBePartiallyPaid() ;
        }
        void onAutoValidate(LMDocument document);
    }

    /**
     * An inner class, so it uses the outer instance's waiting runnables, option layout and close
     * logic. Its own activity field shadows the outer one but holds the same activity the outer
     * class passes in.
     */
    public class OnDocValidationProcess extends DocValidationProcess.OnDocValidation {
        private MessagePopupNice popupNice;
        private RCFragmentActivity activity;

        public OnDocValidationProcess(RCFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAfficheMessage(String message) {
            super.onAfficheMessage(message);
            // The message is stored rather than shown; onDocValidated displays it and closes the
            // screen only when it is dismissed.
            popupNice = new MessagePopupNice(message, "Informations");
        }

        @Override
        public void onToastErrorToDisplay(String toast_error_message) {
            onDismissWaiting.run();
            RCToast.makeText(activity, toast_error_message, Toast.LENGTH_SHORT);
        }

        @Override
        public void askInternetConnection() {
            onDismissWaiting.run();
            // Retry calls manageCoupons again, and continue forces the coupons without internet.
            // The popup cannot be cancelled, so one of the two must be chosen, and the waiting
            // indicator comes back either way.
            YesNoPopupNice almostNice = new YesNoPopupNice(activity.getResources().getString(R.string.create_coupon_need_internet), "");
            almostNice.setNoButtonText(activity.getResources().getString(R.string.continuer));
            almostNice.setYesButtonText(activity.getResources().getString(R.string.retry));
            almostNice.setCancellable(false);
            almostNice.setOnValidateListener(new YesNoPopupNice.OnValidateListener() {
                @Override
                public void onValidate(boolean yes) {
                    onShowWaiting.run();
                    if (yes) {
                        /*recall coupons*/
                        docValidationProcess.manageCoupons();
                    } else {
                        docValidationProcess.forceCouponsNoInternet();
                    }
                }
            });
            activity.runOnUiThread(()-> almostNice.show(activity));
        }

        @Override
        public void onDocNotPayed() {

        }

        @Override
        public void onDocValidated(LMDocument document) {
            // Runs the end-of-sale handling with the print bloc and a finish popup. The runnable
            // then dismisses the waiting indicator and sets RESULT_OK, and it closes the screen
            // either immediately or after any stored message popup is dismissed.
            Encaissement.onDocValidated(activity, document, encaissementOptionLayout.getPrintBloc(), new FinishVentePopup(activity), new Runnable() {
                @Override
                public void run() {
                    onDismissWaiting.run();
                    activity.setResult(Activity.RESULT_OK);
                    if (popupNice != null) {
                        popupNice.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                closeEncaissement();
                            }
                        });
                        popupNice.show(activity);
                    } else {
                        closeEncaissement();
                    }
                }
            });
        }

        /**
         * A protected hook that subclasses can override; by default it calls doCloseEncaissement
         * on the outer instance.
         */
        protected void closeEncaissement(){
            doCloseEncaissement();
        }

        @Override
        public void onDocTropPercu() {

        }

        /**
         * The signature is attached to the document, then validation runs again for it. Printing
         * was already queued by the first pass, so it is not started again.
         */
        @Override
        public void onRequestSignature(LMDocument doc) {
            new SignaturePopup(new SignaturePopup.OnSigned() {
                @Override
                public void onSigned(Bitmap bitmap) {
                    doc.attachSignature(bitmap);
                    launchValidationProcess(doc);
                }
            }).show(activity);
        }
    }

    /**
     * Runs the end-of-sale disconnection check before finishing the activity.
     */
    public void doCloseEncaissement() {
        Encaissement.checkDeconnectionFinVente(activity);
        activity.finish();
    }
}
