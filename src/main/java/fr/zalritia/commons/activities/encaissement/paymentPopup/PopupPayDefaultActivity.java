/*
 * Shows a payment popup where an amount is typed, optionally in another currency, and turned into
 * a Reglement for the current document. initContent wires the views and the currency selector, and
 * fillContent pre-fills the absolute amount still due. validate hands the amount to
 * ReglementProcess, whose CheckBeforeAdding callbacks either close the popup, re-enable
 * validation, or go on to build the payment. The payment is built on a background thread. For
 * porte_monnaie_charge a customer-account transaction runs first, and the result goes back to the
 * UI thread through finishWithPaymentAdded. The input is read as an absolute value, and the sign
 * of toPayAmt decides whether stored amounts are negated.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.components.DeviseContent;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

public class PopupPayDefaultActivity extends PopupAbstractPayActivity {

    private EditText inputExtra;
    private TextView txtMessage;
    protected PriceEditText inputPrice;
    private final ReglementProcess reglementProcess = new ReglementProcess();
    /**
     * Currency the input is expressed in. It starts as the terminal currency and is replaced when
     * a currency is picked in the DeviseContent selector.
     */
    private LMBDevise currentDevise;

    public static void open(final Activity activity, final ReglementMode reglementMode, BigDecimal montantToPay) {
        PopupAbstractPayActivity.open(activity, reglementMode, montantToPay, PopupPayDefaultActivity.class);
    }


    public PopupPayDefaultActivity() {
        this.currentDevise = DeviseHolder.getInstance().getCurrentTerminalDevise();
    }

    @Override
    protected void initContent() {
        // Tablet mode and phone mode use different layouts, so both must define the view ids read
        // below.
        initContent(CommonsCore.isTabMode() ? R.layout.popup_pay_content : R.layout.p_popup_pay_content);
        inputPrice = (PriceEditText)findViewById(R.id.popup_pay_cb_input);
        inputExtra = findViewById(R.id.input_extra);
        txtMessage = findViewById(R.id.popup_pay_cb_message);

        // viewContenu is captured here so the amount view can be put back after the currency list
        // has replaced it.
        initDevise(viewContenu);
    }


    @Override
    protected void fillContent() throws PayException {
        super.fillContent();
        // The field shows the remaining amount without its sign; getMontantFinal and
        // createReglement restore the sign from toPayAmt.
        updateInputPrice(inputPrice, DeviseHolder.convertAmtForShowing(toPayAmt.abs()));

        // Only the perso_entrant and perso_sortant types show the reference field; its text is
        // later stored as the ref_interne extra of the payment.
        if(reglementMode.getReglementTypes() == ReglementsTypes.perso_entrant
                || reglementMode.getReglementTypes() == ReglementsTypes.perso_sortant){
            inputExtra.setVisibility(View.VISIBLE);
            setMessage(CommonsCore.getResourceString(this, R.string.rentrer_reference));
        }
    }

    /**
     * Posted to the UI thread so it can be called from background or network callbacks.
     */
    protected void setMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtMessage.setText(message);
            }
        });
    }

    protected void setMessage(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtMessage.setText(resId);
            }
        });
    }


    @Override
    protected void initListeners() {
        super.initListeners();

        // Any editor action clears focus and hides the keyboard. Enter reformats the field as a
        // positive price with its currency, and only a physical Enter key also validates.
        // Returning false leaves default handling in place.
        this.inputPrice.setOnEditorActionListener((v, actionId, event) -> {
            inputPrice.clearFocus();
            KeyboardUtils.hideKeyboard(getActivity(), inputPrice);

            if(KeyboardUtils.pressedEnter(actionId, event)){
                inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(inputPrice.getPrice(currentDevise).abs()));
                if(KeyboardUtils.pressedEnterPhysical(event)){
                    validate();
                }
            }
            return false;
        });

    }

    @Override
    public void validate() {
        super.validate();

        Log_User.logClick(Log_User.Element.PAIEMENT_CLICK_VALIDATE, getClass().getSimpleName(), inputPrice.getPrice(currentDevise));

        // A zero amount is refused: validation is re-enabled and an error popup is shown instead
        // of starting the process.
        if(inputPrice.getPrice(currentDevise).compareTo(BigDecimal.ZERO) != 0) {
            reglementProcess.process();
        } else {
            unlockValidate();
            KeyboardUtils.hideKeyboard(this, inputPrice);
            MessagePopupNice.show(this, CommonsCore.getResourceString(this, R.string.erreur_montant));
        }
    }


    /**
     * Builds the currency selector. The conversion label is visible only when the chosen
     * currency's key differs from DeviseHolder's current id. Opening the menu swaps the content
     * for a list and locks validation. Picking a currency converts the typed amount, restores the
     * amount view and unlocks validation.
     */
    private void initDevise(final View viewMontant) {
        final ViewGroup group = (ViewGroup) findViewById(R.id.layout_devise);
        final TypefaceTextView viewConversion = (TypefaceTextView) findViewById(R.id.txt_devise_conversion_montant_recu);
        viewConversion.setVisibility(currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);

        new DeviseContent(getActivity(), group, reglementMode, currentDevise, new DeviseContent.DeviseViewHolder() {
            @Override
            public int getSelectDeviseChevron() {
                return R.id.chevron_select_devise;
            }

            @Override
            public int getMontantDevise() {
                return R.id.txt_devise_montant_recu;
            }
        }, new DeviseContent.OnDeviseSelectedListener() {
            @Override
            public void onOpenDeviseMenu() {
                setSubTitle(getString(R.string.choix_devise));
                lockValidate();
                initContent(R.layout.basic_list_view);
            }

            @Override
            public void onDeviseSelected(LMBDevise pDevise) {
                // Must run before currentDevise changes, because getPrice reads the field in the
                // old currency; the typed value is converted from the old currency to the newly
                // picked one.
                BigDecimal montantConverti = LMBDevise.Convertir(inputPrice.getPrice(currentDevise), currentDevise, pDevise);

                currentDevise = pDevise;
                inputPrice.setDevise(currentDevise);

                // Restores the amount view that the currency list replaced in the container.
                viewContenu = viewMontant;
                viewContainer.removeAllViews();
                viewContainer.addView(viewMontant);

                unlockValidate();
                setSubTitle("");

                viewConversion.setVisibility(currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);
                // The label shows the new amount converted back into the terminal currency, so the
                // cashier sees its equivalent.
                viewConversion.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(montantConverti, currentDevise,
                        DeviseHolder.getInstance().getCurrentTerminalDevise()), true)));

                updateInputPrice(inputPrice, montantConverti, currentDevise);
            }
        });
    }

    /**
     * Converts the absolute input from currentDevise into DeviseHolder's current currency, then
     * negates it for a negative toPayAmt. Example with one currency: toPayAmt -20 and input 20
     * give -20.
     */
    private BigDecimal getMontantFinal(){
        BigDecimal montant = (this.currentDevise.convertir(inputPrice.getPrice(currentDevise).abs(),DeviseHolder.getInstance().getCurrentDevise()));
        if(toPayAmt.compareTo(BigDecimal.ZERO) < 0){
            montant = montant.negate();
        }
        return montant;
    }

    /**
     * montant is already in the ledger currency, while montantChoisi is the typed amount in the
     * chosen currency with the same sign rule. A Reglement from the mode's manager is reused when
     * one is returned, and amountDevise is set in both cases.
     */
    protected Reglement createReglement(BigDecimal montant) {
        BigDecimal montantChoisi = inputPrice.getPrice(currentDevise).abs();
        if(toPayAmt.compareTo(BigDecimal.ZERO) < 0){
            montantChoisi = montantChoisi.negate();
        }
        Reglement reglement = reglementMode.getReglementManager().getReglement(reglementMode, montant);
        if(reglement == null) {
            reglement = new Reglement(reglementMode, montant, montantChoisi, currentDevise);
        }
        reglement.setAmountDevise(montantChoisi);
        return reglement;
    }

    @Override
    protected void close() {
        KeyboardUtils.hideKeyboard(this, inputPrice);
        super.close();
    }

    public class ReglementProcess implements CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener {

        public void process() {
            // Passes the typed price as read, without the sign adjustment applied in
            // getMontantFinal.
            CheckBeforeAdding.checkAddReglement(PopupPayDefaultActivity.this, document, reglementMode, inputPrice.getPrice(currentDevise), this);
        }

        @Override
        public void onFinishWithNothingToAdd() {
            close();
        }

        @Override
        public void onFinishWithReglementToAdd() {
            KeyboardUtils.hideKeyboard(getActivity(), inputPrice);
            // The final amount is computed on the UI thread before the background work starts.
            executeReglement(getMontantFinal());
        }

        @Override
        public void onNotFinished() {
            unlockValidate();
        }

        @Override
        public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
            PopupPayDefaultActivity.this.reglementIdentity = reglementIdentity;
        }

        private void executeReglement(final BigDecimal montant) {
            // The progress HUD is dismissed either in finishWithReglement or on the error path
            // below.
            final LMBSVProgressHUD loading = new LMBSVProgressHUD(getActivity()).showInView(500);

            Utils.ThreadUtils.createAndStart(PopupPayDeviceActivity.class, "executeReglement", new Runnable() {
                @Override
                public void run() {
                    final Reglement reglement = createReglement(montant);
                    switch (reglementMode.getReglementTypes()) {
                        case porte_monnaie_charge:
                            // porte_monnaie_charge first books a transaction on the current
                            // client's account, keyed by the payment's uuid; the payment is
                            // finished only when that transaction succeeds.
                            ReglementCompteClient.transaction(document, reglement.getLmUuid(), DocHolder.getInstance().getCurrentClient(), reglementMode.isEntrant(), montant, new ReglementCompteClient.TransactionListener() {
                                @Override
                                public void onSuccess() {
                                    finishWithReglement(reglement);
                                }

                                @Override
                                public void onError(ReglementCompteClient.Error error) {
                                    // With no account yet, the account is created with the same
                                    // amount and this same listener, so a later onSuccess finishes
                                    // the payment. Any other error dismisses the HUD, re-enables
                                    // validation and shows the error text.
                                    if(error.getType() == ReglementCompteClient.Error.Type.NO_ACCOUNT) {
                                        ReglementCompteClient.creation(document, reglement.getLmUuid(), DocHolder.getInstance().getCurrentClient(), montant, this);
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loading.dismiss();
                                                unlockValidate();
                                                MessagePopupNice.show(getActivity(), error.getLibelle(getActivity()));
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        default:
                            finishWithReglement(reglement);
                            break;
                    }
                }

                // Returns to the UI thread because it touches views: it dismisses the HUD, copies
                // the reference field into the payment, and hands the payment to
                // finishWithPaymentAdded.
                private void finishWithReglement(final Reglement reglement) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            reglement.setExtra("ref_interne", inputExtra.getText().toString());
                            finishWithPaymentAdded(reglement);
                        }
                    });
                }
            });
        }
    }
}
