/*
 * Pays from, or credits to, the customer's wallet account. After the base content is filled, input
 * is locked and dimmed, a PORTE_MONNAIE_GET action is recorded on the document, and the account
 * balance is requested. The balance, less wallet payments already on the document, sets inputMax
 * within the configured minimum and maximum balance. getMontantMaxFromReglementMode combines
 * inputMax with the mode limits, and the custom text watcher checks typed amounts against that
 * result.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;

import java.math.BigDecimal;
import java.util.List;

public class PopupPayPorteMonnaieActivity extends PopupPayDefaultActivity{

    public static void open(final Activity activity, ReglementMode reglementMode, BigDecimal montantToPay) {
        PopupAbstractPayActivity.open(activity, reglementMode, montantToPay, PopupPayPorteMonnaieActivity.class);
    }

    /**
     * Stays zero until the balance answer arrives.
     */
    private BigDecimal inputMax = BigDecimal.ZERO;
    private boolean totalSoldeUtilise = false;

    private BigDecimal soldeClient;
    private BigDecimal soldeMinimum;
    private BigDecimal soldeMaximum;

    @Override
    protected void initContent() {
        super.initContent();
        // The balance limits are read here so they are set before fillContent uses them.
        this.soldeMinimum = RoverCashVariableInstance.PORTE_MONNAIE_SOLDE_MINIMUM.get();
        this.soldeMaximum = RoverCashVariableInstance.PORTE_MONNAIE_SOLDE_MAXIMUM.get();
    }


    @Override
    protected InputPriceTextWatcher getInputPriceTextWatcher(PriceEditText priceEditText) {
        return new PorteMonnaieInputPriceTextWatcher(priceEditText);
    }

    @Override
    protected void fillContent() throws PayException {
        super.fillContent();
        // Validation and the amount layout stay disabled until the balance is known.
        lockValidate();
        loading(true);

        final View layoutInputPrice = findViewById(R.id.layoutInputPrice);
        layoutInputPrice.setAlpha(0.5f);
        layoutInputPrice.setEnabled(false);
        layoutInputPrice.setClickable(false);

        setMessage(R.string.recup_solde_en_cours);

        final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.PORTE_MONNAIE_GET);
        actionLMB.addParam("url", ApiUtil.APIs.CONTACT + "/" + document.getClient().getLmUuid() + "/comptes_clients/");
        document.addActionLMB(actionLMB);

        ReglementCompteClient.compte(document.getClientUuidLm(), new ReglementCompteClient.SoldeListener() {
            @Override
            public void onResult(BigDecimal solde) {
                // Wallet payments already on the document reduce the balance. Example: balance 50
                // and an existing wallet payment of 15 give 35.
                BigDecimal reglements = BigDecimal.ZERO;
                for(Reglement reglement : (List<Reglement>) document.getReglementList()){
                    if(reglement instanceof ReglementCompteClient){
                        reglements = reglements.subtract(reglement.getAmount());
                    }
                }
                solde = solde.add(reglements);
                totalSoldeUtilise = solde.compareTo(BigDecimal.ZERO) == 0;

                unlockValidate();
                loading(false);
                layoutInputPrice.setAlpha(1f);
                layoutInputPrice.setEnabled(true);
                layoutInputPrice.setClickable(true);

                soldeClient = solde;
                String result = CommonsCore.getResourceString(getActivity(), R.string.solde_client_x,  LMBPriceDisplay.getDisplayablePrice(soldeClient, true));
                // A negative toPayAmt credits the wallet, so the room left is the maximum balance
                // minus the current one. Example: maximum 100, balance 35, toPayAmt -80 gives room
                // 65, so inputMax is 65 and the maximum is added to the message.
                if(toPayAmt.compareTo(BigDecimal.ZERO) < 0){ //Credit = client déja remboursable +
                    BigDecimal newSolde = soldeMaximum.subtract(soldeClient);
                    if(toPayAmt.abs().compareTo(newSolde) <= 0) {
                        inputMax = toPayAmt.abs();
                    } else {
                        inputMax = newSolde;
                        result += "\n" + getString(R.string.solde_max_, LMBPriceDisplay.getDisplayablePrice(soldeMaximum, true));
                    }
                } else { //Credit = client a des sous
                    // A positive toPayAmt spends from the wallet, down to the minimum balance.
                    // Example: minimum -10 and balance 35 give 45; a toPayAmt of 30 fits, so
                    // inputMax is 30.
                    BigDecimal newSolde = soldeMinimum.abs().add(soldeClient).abs();
                    if(toPayAmt.abs().compareTo(newSolde) <= 0) {
                        inputMax = toPayAmt.abs();
                    } else {
                        inputMax = newSolde;
                        result += "\n" + getString(R.string.solde_min_, LMBPriceDisplay.getDisplayablePrice(soldeMinimum, true));
                    }
                }

                updateInputPrice(inputPrice, inputMax);
                setMessage(result);
            }

            @Override
            public void onError(ReglementCompteClient.Error error) {
                // A degraded error marks the recorded PORTE_MONNAIE_GET action as degraded on the
                // document.
                if(error.isDegrade()){
                    document.setActionDegrade(actionLMB);
                }
                loading(false);
                // A missing account counts as a zero balance, which also unlocks the input. Other
                // errors only show a message, so validation and the layout stay disabled.
                if(error.getType() == ReglementCompteClient.Error.Type.NO_ACCOUNT){
                    onResult(BigDecimal.ZERO);
                } else {
                    setMessage(error.getLibelle(getActivity()));
                }
            }
        });

    }

    @Override
    protected BigDecimal getMontantMaxFromReglementMode(){
        // Outgoing modes are capped by the configured maximum credit transaction and other modes
        // by the mode's own maximum. In each case the result is also held to inputMax and to the
        // parent's limit.
        BigDecimal max = inputMax;

        if(reglementMode.isSortant()){
            max = RoverCashVariable.BigDecimalUtils.min(RoverCashVariableInstance.PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_CREDIT.get(), inputMax);
        } else {
            max = RoverCashVariable.BigDecimalUtils.min(reglementMode.getReglementModeMontantMax(), inputMax);
        }

        return RoverCashVariable.BigDecimalUtils.min(super.getMontantMaxFromReglementMode(), max);
    }

    @Override
    protected boolean isMontantMaxZeroChecked() {
        return true;
    }

    protected class PorteMonnaieInputPriceTextWatcher extends InputPriceTextWatcher{

        protected PorteMonnaieInputPriceTextWatcher(PriceEditText priceEditText) {
            super(priceEditText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The first change is skipped through the inited flag. After that, a null limit means
            // no check, and updateInputPrice is called again only when the absolute amount exceeds
            // the limit.
            if (!inited) {
                inited = true;
                return;
            }
            BigDecimal montant = this.inputPrice.getPrice();
            BigDecimal maxVar = getMontantMaxFromReglementMode();
            if (maxVar != null) {
                if (montant.abs().compareTo(maxVar) > 0) {
                    updateInputPrice(inputPrice, inputPrice.getPrice());
                }
            }
        }
    }
}
