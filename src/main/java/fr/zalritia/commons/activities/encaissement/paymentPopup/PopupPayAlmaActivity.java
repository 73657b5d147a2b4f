/*
 * Runs a popup that takes an instalment payment, or makes a refund, through the remote operator
 * tied to the payment mode of the current document. After fillContent, update() picks one
 * OperateurView (a debit or refund view per operator, or a placeholder view), and amount checks,
 * amount edits and the step after validation are forwarded to it. Validating runs checkMontant and
 * then CheckBeforeAdding, whose listener callbacks close the popup, re-enable validation or let
 * the view start the remote operation. On success a ReglementEcheances goes to
 * setReglementForFinish before the popup finishes.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiInputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.payment.Echeance;
import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.marketPlace.payment.EcheancesRequest;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.marketPlace.payment.alma.AlmaConfig;
import fr.zalritia.core.marketPlace.payment.alma.AlmaEligibilityRequest;
import fr.zalritia.core.marketPlace.payment.alma.AlmaHttpRequest;
import fr.zalritia.core.marketPlace.payment.alma.AlmaPaymentRequest;
import fr.zalritia.core.marketPlace.payment.alma.AlmaRefundRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgConfig;
import fr.zalritia.core.marketPlace.payment.pledg.PledgEligiblityRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgHttpRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgPaymentRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgRefundRequest;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the CheckBeforeAdding listener so the pre-add check reports back here. From
 * fillContent onward, operateurView holds the single strategy object that the listener callbacks,
 * checkMontant and the price field listeners forward to.
 */
public class PopupPayAlmaActivity extends PopupAbstractPayActivity implements CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener {

    /**
     * Amount field; getAmount re-parses it on every call, so any view that rewrites its text (the
     * refund view forces a negative sign) changes what later requests and reglements use.
     */
    private PriceEditText inputPrice;
    /**
     * Set from reglementMode.isEntrant() in fillContent before update() runs, because update()
     * reads it to choose between the debit and the refund view of the operator.
     */
    private boolean isDebit;
    /**
     * Null until update() runs in fillContent; the price field listeners and the CheckBeforeAdding
     * callbacks test for null because they can fire before that.
     */
    private OperateurView operateurView;

    /**
     * Checks the document against the EcheancesConfig of the mode first; on a failed check only a
     * warning popup is shown and no activity starts, otherwise the popup opens with the document's
     * remaining amount to pay as its default.
     */
    public static void open(Activity openPayActivity, LMDocument document, ReglementMode mode) {
        EcheancesConfig paymentConfig = EcheancesConfig.getConfig(mode);
        EcheancesConfig.ResultCheck check = paymentConfig.check(document);
        if(!check.success){
            MessagePopupNice.show(openPayActivity, check.getMessage(openPayActivity), openPayActivity.getString(R.string.warning));
        } else {
            Class<PopupPayAlmaActivity> activity = PopupPayAlmaActivity.class;
            BigDecimal toPay = document.getToPayValue();
            PopupAbstractPayActivity.open(openPayActivity, createIntent(openPayActivity, activity, mode, toPay), toPay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disables the idle disconnection timer for as long as the popup lives; onDestroy turns it
        // back on, so these two calls must stay paired.
        CommonsCore.setDeconnectionTimerDisabled(true);
    }

    @Override
    protected boolean isLarge(){
        // Uses the large popup size only in tab mode, matching the tab or phone layout chosen in
        // initContent.
        return CommonsCore.isTabMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonsCore.setDeconnectionTimerDisabled(false);
    }

    @Override
    protected void lockValidate() {
        super.lockValidate();
        // After the base lock, forces the validate button to be visible, so locking never hides
        // it; the views hide it explicitly with View.GONE when a remote operation is running.
        frameViewHolder.valider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void validate() {
        super.validate();
        // checkMontant may lock validation or rewrite the amount (zeroing a negative debit,
        // forcing a refund negative), so it must run before launchOperation reads the price.
        checkMontant();
        launchOperation();
    }

    private void updateDisplayInputPrice() {
        // Hides the keyboard and rewrites the field with the display form of the parsed price, so
        // what the user sees matches the value that getPrice returns afterwards.
        KeyboardUtils.hideKeyboard(this, inputPrice);
        BigDecimal prix = inputPrice.getPrice();
        inputPrice.setText(LMBPriceDisplay.getDisplayablePrice(prix, true));
        inputPrice.clearFocus();
    }

    private void launchOperation() {
        updateDisplayInputPrice();
        // The result does not come back here but through onFinishWithNothingToAdd,
        // onFinishWithReglementToAdd, onNotFinished and onAddReglementIdentity, because this
        // activity is passed as the listener.
        CheckBeforeAdding.checkAddReglement(this, document, reglementMode, inputPrice.getPrice(), this);
    }

    @Override
    protected void initContent() {
        super.initContent();
        // Picks the tab or phone content layout; both must provide the ids that fillContent and
        // the views look up.
        initContent(CommonsCore.isTabMode() ? R.layout.popup_pay_content : R.layout.p_popup_pay_content);
    }

    /**
     * Turns price editing on or off once a payment or refund starts; the pen icon may be absent
     * from a layout, so it is only hidden or shown when found.
     */
    private void setPriceEditable(boolean editable) {
        inputPrice.setFocusable(editable);
        View edit = findViewById(R.id.pen_edit);
        if (edit != null) {
            edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void fillContent() throws PayException {
        super.fillContent();

        inputPrice = findViewById(R.id.popup_pay_cb_input);
        // Selecting all on focus lets a new amount replace the old one in one typing pass.
        inputPrice.setSelectAllOnFocus(true);
        inputPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Enter the order matters: checkMontant first, then reformatting, then the view
                // is told, so the view reads the final amount (the debit views reset the chosen
                // schedule, the PledgDebitView re-queries eligibility).
                if (KeyboardUtils.pressedEnter(actionId, event)) {
                    checkMontant();
                    updateDisplayInputPrice();
                    if (operateurView != null) {
                        operateurView.onAmountChanged();
                    }
                }
                // Returning false leaves the default editor action to run after this handling.
                return false;
            }
        });
        inputPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus means the amount may change, so validation is locked and the
                // current schedule is dropped at once, before any new value is typed.
                if (hasFocus) {
                    lockValidate();
                    if (operateurView != null) {
                        operateurView.onAmountChanged();
                    }
                }
            }
        });

        // Starts the field at toPayAmt, the amount given when the popup was opened.
        updateInputPrice(inputPrice, toPayAmt);

        isDebit = reglementMode.isEntrant();
        update();
    }

    private void update() {
        // Builds one view per popup; each view constructor adds its own layout into the content,
        // so calling update() a second time would stack another view. Any operator other than alma
        // or pledg gets the DefaultView.
        switch (EcheancesConfig.getOperateur(reglementMode)) {
            case alma:
                operateurView = createAlmaView();
                break;
            case pledg:
                operateurView = createPledgView();
                break;
            default:
                operateurView = new DefaultView();
        }
        // Runs the amount check after the view exists so the view's own checkMontant applies too,
        // for example forcing the refund amount negative.
        checkMontant();
    }

    private OperateurView createAlmaView() {
        // The card terminal and message areas of the shared content layout are hidden because the
        // operator views bring their own layout.
        findViewById(R.id.popup_pay_cb_terminal).setVisibility(View.GONE);
        findViewById(R.id.popup_pay_cb_message).setVisibility(View.GONE);
        if (isDebit) {
            return new AlmaDebitView();
        } else {
            return new AlmaRefundView();
        }
    }

    private OperateurView createPledgView() {
        findViewById(R.id.popup_pay_cb_terminal).setVisibility(View.GONE);
        findViewById(R.id.popup_pay_cb_message).setVisibility(View.GONE);
        if (isDebit) {
            return new PledgDebitView();
        } else {
            return new PledgRefundView();
        }
    }

    /**
     * Trace: 0 locks validation and returns without asking the view; a debit of -3 rewrites the
     * field to zero, locks, then still asks the view; a positive debit only asks the view.
     * Negative amounts in a refund pass straight to the view, which sets the sign itself.
     */
    private void checkMontant() {
        BigDecimal montant = inputPrice.getPrice();
        if(montant.compareTo(BigDecimal.ZERO) == 0){
            lockValidate();
            return;
        } else if(isDebit && montant.compareTo(BigDecimal.ZERO) <= 0) {
            inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(BigDecimal.ZERO));
            lockValidate();
        }
        if (operateurView != null) {
            operateurView.checkMontant();
        }
    }

    @Override
    public void onFinishWithNothingToAdd() {
        // The pre-add check found nothing left to add, so the popup closes without starting any
        // remote operation.
        close();
    }

    @Override
    public void onFinishWithReglementToAdd() {
        // The pre-add check succeeded; the view now starts the actual payment or refund.
        if (operateurView != null) {
            operateurView.onFinishWithReglementToAdd();
        }
    }

    @Override
    public void onNotFinished() {
        // The pre-add check stopped partway, so validation is re-enabled for another try.
        unlockValidate();
    }

    @Override
    public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
        // Keeps the identity supplied during the pre-add check in the inherited field for the
        // later finish step.
        this.reglementIdentity = reglementIdentity;
    }

    public BigDecimal getAmount() {
        return inputPrice.getPrice();
    }

    public GLClient getClient() {
        // The cast assumes the document's client is a GLClient.
        return (GLClient) document.getClient();
    }

    @Override
    protected InputPriceTextWatcher getInputPriceTextWatcher(PriceEditText input) {
        // Supplies no price watcher; amount edits are handled only by the Enter and focus
        // listeners set in fillContent.
        return null;
    }

    /**
     * Strategy for one operator and direction: what happens after the pre-add check succeeds, how
     * the amount is checked, and how to react when the amount is edited.
     */
    private abstract class OperateurView {
        protected abstract void onFinishWithReglementToAdd();

        protected abstract void checkMontant();

        protected abstract void onAmountChanged();
    }

    /**
     * Callback that the PledgClientInfo fields use to write an edited value back into the client
     * copy.
     */
    private interface OnValueChanged {
        void run(String value);
    }

    /**
     * Debit view: shows the buyer details, asks for eligibility for a chosen instalment count,
     * shows the returned schedule, then runs a payment process that the validate button can
     * abandon. PledgDebitView reuses it by overriding its protected hooks.
     */
    private class AlmaDebitView extends OperateurView {

        protected EcheancesConfig config;
        protected Client client;
        protected View layout_2;
        private View btnPaiementWebview;
        protected View containerDetails;
        protected TextView txtMessage;
        private View viewEligibilite;
        private View viewPayment;
        private TextView txtMessagePayment;
        /**
         * Set only by executePayment; the abandon button installed in startPayment calls cancel on
         * it.
         */
        protected EcheancesPaymentProcess process;
        protected View loading;
        protected LinearLayoutAdapter adapterEcheances;
        protected BaseAdapter adapter;
        /**
         * Number of instalments chosen; -1 means none. It drives the button opacity in the grid
         * and is passed to the payment process and to the reglement.
         */
        protected int selectedEcheance = -1;
        private View imgSuccess;
        protected View imgCancel;

        /**
         * createConfig runs first because config is read a few lines later. It and the edit hooks
         * are called from this constructor, so subclass overrides run before the subclass's own
         * fields are initialised and may only use fields declared here.
         */
        private AlmaDebitView() {
            super();
            createConfig();
            ((ViewGroup) findViewById(R.id.add_content)).addView((layout_2 = getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.alma_debit_view : R.layout.p_alma_debit_view, null, false)));
            Client cl = document.getClient();
            // On travaille avec une copie du client.
            client = copyClient(cl);
            // Instalment counts allowed by the operator configuration; their number decides below
            // between a button grid, an automatic request or a "no schedule" message.
            final List<Integer> echeances = config.getNbEcheances();

            btnPaiementWebview = layout_2.findViewById(R.id.btnPaiementWebview);

            viewEligibilite = layout_2.findViewById(R.id.viewEligibilite);
            txtMessage = layout_2.findViewById(R.id.txtMessage);
            viewPayment = layout_2.findViewById(R.id.containerPayment);
            txtMessagePayment = layout_2.findViewById(R.id.txtMessagePayment);

            imgSuccess = layout_2.findViewById(R.id.imgSuccess);
            imgCancel = layout_2.findViewById(R.id.imgCancel);

            // Confidentiality is read from the document's client, not the copy, and decides
            // whether the displayed values are masked.
            boolean confidentiel = cl.isConfidentiel();

            TextView txtPrenom = ((TextView) layout_2.findViewById(R.id.txtPrenom));
            // Display values are masked for confidential clients, while the copy keeps the real
            // values that are sent to the operator.
            txtPrenom.setText(affichage(cl, client.getPrenom()));

            editPrenom(txtPrenom);

            TextView txtNom = ((TextView) layout_2.findViewById(R.id.txtNom));
            txtNom.setText(affichage(cl, client.getNom()));

            editNom(txtNom);

            TextView txtEmail = ((TextView) layout_2.findViewById(R.id.txtEmail));
            // The email is not masked by affichage; for confidential clients the dedicated
            // confidential mail getter is shown instead.
            txtEmail.setText(confidentiel ? client.getMailConfidentiel() : client.getMail());

            editEmail(txtEmail);

            TextView txtTelephone = ((TextView) layout_2.findViewById(R.id.txtPhone));
            txtTelephone.setText(affichage(cl, client.getTelMobileNumber()));

            editPhone(txtTelephone);

            TextView txtAdresse;

            String sAdresse = client.getAdresse();
            txtAdresse = ((TextView) layout_2.findViewById(R.id.txtAddress));

            // The address row is only made visible when the address is non-blank; a null postal
            // code or city becomes an empty string so "null" never appears in the text.
            if (StringUtils.isNotBlank(sAdresse)) {
                layout_2.findViewById(R.id.containerAddress).setVisibility(View.VISIBLE);

                String sCP = client.getCp() != null ? client.getCp() : "";
                String sVille = client.getVille() != null ? client.getVille() : "";

                txtAdresse.setText(
                        affichage(cl, client.getAdresse() + " " + sCP + " " + sVille));

            }

            // The edit hook is wired even when the address is blank, so a subclass can still make
            // the row editable.
            editAdresse(txtAdresse);

            containerDetails = layout_2.findViewById(R.id.containerDetails);

            final SimpleDateFormat formatter = LMBDateFormatters.getFrenchDateFormatter();

            // Fills containerEcheances with one row per Echeance returned by eligibility: its
            // date, its total, and a fee line shown only when the fee is not zero.
            adapterEcheances = new LinearLayoutAdapter((LinearLayout) layout_2.findViewById(R.id.containerEcheances)) {
                @Override
                public View createView(Object item, int pos) {
                    return getLayoutInflater().inflate(R.layout.alma_echeances_item, null, false);
                }

                @Override
                public void populateView(Object item, View container, int pos) {
                    Echeance echeance = (Echeance) item;
                    TextView txtDate = container.findViewById(R.id.txtDate);
                    txtDate.setText(formatter.format(echeance.date));
                    ((TextView) container.findViewById(R.id.txtMontant))
                            .setText(LMBPriceDisplay.getDisplayablePriceWithTextDevise(echeance.total));
                    TextView txtFraisClient = container.findViewById(R.id.txtFraisClient);
                    if (echeance.fee.compareTo(BigDecimal.ZERO) != 0) {
                        txtFraisClient.setVisibility(View.VISIBLE);
                        txtFraisClient.setText(CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.alma_frais_client, LMBPriceDisplay.getDisplayablePriceWithTextDevise(echeance.fee)));
                    } else {
                        txtFraisClient.setVisibility(View.GONE);
                    }
                }
            };

            loading = layout_2.findViewById(R.id.loadingEcheances);


            // With several allowed counts the user picks from a grid of buttons; with exactly one,
            // eligibility is asked for at once; with none, only a message is shown.
            if (echeances.size() > 1) {
                adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return echeances.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return echeances.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View view, ViewGroup viewGroup) {
                        final Integer nbEcheances = (Integer) getItem(i);
                        View containerBouton = getLayoutInflater().inflate(R.layout.alma_nombre_echeance_item, null, false);
                        TextView btnEcheance = containerBouton.findViewById(R.id.btnEcheance);
                        // Button label is the count followed by "x", so 3 shows "3x".
                        btnEcheance.setText(nbEcheances + "x");
                        btnEcheance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onClickEligibility(nbEcheances);
                            }
                        });
                        // The selected count is drawn fully opaque and the others at 0.6;
                        // onClickEligibility calls notifyDataSetChanged so this is recomputed.
                        btnEcheance.setAlpha(nbEcheances == selectedEcheance ? 1f : .6f);
                        DisplayUtils.addRippleEffect(btnEcheance);
                        return containerBouton;
                    }
                };
                layout_2.findViewById(R.id.containerGridEcheances).setVisibility(View.VISIBLE);
                ((GridView) layout_2.findViewById(R.id.gridEcheances)).setAdapter(adapter);
            } else if (echeances.size() == 1) {
                onClickEligibility(echeances.get(0));
            } else {
                setMessage(getString(R.string.alma_aucune_echeance));
            }

            // Validation stays locked until an eligibility answer arrives for a count.
            PopupPayAlmaActivity.this.lockValidate();
        }

        /**
         * In this class only the phone can be edited; the other edit hooks do nothing here and are
         * overridden by PledgDebitView. The new number goes into the client copy, not the
         * document.
         */
        protected void editPhone(final TextView txtPhone) {
            edit(R.string.alma_choose_phone, layout_2.findViewById(R.id.btnPhone),
                                    new InputPopupNice.OnInputPopupValidatedListener() {
                                        @Override
                                        public void onValidated(String val) {
                                            client.setTel1(val);
                                            txtPhone.setText(val);
                                        }
                                    }).setInputType(InputType.TYPE_CLASS_PHONE);
        }

        protected void editNom(final TextView txtNom) {
        }

        protected void editAdresse(final TextView txtAdresse) {
        }

        protected void editPrenom(final TextView txtPrenom) {
        }

        protected void editEmail(final TextView txtEmail) {
        }

        /**
         * Creates the input popup once per field and shows it again on each click, setting the
         * listener just before showing. The popup is returned so the caller can set its input
         * type.
         */
        protected InputPopupNice edit(int string, View changer, final InputPopupNice.OnInputPopupValidatedListener listener) {
            final InputPopupNice popup = InputPopupNice.create(getString(string));
            changer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.setOnValidateListener(listener);
                    popup.show(PopupPayAlmaActivity.this.getActivity());
                }
            });
            return popup;
        }

        protected void createConfig() {
            // Overridden by PledgDebitView to build its own configuration; the requests and
            // payment process cast config to the matching type.
            config = new AlmaConfig(reglementMode);
        }

        /**
         * For confidential clients keeps the first and last third around six stars: "0612345678"
         * (length 10, third 3) gives "061******678"; "abcd" gives "a******d"; values shorter than
         * 4 become "****"; an empty value stays empty.
         */
        private String affichage(Client cl, String value) {
            if (cl.isConfidentiel() && value.length() > 0) {
                if (value.length() >= 4) {
                    int taille = value.length() / 3;
                    value = value.substring(0, taille) + "******" + value.substring(value.length() - (taille));
                } else {
                    value = "****";
                }
            }
            return value;
        }

        private void onClickEligibility(int nbEcheance) {
            // Reformats the amount first so the request uses the value the user sees; a count of 0
            // or less leaves everything unchanged.
            updateDisplayInputPrice();
            if (nbEcheance <= 0) {
                return;
            }
            // Locks validation and shows the loader before the request; only an eligible answer in
            // getResult unlocks it again.
            PopupPayAlmaActivity.this.lockValidate();
            loading.setVisibility(View.VISIBLE);
            selectedEcheance = nbEcheance;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            EcheancesRequest eligibility = getRequest(nbEcheance);
            eligibility.execute(getResult());
        }

        protected EcheancesRequest getRequest(int nbEcheance) {
            // Sends the client copy, with any edits made in this popup, along with the amount and
            // count.
            AlmaEligibilityRequest eligibilityRequest = new AlmaEligibilityRequest(((AlmaConfig)config), getAmount(), nbEcheance);
            eligibilityRequest.setClient(client);
            return eligibilityRequest;
        }

        protected EcheancesResult.EcheancesListener getResult() {
            // The answer may arrive off the UI thread, so all view changes are posted with
            // runOnUiThread.
            return echeancesResult -> {
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    if (echeancesResult.success) {
                        if(echeancesResult.eligible){
                            containerDetails.setVisibility(View.VISIBLE);
                            adapterEcheances.setItems(echeancesResult.echeances);
                            adapterEcheances.notifyDataSetChanged();
                            // Validation unlocks only when the answer is successful and eligible;
                            // in the failure branch it stays locked from onClickEligibility.
                            unlockValidate();
                        } else {
                            PopupPayAlmaActivity.this.lockValidate();
                            containerDetails.setVisibility(View.GONE);
                            txtMessage.setText(echeancesResult.getMessageNotEligible(getActivity()));
                        }
                    } else {
                        // Prefers the translated error; if blank, shows the generic failure text
                        // with the raw error on a second line, for example "<failure text>\n<raw
                        // message>".
                        String erreur = echeancesResult.getTranslatedError(getActivity());
                        if (StringUtils.isBlank(erreur)) {
                            erreur = getString(R.string.alma_eligible_failed);
                            String errorMessage = echeancesResult.getMessageError();
                            if (StringUtils.isNotBlank(errorMessage)) {
                                erreur += "\n" + errorMessage;
                            }
                        }
                        txtMessage.setText(erreur);
                    }
                });
            };
        }

        public void startPayment() {
            // Switches from the eligibility panel to the payment panel and clears both result
            // icons left by a previous attempt.
            viewEligibilite.setVisibility(View.GONE);
            viewPayment.setVisibility(View.VISIBLE);
            imgCancel.setVisibility(View.GONE);
            imgSuccess.setVisibility(View.GONE);

            txtMessagePayment.setText(getStringCreationPayment());
            // executePayment must run before the abandon listener is installed, since that
            // listener calls cancel on the process it creates.
            executePayment();

            unlockValidate();
            frameViewHolder.txtValider.setText(getString(R.string.alma_abandon_transaction));
            // The validate button is reused as "abandon": pressing it hides the button, shows the
            // cancellation text and asks the running process to cancel.
            frameViewHolder.valider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showValidateButton(false);
                    txtMessagePayment.setText(R.string.cb_cancellation);
                    process.cancel();
                }
            });
        }

        /**
         * Hook for the message shown while the payment is created; PledgDebitView returns its own
         * text.
         */
        protected int getStringCreationPayment() {
            return R.string.alma_payment_creation;
        }

        protected void executePayment() {
            // Starts the remote payment for the current amount, client copy, chosen count and
            // document; progress comes back through the listener callbacks, which may run off the
            // UI thread.
            AlmaHttpRequest.AlmaPaymentProcess almaPaymentProcess = new AlmaHttpRequest.AlmaPaymentProcess((AlmaConfig) config, getAmount(), client, selectedEcheance,  document);
            almaPaymentProcess.start(new AlmaHttpRequest.AlmaPaymentProcessListener() {
                // Remembers whether an SMS went out, so onErrorCancel can restore the right
                // waiting message.
                private boolean smsSent = false;

                @Override
                public void onSendSms() {
                    setMessage(getPayActivity().getString(R.string.alma_sending_sms));
                }

                @Override
                public void onSmsSent() {
                    smsSent = true;
                    setMessage(getPayActivity().getString(R.string.alma_wait_sms_procedure));
                }

                @Override
                public void onSmsFail(final AlmaPaymentRequest.AlmaPaymentResult payment) {
                    // When the SMS fails, the payment link is shown as a QR code with the "SMS
                    // failed" text.
                    afficherQRCode(payment.url, true);
                    // Only in debug builds is an extra button shown that opens the payment link
                    // directly.
                    if (DebugHolder.isDebug()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnPaiementWebview.setVisibility(View.VISIBLE);
                                btnPaiementWebview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens the link with an external viewer; if starting it
                                        // throws (for example when no activity handles it), the
                                        // in-app web view opens the same link instead.
                                        try {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.url));
                                            startActivity(browserIntent);
                                        } catch (Exception e) {
                                            LMBWebView.startForUrl(getActivity(), payment.url);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onPaid(AlmaPaymentRequest.AlmaPaymentResult result) {
                    onPaymentDone(result);
                }

                @Override
                public void onFailed(AlmaPaymentRequest.AlmaPaymentResult result) {
                    onPaymentFailed();
                }

                @Override
                public void onCancelled() {
                    onPaymentCancelled();
                }

                @Override
                public void onErrorCreate(AlmaHttpRequest.AlmaResult result, int string) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showValidateButton(true);
                            imgCancel.setVisibility(View.VISIBLE);
                            frameViewHolder.cross.setVisibility(View.VISIBLE);

                            unlockValidate();
                            frameViewHolder.txtValider.setText(getString(R.string.retry));
                            frameViewHolder.valider.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    almaPaymentProcess.retry();
                                }
                            });
                        }
                    });
                    // Same message rule as for eligibility: translated error first, else the given
                    // string resource plus the raw error on a second line.
                    String erreur = result.getTranslatedError(getActivity());
                    if (StringUtils.isBlank(erreur)) {
                        erreur = getString(string);
                        String s = result.getMessageError();
                        if (StringUtils.isNotBlank(s)) {
                            erreur += "\n" + s;
                        }
                    }
                    setMessage(erreur);
                }

                @Override
                public void onErrorCancel(int string) {
                    RCToast.makeText(getActivity(), getString(string));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showValidateButton(true);
                            txtMessagePayment.setText(smsSent ? R.string.alma_wait_sms_procedure : R.string.alma_send_sms_failed);
                        }
                    });
                }
            });
            // Wraps the process so the abandon button in startPayment can cancel it without
            // knowing the operator.
            process = new EcheancesPaymentProcess.AlmaProcess(almaPaymentProcess);
        }

        /**
         * Shared by both operators' payment results; the generic bound gives access to the
         * transaction id and extras.
         */
        protected <T extends EcheancesResult & EcheancesResult.IPaymentResult> void onPaymentDone(final T result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_2.findViewById(R.id.containerErrorSms).setVisibility(View.GONE);
                    imgSuccess.setVisibility(View.VISIBLE);

                    showValidateButton(false);
                }
            });
            setMessage(getString(R.string.alma_payment_done));
            // The reglement records the amount, the chosen count and the operator transaction id,
            // and carries the result's extras, before being handed over to finish the popup.
            Reglement reglement = new ReglementEcheances(reglementMode, getAmount(), selectedEcheance, result.getTransactionID());
            reglement.setExtras(result.getExtras());
            setReglementForFinish(reglement);
            waitAndFinish();
        }

        /**
         * Rejected payment: the validate button is hidden, the cancel icon is shown, and the popup
         * finishes after waitAndFinish(3000).
         */
        protected void onPaymentFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameViewHolder.valider.setVisibility(View.GONE);
                    layout_2.findViewById(R.id.containerErrorSms).setVisibility(View.GONE);
                    imgCancel.setVisibility(View.VISIBLE);

                    showValidateButton(false);
                }
            });
            setMessage(getString(R.string.alma_payment_scoped_no));
            waitAndFinish(3000);
        }

        /**
         * Cancelled payment: the same screen as a rejection apart from the message, without the
         * extra showValidateButton(false) call.
         */
        protected void onPaymentCancelled() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameViewHolder.valider.setVisibility(View.GONE);
                    layout_2.findViewById(R.id.containerErrorSms).setVisibility(View.GONE);
                    imgCancel.setVisibility(View.VISIBLE);
                }
            });
            setMessage(getString(R.string.alma_payment_not_done));
            waitAndFinish(3000);
        }

        /**
         * Shows the QR area at once and builds the 130 by 130 QR bitmap on a separate thread,
         * setting it on the UI thread once it is ready.
         */
        protected void afficherQRCode(final String url, final boolean showSmsFailed) {

            if (showSmsFailed) {
                setMessage(getString(R.string.alma_send_sms_failed));
            }
            runOnUiThread(() -> layout_2.findViewById(R.id.containerErrorSms).setVisibility(View.VISIBLE));

            Utils.ThreadUtils.createAndStart(AlmaDebitView.class, "onSmsFail.createQRCode", new Runnable() {
                @Override
                public void run() {
                    final Bitmap qrCode = BarcodeUtils.createBarCode(url, BarcodeFormat.QR_CODE, 130, 130);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imgAlmaQRCode = layout_2.findViewById(R.id.imgAlmaQRCode);
                            imgAlmaQRCode.setImageBitmap(qrCode);
                        }
                    });
                }
            });
        }

        @Override
        protected void onFinishWithReglementToAdd() {
            frameViewHolder.cross.setVisibility(View.GONE);
            setPriceEditable(false);
            startPayment();
        }

        @Override
        protected void checkMontant() {
        }

        @Override
        protected void onAmountChanged() {
            // Editing the amount drops the chosen count, redraws the grid without a highlight and
            // asks the user to choose again.
            selectedEcheance = -1;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            txtMessage.setText(R.string.alma_choose_echeances);
        }

        /**
         * Always posts to the UI thread, so the payment callbacks can call it from any thread.
         */
        protected void setMessage(final String message) {
            PopupPayAlmaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtMessagePayment.setText(message);
                }
            });
        }

        /**
         * Only the name, mail, mobile number (stored as tel1) and address fields are copied
         * explicitly onto the fresh instance from reInstanciate; the popup edits this copy, never
         * the document's client.
         */
        private Client copyClient(Client client) {
            Client cloned;

            cloned = client.reInstanciate();
            cloned.setPrenom(client.getPrenom());
            cloned.setNom(client.getNom());
            cloned.setMail(client.getMail());
            cloned.setTel1(client.getTelMobileNumber());
            cloned.setAdresse(client.getAdresse());
            cloned.setCp(client.getCp());
            cloned.setVille(client.getVille());

            return cloned;
        }

        /**
         * Returns the activity from inside anonymous listeners, where this would refer to the
         * listener.
         */
        final PopupPayAlmaActivity getPayActivity(){
            return PopupPayAlmaActivity.this;
        }
    }

    /**
     * Refund view: lists earlier operator transactions of the document that can be refunded, lets
     * the user pick one, and refunds the entered amount against it.
     */
    private class AlmaRefundView extends OperateurView {

        protected EcheancesConfig config;
        private TextView txtMessage;
        /**
         * Filled once in the constructor from the document's possible refunds for this operator;
         * the list is not reloaded afterwards.
         */
        private List<EcheancesResult.IPaymentResult> refunds = new ArrayList<>();
        /**
         * Preselected to the first possible refund; it stays null when there is none, and
         * checkMontant then keeps validation locked.
         */
        protected EcheancesResult.IPaymentResult refundSelected;

        private AlmaRefundView() {
            super();
            createConfig();
            // createConfig must run first because getOperateur is read from config here.
            refunds.addAll(EcheancesConfig.getPossibleRefunds(Log_Dev.vente, document, config.getOperateur()));
            if (!refunds.isEmpty()) {
                refundSelected = refunds.get(0);
                final LayoutInflater inflater = getLayoutInflater();
                ViewGroup container = findViewById(R.id.add_content);
                View view = inflater.inflate(R.layout.lyfpay_refund_list, null, false);
                final LinearLayout containerRefund = view.findViewById(R.id.container);
                containerRefund.removeAllViews();
                final SimpleDateFormat formatter = LMBDateFormatters.getDateAndTimeFormatter(false);
                // Refund rows show the date, or "-" when it is missing, and the amount;
                // populateView shows the check mark only on the selected row.
                new LinearLayoutAdapter(containerRefund, refunds) {
                    @Override
                    public View createView(Object item, int pos) {
                        final EcheancesResult.IPaymentResult refund = (EcheancesResult.IPaymentResult) item;
                        View container = inflater.inflate(R.layout.lyfpay_refund_item, null, false);
                        TextView txtDate = container.findViewById(R.id.txtDate);
                        if (refund.getDate() != null) {
                            txtDate.setText(formatter.format(refund.getDate()));
                        } else {
                            txtDate.setText("-");
                        }
                        ((TextView) container.findViewById(R.id.txtMontant)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(refund.getMontant()));
                        container.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_SELECT_PAYLIF_REFUND_ITEM) {
                            @Override
                            public void performClick(View view) {
                                // Rows are compared by identity, so clicking the row already
                                // selected does nothing.
                                if (refund != refundSelected) {
                                    refundSelected = refund;
                                    notifyDataSetChanged();
                                    // Re-runs the amount check after a new selection, which
                                    // rewrites the field as a negative amount and unlocks
                                    // validation.
                                    AlmaRefundView.this.checkMontant();
                                }
                            }
                        });
                        DisplayUtils.addRippleEffect(R.color.gris_clair, container);
                        return container;
                    }

                    @Override
                    public void populateView(Object item, View container, int pos) {
                        EcheancesResult.IPaymentResult refund = (EcheancesResult.IPaymentResult) item;
                        container.findViewById(R.id.check).setVisibility(refund == refundSelected ? View.VISIBLE : View.GONE);
                    }
                }.notifyDataSetChanged();
                container.addView(view);
                // Validation is unlocked only when at least one refund exists; with an empty list
                // no layout is added.
                unlockValidate();
            }
        }

        protected void createConfig() {
            config = new AlmaConfig(reglementMode);
        }

        public void startRefund() {
            // Freezes the amount and hides validation, then shows a progress indicator that is
            // dismissed in onRefundDone.
            setPriceEditable(false);
            frameViewHolder.valider.setVisibility(View.GONE);
            startRefundRequest(new LMBSVProgressHUD(getActivity()).showInView(300));
        }

        /**
         * Hook for the refund call: sends the selected transaction id and the current amount, and
         * passes the answer on to onRefundDone with the same indicator.
         */
        protected void startRefundRequest(LMBSVProgressHUD hud) {
            AlmaRefundRequest refundRequest = new AlmaRefundRequest(((AlmaConfig) config), refundSelected.getTransactionID(), getAmount());
            refundRequest.execute(new EcheancesResult.EcheancesListener<AlmaHttpRequest.AlmaResult>() {
                @Override
                public void onResult(AlmaHttpRequest.AlmaResult refundResult) {
                    onRefundDone(hud, refundResult);
                }
            });
        }

        protected void onRefundDone(final LMBSVProgressHUD hud, final EcheancesResult refundResult) {
            // Runs on the UI thread because the answer may come from a background thread; the
            // indicator is dismissed in both branches.
            PopupPayAlmaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hud.dismiss();
                    if (refundResult.success) {
                        setMessage(getPayActivity().getString(R.string.alma_refund_done));
                        // A refund is recorded with a count of 1 against the selected transaction.
                        Reglement reglement = new ReglementEcheances(reglementMode, getAmount(), 1, refundSelected.getTransactionID());
                        reglement.setExtras(refundResult.getExtras());
                        setReglementForFinish(reglement);
                        waitAndFinish();
                    } else {
                        frameViewHolder.cross.setVisibility(View.VISIBLE);

                        unlockValidate();
                        frameViewHolder.txtValider.setText(getString(R.string.retry));
                        // On failure the validate button becomes a retry that calls startRefund
                        // again with the same selection and amount.
                        frameViewHolder.valider.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startRefund();
                            }
                        });

                        setMessage(refundResult.getTranslatedError(getPayActivity().getActivity()));
                    }
                }
            });
        }

        protected void setMessage(final String message) {
            PopupPayAlmaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message view is inflated and added to the content only when the first
                    // message arrives.
                    if (txtMessage == null) {
                        txtMessage = (TextView) getPayActivity().getLayoutInflater().inflate(R.layout.simple_text_view, null);
                        ((ViewGroup) findViewById(R.id.add_content)).addView(txtMessage);
                    }
                    txtMessage.setText(message);
                }
            });
        }

        @Override
        protected void checkMontant() {
            // With nothing to refund the field is cleared and validation stays locked; otherwise
            // the amount is shown negative whatever sign was typed, so 12.50 and -12.50 both
            // become -12.50.
            if (refundSelected == null) {
                inputPrice.setText("");
                lockValidate();
            } else {
                String montant = LMBPriceDisplay.getDisplayablePriceWithDevise(getAmount().abs().negate());
                inputPrice.setText(montant);
                unlockValidate();
            }
        }

        @Override
        protected void onFinishWithReglementToAdd() {
            frameViewHolder.cross.setVisibility(View.GONE);
            frameViewHolder.valider.setVisibility(View.GONE);

            startRefund();
        }

        /**
         * Editing the amount needs no reaction here; the next checkMontant forces the sign.
         */
        @Override
        protected void onAmountChanged() {
        }

        final PopupPayAlmaActivity getPayActivity(){
            return PopupPayAlmaActivity.this;
        }
    }

    /**
     * Fallback for an operator that is neither alma nor pledg: it only shows the "operator not
     * specified" text, and its hooks do nothing, so validation never starts a remote operation.
     */
    private class DefaultView extends OperateurView {
        private DefaultView() {
            super();
            TextView message = findViewById(R.id.popup_pay_cb_message);
            if (message != null) {
                message.setText(CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.operator_not_specified));
            }
        }

        @Override
        protected void onFinishWithReglementToAdd() {
        }

        @Override
        protected void checkMontant() {
        }

        @Override
        protected void onAmountChanged() {
        }
    }

    /**
     * Refund view for the pledg operator: the refund is not sent from here, the user is asked to
     * confirm it was done elsewhere.
     */
    private class PledgRefundView extends AlmaRefundView {

        @Override
        protected void createConfig() {
            config = new PledgConfig(reglementMode);
        }

        @Override
        protected void startRefundRequest(LMBSVProgressHUD hud) {
            // The indicator is dismissed before the question so it does not cover the popup.
            hud.dismiss();

            YesNoPopupNice pop = new YesNoPopupNice(getActivity().getString(R.string.pledg_refund_need_action_dashboard), "Rappel");
            pop.setOnValidateListener(bValidate -> {
                if(bValidate){
                    // A yes answer is treated as a finished refund with a new, empty
                    // PledgRefundResult, which flows through the usual success or failure
                    // handling; a no answer closes the question and finishes the activity.
                    onRefundDone(hud, new PledgRefundRequest.PledgRefundResult());
                } else {
                    pop.dismiss();
                    finish();
                }
            });
            pop.show(getActivity());
        }

    }

    /**
     * Debit view for the pledg operator: one eligibility request per amount with no count grid, a
     * form of buyer details that must be valid before payment, and a payment process of its own.
     */
    private class PledgDebitView extends AlmaDebitView {

        /**
         * TEST decides which client panel is shown and whether startPayment goes through the buyer
         * form; it is only read after this class's fields are initialised.
         */
        private boolean TEST = true;
        /**
         * Buyer form; created in the constructor when TEST is set, otherwise lazily on the first
         * startPayment.
         */
        private PledgClientInfos clientInfos;

        private PledgDebitView() {
            super();
            // Runs after the base constructor, so it replaces the base layout choices: it switches
            // between the left panel and the buyer form and always hides the count grid.
            layout_2.findViewById(R.id.containerGauche).setVisibility(TEST ? View.GONE : View.VISIBLE);
            layout_2.findViewById(R.id.containerClientPledg).setVisibility(TEST ? View.VISIBLE : View.GONE);
            layout_2.findViewById(R.id.containerGridEcheances).setVisibility(View.GONE);
            txtMessage.setText("");
            // Asks for eligibility at once for the starting amount, since there is no count to
            // pick.
            onAmountChanged();

            if (TEST) {
                this.clientInfos = new PledgClientInfos(layout_2, client);
            }
        }

        /**
         * Makes the address row always visible and editable through a three-field popup, whatever
         * the base constructor decided from a blank address.
         */
        @Override
        protected void editAdresse(final TextView txtAdresse) {
            layout_2.findViewById(R.id.containerAddress).setVisibility(View.VISIBLE);
            layout_2.findViewById(R.id.imgBtnAddress).setVisibility(View.VISIBLE);
            layout_2.findViewById(R.id.containerAddress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MultiInputPopupNice popup = new MultiInputPopupNice(getString(R.string.alma_choose_address), 3);
                    // Prefills the popup with the client copy's address, postal code and city,
                    // with numeric input only for the postal code.
                    popup.setDefaultValue(client.getAdresse(), client.getCp(), client.getVille());
                    popup.setHint(CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.address),
                            CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.code_postal),
                            CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.hint_ville));
                    popup.setCancelable(true);
                    popup.setHintAsInputName(true);
                    popup.setInputType(InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT);
                    popup.setOnValidateListener(new MultiInputPopupNice.OnInputPopupValidatedListener() {
                        @Override
                        public boolean onValidated(String... values) {
                            client.setAdresse(values[0]);
                            client.setCp(values[1]);
                            client.setVille(values[2]);
                            // Values are written to the client copy and shown as the three parts
                            // joined with spaces, without masking.
                            txtAdresse.setText(CommonsCore.getResourceString(PopupPayAlmaActivity.this.getActivity(), R.string.string_space_string_space_string, client.getAdresse(), client.getCp(), client.getVille()));
                            return true;
                        }
                    });
                    popup.show(PopupPayAlmaActivity.this.getActivity());
                }
            });
        }

        @Override
        protected void editEmail(final TextView txtEmail) {
            layout_2.findViewById(R.id.imgBtnEmail).setVisibility(View.VISIBLE);
            // Shows the edit icon and lets the email of the client copy be changed; the base class
            // does not allow this.
            edit(R.string.alma_choose_mail, layout_2.findViewById(R.id.btnEmail),
                                    new InputPopupNice.OnInputPopupValidatedListener() {
                                        @Override
                                        public void onValidated(String val) {
                                            client.setMail(val);
                                            txtEmail.setText(val);
                                        }
                                    });
        }

        @Override
        protected void editNom(final TextView txtNom) {
            layout_2.findViewById(R.id.imgBtnNom).setVisibility(View.VISIBLE);
            // Shows the edit icon and lets the last name of the client copy be changed.
            edit(R.string.alma_choose_nom, layout_2.findViewById(R.id.btnNom),
                                    new InputPopupNice.OnInputPopupValidatedListener() {
                                        @Override
                                        public void onValidated(String val) {
                                            client.setNom(val);
                                            txtNom.setText(val);
                                        }
                                    });
        }

        @Override
        protected void editPrenom(final TextView txtPrenom) {
            layout_2.findViewById(R.id.imgBtnPrenom).setVisibility(View.VISIBLE);
            // Shows the edit icon and lets the first name of the client copy be changed, with
            // plain text input.
            edit(R.string.alma_choose_prenom, layout_2.findViewById(R.id.btnPrenom),
                                    new InputPopupNice.OnInputPopupValidatedListener() {
                                        @Override
                                        public void onValidated(String val) {
                                            client.setPrenom(val);
                                            txtPrenom.setText(val);
                                        }
                                    }).setInputType(InputType.TYPE_CLASS_TEXT);
        }

        @Override
        protected void createConfig() {
            // Replaces the base configuration; the casts to PledgConfig below depend on it.
            config = new PledgConfig(reglementMode);
        }

        @Override
        protected EcheancesRequest getRequest(int nbEcheance) {
            // The count is ignored: eligibility depends only on the amount.
            return new PledgEligiblityRequest(((PledgConfig)config), getAmount());
        }

        @Override
        protected EcheancesResult.EcheancesListener getResult() {
            // Handles the answer with the same branches and messages as the base getResult.
            return echeancesResult -> {
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    if (echeancesResult.success) {
                        if(echeancesResult.eligible){
                            containerDetails.setVisibility(View.VISIBLE);
                            adapterEcheances.setItems(echeancesResult.echeances);
                            adapterEcheances.notifyDataSetChanged();
                            unlockValidate();
                        } else {
                            PopupPayAlmaActivity.this.lockValidate();
                            containerDetails.setVisibility(View.GONE);
                            txtMessage.setText(echeancesResult.getMessageNotEligible(getActivity()));
                        }
                    } else {
                        String erreur = echeancesResult.getTranslatedError(getActivity());
                        if (StringUtils.isBlank(erreur)) {
                            erreur = getString(R.string.alma_eligible_failed);
                            String errorMessage = echeancesResult.getMessageError();
                            if (StringUtils.isNotBlank(errorMessage)) {
                                erreur += "\n" + errorMessage;
                            }
                        }
                        txtMessage.setText(erreur);
                    }
                });
            };
        }

        @Override
        protected int getStringCreationPayment() {
            // Message shown while the pledg payment is being created.
            return R.string.pledg_payment_creation;
        }

        @Override
        public void startPayment() {
            // Without TEST the base flow runs as is. With TEST, a hidden form is shown first and
            // validation unlocked; once it is visible, the next press checks every field and only
            // a complete form hides the form and starts the payment.
            if (!TEST) {
                super.startPayment();
            } else {
                View containerClientPledg = layout_2.findViewById(R.id.containerClientPledg);
                if (containerClientPledg.getVisibility() != View.VISIBLE) {
                    unlockValidate();
                    containerClientPledg.setVisibility(View.VISIBLE);
                    if (clientInfos == null) {
                        clientInfos = new PledgClientInfos(layout_2, client);
                    }
                } else {
                    if (this.clientInfos.isValid()) {
                        containerClientPledg.setVisibility(View.GONE);
                        super.startPayment();
                    } else {
                        // An incomplete form keeps the payment from starting; the close cross and
                        // the validate button come back so the user can correct and retry.
                        RCToast.makeText(getActivity(), getString(R.string.infos_client_pas_renseigne));
                        frameViewHolder.cross.setVisibility(View.VISIBLE);
                        unlockValidate();
                    }
                }
            }
        }

        /**
         * Validate stays locked until an eligible result arrives. That result sets selectedEcheance
         * to the number of instalments returned.
         */
        @Override
        protected void onAmountChanged() {
            // Any amount change re-queries eligibility; a non-eligible or failed answer leaves
            // validation locked from this line.
            PopupPayAlmaActivity.this.lockValidate();
            loading.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            PledgEligiblityRequest eligibility = new PledgEligiblityRequest(((PledgConfig)config), getAmount());
            eligibility.execute((EcheancesResult.EcheancesListener<PledgEligiblityRequest.PledgEligilityResult>) echeancesResult -> {
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    if (echeancesResult.success) {
                        if(echeancesResult.eligible){
                            // The count sent to the payment process is the number of schedule rows
                            // returned, for example 4 rows give 4.
                            selectedEcheance = echeancesResult.echeances.size();
                            containerDetails.setVisibility(View.VISIBLE);
                            adapterEcheances.setItems(echeancesResult.echeances);
                            adapterEcheances.notifyDataSetChanged();
                            unlockValidate();
                        } else {
                            containerDetails.setVisibility(View.GONE);
                            txtMessage.setText(R.string.alma_eligible_failed);
                        }
                    } else {
                        String erreur = "";
                        if (StringUtils.isBlank(erreur)) {
                            erreur = getString(R.string.alma_eligible_failed);
                            String errorMessage = echeancesResult.getMessageError();
                            if (StringUtils.isNotBlank(errorMessage)) {
                                erreur += "\n" + errorMessage;
                            }
                        }
                        txtMessage.setText(erreur);
                    }
                });
            });
        }

        @Override
        protected void checkMontant() {
        }

        @Override
        protected void executePayment() {
            // The local process shadows the inherited field of the same name; this.process at the
            // end stores the wrapper that the abandon button cancels.
            PledgHttpRequest.PledgPaymentProcess process = new PledgHttpRequest.PledgPaymentProcess(((PledgConfig) config), getAmount(), client, document, selectedEcheance);
            process.start(new PledgHttpRequest.PledgPaymentProcessListener() {
                // Keeps the last created payment so onErrorCancelPayment can restore the same
                // screen.
                private PledgPaymentRequest.PledgPaymentResult result;

                @Override
                public void onCreated(PledgPaymentRequest.PledgPaymentResult result) {
                    // Without a result only the waiting message is shown; with one, the QR code
                    // and message depend on DebugHolder.AF.isMyTablette() and on whether the SMS
                    // was sent.
                    if (process.hasResult()) {
                        this.result = result;
                        if (DebugHolder.AF.isMyTablette()) {
                            setMessage(getPayActivity().getString(R.string.alma_wait_sms_procedure));
                            afficherQRCode(result.url, false);
                        } else {
                            // If the SMS went out the user waits for it; otherwise the payment
                            // link is shown as a QR code with the "SMS failed" text.
                            if (this.result.smsSent) {
                                setMessage(getPayActivity().getString(R.string.alma_wait_sms_procedure));
                            } else {
                                afficherQRCode(this.result.url, true);
                            }
                        }
                    } else {
                        setMessage(getPayActivity().getString(R.string.alma_wait_sms_procedure));
                    }
                }

                @Override
                public void onPaid(PledgPaymentRequest.PledgPaymentResult result) {
                    onPaymentDone(result);
                }

                @Override
                public void onFailed(PledgHttpRequest.PledgResult result) {
                    onPaymentFailed();
                }

                @Override
                public void onCancelled() {
                    onPaymentCancelled();
                }

                @Override
                public void onErrorCreatePayment(PledgHttpRequest.PledgResult pledgResult, int string) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameViewHolder.valider.setVisibility(View.GONE);
                            layout_2.findViewById(R.id.containerErrorSms).setVisibility(View.GONE);
                            imgCancel.setVisibility(View.VISIBLE);

                            showValidateButton(false);
                        }
                    });
                    waitAndFinish(3000);
                    String erreur = pledgResult.getTranslatedError(getActivity());
                    if (StringUtils.isBlank(erreur)) {
                        erreur = getString(string);
                        String s = pledgResult.getMessageError();
                        if (StringUtils.isNotBlank(s)) {
                            erreur += "\n" + s;
                        }
                    }
                    setMessage(erreur);
                }

                @Override
                public void onErrorCancelPayment(PledgHttpRequest.PledgResult pledgResult, int string) {
                    RCToast.makeText(getActivity(), getString(string));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showValidateButton(true);
                            onCreated(result);
                        }
                    });
                }

                @Override
                public Context getContext() {
                    // Gives the process the activity as its context.
                    return getActivity();
                }
            });
            this.process = new EcheancesPaymentProcess.PledgProcess(process);
        }

    }


    /**
     * Single cancel entry point over the two operators' payment process types, so startPayment's
     * abandon button works for either.
     */
    private abstract static class EcheancesPaymentProcess {

        protected abstract void cancel();

        /**
         * Forwards cancel to the pledg payment process it wraps.
         */
        private static class PledgProcess extends EcheancesPaymentProcess {

            private PledgHttpRequest.PledgPaymentProcess process;

            private PledgProcess(PledgHttpRequest.PledgPaymentProcess process) {
                this.process = process;
            }

            @Override
            protected void cancel() {
                process.cancel();
            }
        }

        /**
         * Forwards cancel to the alma payment process it wraps.
         */
        private static class AlmaProcess extends EcheancesPaymentProcess {

            private AlmaHttpRequest.AlmaPaymentProcess process;

            private AlmaProcess(AlmaHttpRequest.AlmaPaymentProcess process) {
                this.process = process;
            }

            @Override
            protected void cancel() {
                process.cancel();
            }
        }
    }

    /**
     * Buyer form for the pledg debit: each field edits the client copy as it is confirmed, Enter
     * moves to the next field, and isValid checks all fields and outlines the empty ones in red.
     */
    public static class PledgClientInfos{

        /**
         * Filled by each PledgClientInfo constructor, so its order is the construction order
         * below, which is also the Enter navigation order and the validation order.
         */
        private List<PledgClientInfo> infos = new ArrayList<>();
        private PledgClientInfo firstName;
        private PledgClientInfo lastName;
        private PledgClientInfo email;
        private PledgClientInfo phone;
        private PledgClientInfo street;
        private PledgClientInfo zipCode;
        private PledgClientInfo city;
        private PledgClientBirthDate birthDate;
        private PledgClientInfo birthCity;
        private PledgClientInfo birthCountry;
        private View layout_2;
        /**
         * Birth dates are shown and parsed as day/month/year with a French locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        /**
         * Reset by isValid so that only the first invalid field of a check scrolls the form.
         */
        private boolean scrolled = false;

        /**
         * Each field starts from the client copy and writes back through its lambda; the street,
         * birth date and birth city fields use subclasses that add suggestions or formatting.
         */
        public PledgClientInfos(View layout_2, Client client) {
            this.layout_2 = layout_2;

            firstName = new PledgClientInfo(layout_2.findViewById(R.id.pledgFirstName), "Prénom", client.getPrenom(), (value) -> {
                client.setPrenom(value);
            });

            lastName = new PledgClientInfo(layout_2.findViewById(R.id.pledgLastName), "Nom", client.getNom(), (value) -> {
                client.setNom(value);
            });

            email = new PledgClientInfo(layout_2.findViewById(R.id.pledgEmail), "Email", client.getMail(), (value) -> {
                client.setMail(value);
            });

            phone = new PledgClientInfo(layout_2.findViewById(R.id.pledgPhone), "Téléphone", client.getTelMobileNumber(), (value) -> {
                client.setTel1(value);
            });
            // Phone and postal code get numeric-style keyboards; their text is not checked beyond
            // being non-blank.
            phone.txtValue.setInputType(InputType.TYPE_CLASS_PHONE);

            street = new PledgClientAddress(layout_2.findViewById(R.id.pledgStreet), "Rue", client.getAdresse(), (value -> {
                client.setAdresse(value);
            }));

            zipCode = new PledgClientInfo(layout_2.findViewById(R.id.pledgZipCode), "Code Postal", client.getCp(), (value) -> {
                client.setCp(value);
            });
            zipCode.txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);

            city = new PledgClientInfo(layout_2.findViewById(R.id.pledgCity), "Ville", client.getVille(), (value) -> {
                client.setVille(value);
            });

            // An empty birth date is passed as an empty string; an entry that getDate cannot parse
            // stores a null birthday.
            birthDate = new PledgClientBirthDate(layout_2.findViewById(R.id.pledgBirthdate), "Date de naissance", getStringDate(client.getBirthDay()), (value -> {
                client.setBirthday(getDate(value));
            }));
            birthDate.txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);


            birthCity = new PledgClientBirthCity(layout_2.findViewById(R.id.pledgBirthCity), "Ville de naissance", client.getBirthCity(), (value) -> {
                client.setBirthCity(value);
            });

            // Birth country defaults to "FRANCE" when the client has none, so a birth city choice
            // only fills it when the user has cleared this field.
            birthCountry = new PledgClientInfo(layout_2.findViewById(R.id.pledgBirthCountry), "Pays de naissance", StringUtils.isNotBlank(client.getBirthCountry()) ? client.getBirthCountry() : "FRANCE", (value) -> {
                client.setBirthCountry(value);
            });

            // Links each field to the next in list order; the last field keeps a null next, so
            // Enter there hides the keyboard.
            for (int ii = 0 ; ii < infos.size() - 1 ; ii++) {
                infos.get(ii).next = infos.get(ii + 1);
            }
        }

        private String getStringDate(Date date){
            // A null date becomes an empty string, so the field starts empty.
            if (date == null) {
                return "";
            } else {
                return dateFormat.format(date);
            }
        }

        private Date getDate(String stringDate){
            // Any parse failure, such as the "jj/mm/yyyy" placeholder, gives null;
            // PledgClientBirthDate.checkValid relies on that.
            try {
                return dateFormat.parse(stringDate);
            } catch (Exception e) {
                return null;
            }
        }


        public boolean isValid() {
            this.scrolled = false;
            // Uses &= instead of stopping at the first failure, so every field is committed and
            // outlined on each check, while only the first invalid one scrolls into view.
            boolean bref = true;
            for (PledgClientInfo info : infos) {
                bref &= info.isValid();
            }
            return bref;
        }

        /**
         * One labelled field: it keeps the last committed value, passes it to the callback on
         * Enter, focus loss or validation, and shows a red or grey outline depending on validity.
         */
        private class PledgClientInfo implements View.OnFocusChangeListener{

            private View contour;
            protected TextView txtValue;
            protected PledgClientInfo next;
            protected String value;
            protected OnValueChanged onValueChanged;

            private PledgClientInfo(View view, String key, String initialValue, OnValueChanged onChanged) {
                this.value = initialValue;
                this.onValueChanged = onChanged;
                // Self-registers into infos, so constructing a field adds it to validation and
                // navigation.
                infos.add(this);
                contour = view.findViewById(R.id.pledgContour);
                TextView txtKey = view.findViewById(R.id.txtPledgKey);
                txtKey.setText(key);
                txtValue = view.findViewById(R.id.txtPledgValue);
                txtValue.setText(value);
                txtValue.setOnEditorActionListener((v, actionId, event) -> {
                    // On Enter the text is committed before focus moves, so the client copy is up
                    // to date even when the user never leaves the field.
                    if(KeyboardUtils.pressedEnter(actionId, event)){
                        txtValue.clearFocus();
                        value = txtValue.getText().toString();
                        onChanged.run(value);
                        if(next != null){
                            next.txtValue.requestFocus();
                        } else {
                            KeyboardUtils.hideKeyboard(txtValue.getContext(), txtValue);
                        }
                    }
                    return false;
                });
                txtValue.setOnFocusChangeListener(this);
            }

            private boolean isValid() {
                // Only the last field hides the keyboard here, then the current text is committed
                // through the callback before being checked.
                if (this.next == null) {
                    KeyboardUtils.hideKeyboard(txtValue.getContext(), txtValue);
                }
                txtValue.clearFocus();
                this.value = txtValue.getText().toString();
                onValueChanged.run(value);

                boolean checkValid = checkValid();
                if (!checkValid) {
                    contour.setBackgroundResource(R.drawable.dr_arrondis10_blanc_contour_red);

                    View view = layout_2.findViewById(R.id.containerClientPledg);
                    // Scrolls the form to the first invalid field only; the scroll is in a try
                    // block so a failed lookup of the position cannot stop validation.
                    if (!scrolled && view instanceof ScrollView) {
                        try {
                            int[] xy = new int[2];
                            contour.getLocationOnScreen(xy);
                            ((ScrollView) view).scrollTo(xy[0], xy[1]);
                        } catch (Exception e) {
                        }
                        scrolled = true;
                    }
                } else {
                    contour.setBackgroundResource(R.drawable.dr_arrondis10_blanc_contour_grey);
                }
                return checkValid;
            }

            protected boolean checkValid() {
                // Default rule: any non-blank text is valid; subclasses can replace it.
                return StringUtils.isNotBlank(value);
            }

            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                // Leaving a field commits and checks it, so the outline updates as the user moves
                // on.
                if(!gainFocus){
                    isValid();
                }
            }
        }

        /**
         * Birth city field with suggestions: typing triggers a delayed lookup, and picking a
         * suggestion fills the city and, if it is blank, the birth country.
         */
        private class PledgClientBirthCity extends PledgClientInfo {

            private LinearLayout container;
            private long lastClick = -1; // Heure du dernier choix dans la liste, pour ignorer le changement de texte qui suit

            private PledgClientBirthCity(View view, String key, String initialValue, OnValueChanged onChanged) {
                super(view, key, initialValue, onChanged);
                container = view.findViewById(R.id.pledgSpinner);
                // The suggestion list is drawn into pledgSpinner; each row, when clicked, takes
                // the text before the first comma as the city.
                LinearLayoutAdapter spinner = new LinearLayoutAdapter(container) {

                    @Override
                    public View createView(Object item, int pos) {
                        return getLayoutInflater().inflate(R.layout.simple_text_view_spinner, null);
                    }

                    @Override
                    public void populateView(Object item, View container, int pos) {
                        TextView txt = container.findViewById(R.id.simple_text);
                        txt.setText(item.toString());
                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                lastClick = System.currentTimeMillis();
                                PledgClientBirthCity.this.container.setVisibility(View.GONE);
                                // For "Lyon, France" the city is "Lyon" and the country is the
                                // last part, " France", with its leading space kept.
                                String[] ss = item.toString().split(",");
                                String ville = ss[0];
                                txtValue.setText(ville);
                                onChanged.run(ville);

                                // The country is only filled when the user left it blank, so a
                                // typed country is never overwritten.
                                if(StringUtils.isBlank(birthCountry.value)) {
                                    String country = ss[ss.length - 1];
                                    birthCountry.txtValue.setText(country);
                                    birthCountry.onValueChanged.run(country);
                                }

                                if(next != null){
                                    next.txtValue.requestFocus();
                                } else {
                                    KeyboardUtils.hideKeyboard(txtValue.getContext(), txtValue);
                                }

                            }

                        });
                        DisplayUtils.addRippleEffect(txt);
                    }
                };

                txtValue.addTextChangedListener(new SimpleTextWatcher() {

                    private long started;

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The text change caused by choosing a suggestion comes less than 500 ms
                        // after the click; it is skipped, and lastClick is reset so the next real
                        // edit does trigger a lookup.
                        if ((System.currentTimeMillis() - PledgClientBirthCity.this.lastClick) < 500) {
                            PledgClientBirthCity.this.lastClick = -1;
                            return;
                        }
                        this.started = System.currentTimeMillis();
                        // Debounce: each change records its time and schedules a check 300 ms
                        // later, and only a check with no newer change in between (more than 290
                        // ms elapsed) sends the request, so a fast burst of typing gives one
                        // lookup.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(System.currentTimeMillis() - started > 290){
                                        String val = txtValue.getText().toString();
                                        HttpRequestNew hrn = new HttpRequestNew("https://staging.back.ecard.pledg.co/api/geocoding/autocomplete_address?inputString=" + val + "&types=(regions)&language=fr", "", "") {};
                                        hrn.setResponseListener(new httpResponseListenerNew() {
                                            @Override
                                            public void onFailed(int codeErreur, String messageErreur) {
                                                System.err.println("Code : " + codeErreur + " - Message : " + messageErreur);
                                            }

                                            @Override
                                            public void onSuccess(HttpResponseNew httpResponse) {
                                                System.err.println("Response : " + httpResponse.body);
                                                // Reads the description of each item in the "data"
                                                // array; a broken item is skipped, and the list is
                                                // only shown when at least one description was
                                                // found.
                                                JSONArray data = Utils.JSONUtils.getJSONArray(httpResponse.body, "data");
                                                List<String> propositions = new ArrayList<>();
                                                if (data.length() > 0) {
                                                    for (int ii = 0 ; ii < data.length() ; ii++) {
                                                        try {
                                                            propositions.add(Utils.JSONUtils.getString(Utils.JSONUtils.getJSONObject(data, ii), "description"));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (propositions.size() > 0) {
                                                        spinner.setItems(propositions);
                                                        spinner.notifyDataSetChanged();
                                                        spinner.getViewGroup().setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        });
                                        hrn.executeGet();
                                    }
                                }
                            }
                            , 300);
                    }
                });
            }

            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                // Leaving the field also hides the suggestion list.
                super.onFocusChange(view, gainFocus);
                if(!gainFocus) {
                    container.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Birth date field that keeps its text in the dd/mm/yyyy shape while digits are typed and
         * clamps a complete date to a real one.
         */
        private class PledgClientBirthDate extends PledgClientInfo {

            private boolean ignore = false;

            private PledgClientBirthDate(View view, String key, String initialValue, OnValueChanged onChanged) {
                super(view, key, initialValue, onChanged);

                // A blank start shows the "jj/mm/yyyy" placeholder; ignore is still true when the
                // watcher is added, so the first text change that reaches the watcher is skipped.
                if (StringUtils.isBlank(initialValue)) {
                    this.ignore = true;
                    txtValue.setText("jj/mm/yyyy");
                }

                txtValue.addTextChangedListener(new SimpleTextWatcher() {

                    // Placeholder used to pad a partial entry; its remaining letters fill the
                    // positions not typed yet.
                    private String ddmmyyyy = "ddmmyyyy";
                    private Calendar cal = Calendar.getInstance();

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final String user = s.toString();

                        if (ignore) {
                            ignore = false;
                            return;
                        }

                        // setText below fires this method again with the text just formatted;
                        // since it equals value, this return stops the loop.
                        if (user.equals(value)) {
                            return;
                        }

                        // Keeps only the digits of the new and previous text; placeholder letters
                        // and slashes are dropped.
                        String cleanString = user.toString().replaceAll("[^\\d.]|\\.","");
                        String cleanStringPrec = value.replaceAll("[^\\d.]|\\.","");

                        int slashs = 0 ;
                        int cursorPosition = cleanString.length();
                        // One slash counts for every two digits, at most two: 1 digit gives 0, 3
                        // digits give 1, 5 or more give 2, so the cursor lands after the last
                        // typed digit.
                        for (int ii = 2 ; ii <= cleanString.length() && ii < 6; ii += 2) {
                            slashs ++;
                        }
                        cursorPosition = cleanString.length() + slashs;

                        // Same digits as before means a slash or placeholder was deleted, so the
                        // cursor steps back one place.
                        if (cleanString.equals(cleanStringPrec)) {
                            cursorPosition --;
                        }
                        String formatted;
                        // A partial entry is padded from the placeholder: "120" becomes
                        // "120myyyy", shown as "12/0m/yyyy" with the cursor after the 0.
                        if (cleanString.length() < 8){
                            formatted = cleanString + ddmmyyyy.substring(cleanString.length());
                        }else{
                            // Only the first eight digits are used; a month outside 1 to 12 and a
                            // year outside 1900 to 2100 are clamped to the nearest bound.
                            int day  = Integer.parseInt(cleanString.substring(0,2));
                            int mon  = Integer.parseInt(cleanString.substring(2,4));
                            int year = Integer.parseInt(cleanString.substring(4,8));

                            if (mon < 1) mon = 1;
                            else if(mon > 12) mon = 12;
                            // jour remis a 1 pour que le changement de mois ne deborde pas sur le mois suivant
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            cal.set(Calendar.MONTH, mon-1);
                            if (year < 1900) year = 1900;
                            else if (year > 2100) year = 2100;
                            cal.set(Calendar.YEAR, year);
                            // ^ first set year for the line below to work correctly
                            //with leap years - otherwise, date e.g. 29/02/2012
                            //would be automatically corrected to 28/02/2012

                            day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE):day;
                            // The day is clamped to the last day of that month and year:
                            // "31022023" becomes 28/02/2023, and "30022024" becomes 29/02/2024.
                            formatted = String.format("%02d%02d%02d",day, mon, year);
                        }
                        // Inserts the slashes into the eight-character form, so "28022023" becomes
                        // "28/02/2023".
                        String fin = String.format("%s/%s/%s", formatted.substring(0,2),formatted.substring(2,4),formatted.substring(4,8));
                        cursorPosition = cursorPosition < 0 ? 0 : cursorPosition;
                        value = fin;
                        txtValue.setText(value);
                        ((EditText) txtValue).setSelection(cursorPosition >= value.length() ? value.length() : cursorPosition);
                        // The formatted text, placeholder letters included, is committed each
                        // time; getDate turns it into null until it is a complete date.
                        onValueChanged.run(value);
                    }
                });
            }

            @Override
            protected boolean checkValid() {
                // Valid only when the text parses as a date, so placeholder text or a partial date
                // fails.
                return getDate(value) != null;
            }
        }

        /**
         * Street field with suggestions: typing triggers a delayed lookup, and picking a
         * suggestion fills the street, fills the city if blank, and looks up the postal code if
         * that is blank.
         */
        private class PledgClientAddress extends PledgClientInfo {

            private View dummy;
            private boolean onClicked = false;
            private LinearLayout container;

            private PledgClientAddress(View view, String key, String initialValue, OnValueChanged onChanged) {
                super(view, key, initialValue, onChanged);

                container = (LinearLayout) view.findViewById(R.id.pledgSpinner);
                // pledgDummy is shown while the street field has focus and hidden when it loses
                // it.
                dummy = layout_2.findViewById(R.id.pledgDummy);
                LinearLayoutAdapter spinner = new LinearLayoutAdapter(container) {

                    @Override
                    public View createView(Object item, int pos) {
                        return getLayoutInflater().inflate(R.layout.simple_text_view_spinner, null);
                    }

                    @Override
                    public void populateView(Object item, View container, int pos) {
                        TextView txt = container.findViewById(R.id.simple_text);
                        txt.setText(item.toString());
                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Marks the next text change as caused by the choice, so the
                                // watcher does not start a new lookup for it.
                                onClicked = true;
                                PledgClientAddress.this.container.setVisibility(View.GONE);
                                String[] ss = item.toString().split(",");
                                String addr = ss[0];
                                txtValue.setText(addr);
                                onChanged.run(addr);
                                // For "12 rue X, Lyon, France" the street is "12 rue X" and the
                                // city " Lyon"; with no comma the city is empty.
                                String ville = ss.length > 1 ? ss[1] : "";

                                if(StringUtils.isBlank(city.value)) {
                                    city.txtValue.setText(ville);
                                    city.onValueChanged.run(ville);
                                }

                                // Only a blank postal code triggers the address search; the first
                                // match's postcode is then written into the postal code field.
                                if(StringUtils.isBlank(zipCode.value)) {
                                    HttpRequestNew hrn = new HttpRequestNew("https://api-adresse.data.gouv.fr/search/?q=" + addr + " " + ville + "&type=street", "", "") {};
                                    // The answer is handled in the background, so the postcode is
                                    // written through a main-thread Handler before any view is
                                    // touched.
                                    hrn.responseInBackground();
                                    hrn.setResponseListener(new httpResponseListenerNew() {
                                        @Override
                                        public void onSuccess(HttpResponseNew result) {
                                            if(result != null && result.body.has("features")){
                                                JSONArray features = Utils.JSONUtils.getJSONArray(result.body, "features");
                                                if(features.length() > 0) {
                                                    JSONObject properties = Utils.JSONUtils.getJSONObject(Utils.JSONUtils.getJSONObject(features, 0), "properties");
                                                    String cp = Utils.JSONUtils.getString(properties, "postcode");
                                                    if(StringUtils.isNotBlank(cp)){
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                zipCode.txtValue.setText(cp);
                                                                zipCode.onValueChanged.run(cp);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailed(int codeErreur, String messageErreur) {}
                                    });
                                    hrn.executeGet();

                                }

                                if(next != null){
                                    next.txtValue.requestFocus();
                                } else {
                                    KeyboardUtils.hideKeyboard(txtValue.getContext(), txtValue);
                                }

                            }

                        });
                        DisplayUtils.addRippleEffect(txt);
                    }
                };

                txtValue.addTextChangedListener(new SimpleTextWatcher() {

                    private long started;

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Skips exactly one text change, the one set by a suggestion choice, then
                        // clears the flag.
                        if (onClicked) {
                            onClicked = false;
                            return;
                        }
                        this.started = System.currentTimeMillis();
                        // Same 300 ms debounce as the birth city field: only the last change of a
                        // burst of typing sends a lookup.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(System.currentTimeMillis() - started > 290){
                                    String val = txtValue.getText().toString();
                                    HttpRequestNew hrn = new HttpRequestNew("https://back.ecard.pledg.co/api/geocoding/autocomplete_address?inputString="+ val +"&types=address&language=fr", "", "") {};
                                    // Answers are delivered in the background, so the list is
                                    // updated through a main-thread Handler, and only when at
                                    // least one description was found.
                                    hrn.responseInBackground();
                                    hrn.setResponseListener(new httpResponseListenerNew() {

                                        @Override
                                        public void onFailed(int codeErreur, String messageErreur) {

                                        }

                                        @Override
                                        public void onSuccess(HttpResponseNew httpResponse) {
                                            JSONArray data = Utils.JSONUtils.getJSONArray(httpResponse.body, "data");
                                            List<String> propositions = new ArrayList<>();
                                            if (data.length() > 0) {
                                                for (int ii = 0 ; ii < data.length() ; ii++) {
                                                    try {
                                                        propositions.add(Utils.JSONUtils.getString(Utils.JSONUtils.getJSONObject(data, ii), "description"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if(propositions.size() > 0){
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            spinner.setItems(propositions);
                                                            spinner.notifyDataSetChanged();
                                                            spinner.getViewGroup().setVisibility(View.VISIBLE);
                                                            txtValue.requestLayout();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                    hrn.executeGet();
                                }
                            }
                        }
                        , 300);
                    }
                });
            }

            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                super.onFocusChange(view, gainFocus);
                if(!gainFocus) {
                    container.setVisibility(View.GONE);
                    dummy.setVisibility(View.GONE);
                } else {
                    dummy.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
