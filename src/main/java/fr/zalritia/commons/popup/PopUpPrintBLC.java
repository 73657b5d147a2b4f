/*
 * Shows a popup where the user chooses what to print for an LMBBlc document and can give an
 * address for an electronic invoice, then turns those choices into print jobs in the calling
 * activity. open registers a result listener on the caller, passes the document's key and type
 * string as extras, and starts this activity. onCreate reloads the document from those extras and
 * sets up the toggles. On validate, onClick writes copy counts and the mail address into the
 * launching Intent and returns it. The listener then queues documents and gift tickets, stores the
 * e-invoice data and calls onValidate.
 */
package fr.zalritia.commons.popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.core.utils.activity.ActivityListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;

import java.util.List;

public class PopUpPrintBLC extends RCPopupActivity implements View.OnClickListener {

    public interface OnValidatePrintBLC{
        void onValidate();
    }
    /**
     * Used both as the request code given to startActivityForResult and as the result code set by
     * onClick, so the listener acts only when both match; any other result code, such as a cancel,
     * does nothing.
     */
    private static final int RESULT_CODE_PRINT_BLC = 1544;

    public static void open(final ActivityListenable anc_activity, final LMBBlc document, final OnValidatePrintBLC onValidateListener) {
        ActivityListener resultListener = new ActivityListener();
        // Captures document and onValidateListener, so queueing works on the caller's instance,
        // not on the copy this activity reloads; it returns false in every case.
        resultListener.setOnActivityResultListener(new ActivityListener.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if(requestCode == RESULT_CODE_PRINT_BLC && resultCode == RESULT_CODE_PRINT_BLC){
                    // Missing extras default to 0, and a count of 0 queues nothing for that kind.
                    int nbBLC = data.getIntExtra(NB_BLC, 0);
                    if(nbBLC > 0) {
                        DocQueueBuilder.getInstance().queue(document, nbBLC);
                    }

                    // The sale is reached through the related order; tickets and the e-invoice are
                    // handled only when that sale exists, while the document itself is queued
                    // either way.
                    LMBVente vente = document.getRelatedCDC().getRelatedVente();
                    if(vente != null) {
                        int nbTicketPrice = data.getIntExtra(NB_TICKET_PRICE, 0);
                        int nbTicketNoPrice = data.getIntExtra(NB_TICKET_NO_PRICE, 0);
                        String emailFacture = data.getStringExtra(MAIL_SEND_FACTURE);

                        if(nbTicketPrice > 0) {
                            DocQueueBuilder.getInstance().queue(vente, nbTicketPrice);
                        }

                        // The ticket without price is the gift ticket of all the sale's lines.
                        if (nbTicketNoPrice > 0) {
                            List<LineAndQtes> lines = LineAndQtes.getLinesByQtePositive(vente);
                            for (LineAndQtes line : lines) {
                                // Setting selectedQte to maxQte on each line makes the gift ticket
                                // cover the whole quantity, so a line of 3 units shows 3; the same
                                // list is reused for every copy.
                                line.selectedQte = line.maxQte;
                            }
                            // One wrapper is queued per requested copy; onClick never sends more
                            // than 1.
                            for (int i = 0; i < nbTicketNoPrice; i++) {
                                RCSinglePrinterManager.Queue(TicketCadeauLMBWrapper.getWrapper(vente, lines));
                            }
                        }

                        // onClick sends "" when mail sending is off, so this runs only with a
                        // typed address; it flags the sale for invoicing, stores the single
                        // address as a JSON array and saves the sale.
                        if(StringUtils.isNotBlank(emailFacture)){
                            vente.setData("facture", 1);
                            JSONArray mails = new JSONArrayParcelable();
                            mails.put(emailFacture);
                            vente.setData("mails_efacture", mails);
                            vente.doSaveOrUpdate();
                        }
                    }
                    // Called after any queueing, even when every count was 0.
                    onValidateListener.onValidate();
                }
                return false;
            }
        });

        // The listener must be registered before the activity starts so that the result can reach
        // it.
        anc_activity.addActivityListener(resultListener);
        Intent intent = new Intent(anc_activity.getActivity(), PopUpPrintBLC.class);
        Bundle b = new Bundle();
        // Only the key and type string travel in the extras; onCreate rebuilds the document from
        // them.
        b.putLong("selected_doc_id", document.getKeyValue());
        b.putString("selected_doc_type", document.getDocTypeString());
        intent.putExtras(b);
        anc_activity.getActivity().startActivityForResult(intent, RESULT_CODE_PRINT_BLC);
    }

    private LMBBlc document;

    private static final String NB_BLC = "nbBLC";
    private static final String NB_TICKET_PRICE = "nbTicketWithPrice";
    private static final String NB_TICKET_NO_PRICE = "nbTicketWithoutPrice";
    private static final String MAIL_SEND_FACTURE = "sendFacture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_print_blc);
        Bundle b = getIntent().getExtras();

        long id = b.getLong("selected_doc_id");
        String selectedDocType = b.getString("selected_doc_type");

        // The class comes from the type string and the result is cast to LMBBlc, so the type sent
        // by open must map to that class.
        document = (LMBBlc) UIFront.getById(new LMBSimpleSelectById(LMDocument.getClassForDocType(selectedDocType), id));

        // Order matters: fillContent and initListeners use the views that initContent looks up.
        initContent();
        fillContent();
        initListeners();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private ToggleButtonAnimation togglePrintBLC;
    private ToggleButtonAnimation togglePrintTicketPrice;
    private ToggleButtonAnimation togglePrintTicketNoPrice;
    private ToggleButtonAnimation toggleSendBlc;
    private EditText edtMail;

    private void initContent(){
        togglePrintBLC = (ToggleButtonAnimation) findViewById(R.id.popup_print_blc_toggle_blc);
        togglePrintTicketPrice = (ToggleButtonAnimation) findViewById(R.id.popup_print_blc_toggle_ticket_price);
        togglePrintTicketNoPrice = (ToggleButtonAnimation) findViewById(R.id.popup_print_blc_toggle_ticket_no_price);
        toggleSendBlc = (ToggleButtonAnimation) findViewById(R.id.popup_print_blc_toggle_send_blc);
        edtMail = (EditText) findViewById(R.id.popup_send_blc_facture);
    }

    private void fillContent(){
        // The related order is reloaded by key so stillCanBeDelivered reads stored state; only
        // when it can no longer be delivered are both ticket rows made visible, otherwise they
        // keep their layout visibility.
        LMBCommande cdc = (LMBCommande) UIFront.getById(new LMBSimpleSelectById(LMBCommande.class, document.getRelatedCDC().getKeyValue()));
        if(!cdc.stillCanBeDelivered()){
            ((View)togglePrintTicketPrice.getParent()).setVisibility(View.VISIBLE);
            ((View)togglePrintTicketNoPrice.getParent()).setVisibility(View.VISIBLE);

            // When the document has to be printed, the priced ticket is forced on, disabled and
            // dimmed, so the user can't turn it off.
            if(document.hasToBePrint()) {
                togglePrintTicketPrice.setToggled(true);
                togglePrintTicketPrice.setEnabled(false);
                togglePrintTicketPrice.setAlpha(0.3f);
            }
        }
    }

    private void initListeners(){
        findViewById(R.id.popup_print_blc_valider).setOnClickListener(this);
        toggleSendBlc.setOnToggledListener(onToggleSendMail);
        // Tapping a label toggles the matching switch through onClick.
        findViewById(R.id.popup_print_blc_txt_blc).setOnClickListener(this);
        findViewById(R.id.popup_print_blc_txt_ticket_price).setOnClickListener(this);
        findViewById(R.id.popup_print_blc_txt_ticket_no_price).setOnClickListener(this);
        findViewById(R.id.popup_print_blc_txt_send_blc).setOnClickListener(this);
        edtMail.setOnEditorActionListener(onEditorEdt);
    }

    TextView.OnEditorActionListener onEditorEdt = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event comes from a soft keyboard action, so both that and a hardware key-down
            // hide the keyboard and consume the action; key-up is not consumed.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                KeyboardUtils.hideKeyboard(getActivity(), v);
                return true;
            }
            return false;
        }
    };

    ToggleButtonAnimation.OnButtonToggledListener onToggleSendMail = new ToggleButtonAnimation.OnButtonToggledListener() {
        @Override
        public void OnButtonToggled(ToggleButtonAnimation v, boolean toggledOn) {

            // Turning on shows the field and fills it with the client's address when that is
            // non-blank, replacing anything typed; turning off hides the field but keeps its text.
            if(toggledOn){
                edtMail.setVisibility(View.VISIBLE);
                if(document.getClient() != null && StringUtils.isNotBlank(document.getClient().getMail())){
                    edtMail.setText(document.getClient().getMail());
                }
            }else{
                edtMail.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.popup_print_blc_valider) {
            boolean doPrintBLC = togglePrintBLC.isToggled();
            // The document and the priced ticket use the configured copy count from the ticket
            // print settings; the ticket without price is fixed at one copy.
            int nbBLC = doPrintBLC ? RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().getPrintNbCopies() : 0;

            boolean doPrintTicketPrice = togglePrintTicketPrice.isToggled();
            int nbTicketPrice = doPrintTicketPrice ? RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().getPrintNbCopies() : 0;

            boolean doPrintTicketNoPrice = togglePrintTicketNoPrice.isToggled();
            int nbTicketNoPrice = doPrintTicketNoPrice ? 1 : 0; // TODO : à quoi sert le paramètre nb_ticket_copy dans les paramètres de tablette du portail, en particulier pour le ticket sans prix ?

            String mail = edtMail.getText().toString();

            // The address is checked only when sending is on; a blank or invalid one shows a
            // warning and returns without a result, leaving the popup open.
            if(toggleSendBlc.isToggled()){
                if(StringUtils.isBlank(mail)){
                    MessagePopupNice.show(this, getResources().getString(R.string.histo_popup_no_mail), getResources().getString(R.string.warning));
                    return;
                }else if(!EmailValidator.getInstance().isValid(mail)){
                    MessagePopupNice.show(this, getResources().getString(R.string.invalid_mail), getResources().getString(R.string.warning));
                    return;
                }
            }

            // The result reuses the launching Intent, which still carries the document extras.
            Intent intent = getIntent();
            intent.putExtra(NB_BLC, nbBLC);
            intent.putExtra(NB_TICKET_PRICE, nbTicketPrice);
            intent.putExtra(NB_TICKET_NO_PRICE, nbTicketNoPrice);
            // Sends an empty string when sending is off, which the listener treats as no address.
            intent.putExtra(MAIL_SEND_FACTURE, toggleSendBlc.isToggled() ? mail : "");
            setResult(RESULT_CODE_PRINT_BLC, intent);
            finish();
        } else if (id == R.id.popup_print_blc_txt_blc) {
            togglePrintBLC.toggle();
        } else if (id == R.id.popup_print_blc_txt_ticket_price) {
            togglePrintTicketPrice.toggle();
        } else if (id == R.id.popup_print_blc_txt_ticket_no_price) {
            togglePrintTicketNoPrice.toggle();
        } else if (id == R.id.popup_print_blc_txt_send_blc) {
            toggleSendBlc.toggle();
        }
    }
}
