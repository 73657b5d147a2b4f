/*
 * Sends a chosen payment mode to the matching UI flow through ReglementListener, all from inside
 * the constructor. A drawer check runs first and can stop everything by asking the user to select
 * a drawer. After that, modes with params are dispatched by their params manager type and the
 * others by their reglement type. Both paths show the mode on the customer display and stop any
 * running device operation unless the mode's type is a card.
 */
package fr.zalritia.commons.process.reglement;

import fr.zalritia.commons.R;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.printer.DrawerManager;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.tpe.CardType;

import java.util.List;

public class ReglementSelecterProcess {

    private ReglementListener listener;

    /**
     * Creating the object runs the whole selection synchronously, so the listener must be ready to
     * receive callbacks before the constructor returns.
     */
    public ReglementSelecterProcess(ReglementMode reglementMode, ReglementListener listener) {
        this.listener = listener;
        actFor(reglementMode);
    }

    private void actFor(ReglementMode reglementMode){
        if(checkBeforeAct(reglementMode)){
            return;
        }
        // Opening the drawer at selection is split between two places: checkBeforeAct opens it for
        // modes without params and selectConfig for modes with params, so it opens once either
        // way.
        if(reglementMode.hasParams()) {
            ReglementParamsManager reglementParamsManager = reglementMode.getReglementParamsManager();
            selectConfig(reglementMode, reglementParamsManager);
        }else{
            selectReglementActionFor(reglementMode);
        }
    }

    /**
     * Returns true only when the mode needs a drawer, or must open one at selection, and the
     * terminal has none; the user is then asked to select one. Otherwise the drawer is opened here
     * when the mode requires it at selection and has no params.
     */
    private boolean checkBeforeAct(ReglementMode reglementMode) {
		// b records whether the mode must open the drawer at selection; the check below treats
		// that the same as needing a drawer.
		boolean b = DrawerManager.mustOpen(reglementMode, ReglementMode.OuvertureTiroirCaisseMode.selection_mode);
        if((DrawerManager.needDrawer(reglementMode) || b) && !TerminalCaisseHolder.getInstance().hasTiroir()){
            Log_Dev.caisse.w(ReglementSelecterProcess.class, "chechBeforeAct", "Le mode de règlement " + reglementMode.getLibelle() + " nécéssite un tiroir caisse et il n'y a pas de tiroir caisse séléctionn sur le TPV");
            listener.launchSelectTiroirCaisse();
			return true;
        }else if(b && !reglementMode.hasParams()){
			DrawerManager.openDrawer("ENCAISSER", DocHolder.getInstance().getCurrentDoc());
		}
		return false;
    }

    private void selectConfig(ReglementMode reglementMode, ReglementParamsManager reglementParamsManager){
		// The display update and the stop of a non-card device operation happen before the drawer
		// opens and before the dispatch on params type.
		LMBDisplayerManager.getInstance().postPaymentShow(reglementMode);

		if(!reglementMode.getReglementType().isCard()) {
			RCPaymentDevice.Utils.stopOperationOnActivePaymentDevice();
		}

		if(DrawerManager.mustOpen(reglementMode, ReglementMode.OuvertureTiroirCaisseMode.selection_mode)){
			DrawerManager.openDrawer("ENCAISSER", DocHolder.getInstance().getCurrentDoc());
		}

        // With an empty supported list, CardType.none is launched. With supported types, these are
        // passed on only when no device is usable or the mode accepts disconnected payments only:
        // for example, two types and no usable device pass both, and one type passes that type. A
        // usable device on a mode that is not disconnected-only gets CardType.none.
        if (reglementParamsManager instanceof ReglementParamsManager.CardParamsManager) {
            ReglementParamsManager.CardParamsManager manager = (ReglementParamsManager.CardParamsManager) reglementParamsManager;

            List<CardType> cardTypes = manager.getSupportedTypes();

            if(cardTypes.isEmpty()){
			    listener.launchCardProcess(reglementMode, CardType.none);
            }else if(RCPaymentDevice.Utils.getPaymentDevicesUtilisables().isEmpty() || reglementMode.acceptDeconnecteOnly()){
                if(cardTypes.size() > 1) {
					listener.launchCardProcess(reglementMode, cardTypes);
				}else{
					listener.launchCardProcess(reglementMode, cardTypes.get(0));
				}
            }else{
				listener.launchCardProcess(reglementMode, CardType.none);
			}

        }else if(reglementParamsManager instanceof ReglementParamsManager.MobileMoneyParamsManager){
			ReglementMobileMoney.Operateur typeTransaction = ((ReglementParamsManager.MobileMoneyParamsManager) reglementParamsManager).getOperateur();
            listener.launchMobileMoneyOperation(reglementMode, typeTransaction);

        }else if(reglementParamsManager instanceof ReglementParamsManager.CarteCadeauParamsManager){
            listener.launchCarteCadeau(reglementMode);

		}else if(reglementParamsManager instanceof ReglementParamsManager.CheqCadeauParamsManager){
			listener.launchChequeTicketPayment(reglementMode);

		}else if(reglementParamsManager instanceof ReglementParamsManager.EcheancesParamsManager){
			listener.launchEcheances(reglementMode);

        }else{
            // A params manager of any type not handled above reports param_reglement_inconnu, and
            // no flow is launched.
            listener.onError(R.string.param_reglement_inconnu);
        }
    }

    /**
     * Handles modes without params by dispatching on the reglement type; incoming and outgoing
     * variants of the same kind share one launcher.
     */
    private void selectReglementActionFor(ReglementMode reglementMode){

		LMBDisplayerManager.getInstance().postPaymentShow(reglementMode);

		ReglementType reglementType = reglementMode.getReglementType();

		if(!reglementType.isCard()) {
			RCPaymentDevice.Utils.stopOperationOnActivePaymentDevice();
		}

        switch (reglementType.getReglementTypes()){
            case porte_monnaie:
            case porte_monnaie_charge:
                listener.launchCompteClient(reglementMode);
                break;
            case esp_entrant:
            case esp_sortant:
                listener.launchEspecePayment(reglementMode);
                break;
            case cb_entrant:
            case cb_sortant:
                listener.launchCardProcess(reglementMode, CardType.none);
                break;
            case chq_entrant:
            case chq_sortant:
                listener.launchChequePayment(reglementMode);
                break;
            case usage_av_client:
                listener.launchAvoirUseProcess(reglementMode);
                break;
            case cavc:
                listener.launchAvoirGenerateProcess(reglementMode);
                break;
            // Ticket, voucher and gift cheque types all share the cheque and ticket launcher, the
            // same one used for CheqCadeauParamsManager modes.
            case tr:
            case tr_entrant:
            case tv:
            case tv_entrant:
			case kdo_chq_entrant:
                listener.launchChequeTicketPayment(reglementMode);
                break;
            case fid_pts_entrant:
                listener.launchFidelitePayment(reglementMode);
                break;
            case bon_achat_entrant:
                listener.launchBonAchatPayment(reglementMode);
                break;
            case cl_entrant:
            case cashless_charge:
                listener.launchCashless(reglementMode);
                break;
            case rchq_sortant:
                listener.launchChequeRendu(reglementMode);
                break;
            // nrm_sortant uses the default flow in its variant without a popup.
            case nrm_sortant:
                listener.launchDefaultWithoutPopup(reglementMode);
                break;
			case echeances_entrant:
            case echeances_sortant:
                listener.launchEcheances(reglementMode);
                break;
            // Any type not listed above ends in the generic default launcher.
            default:
                listener.launchDefault(reglementMode);
        }

    }

    public interface ReglementListener{
        void launchEspecePayment(ReglementMode reglementMode);
        void launchCarteCadeau(ReglementMode reglementMode);
        void launchCardProcess(ReglementMode reglementMode, CardType paymentType);
        /**
         * This overload is used only when several card types are supported and no device is used;
         * every other card case goes through the single-type overload.
         */
        void launchCardProcess(ReglementMode reglementMode, List<CardType> paymentTypes);
        void launchChequePayment(ReglementMode reglementMode);
        void launchEcheances(ReglementMode reglementMode);
        void launchAvoirGenerateProcess(ReglementMode reglementMode);
        void launchAvoirUseProcess(ReglementMode reglementMode);
        void launchFidelitePayment(ReglementMode reglementMode);
        void launchBonAchatPayment(ReglementMode reglementMode);
        void launchChequeTicketPayment(ReglementMode reglementMode);
        void launchChequeRendu(ReglementMode reglementMode);
        void launchDefault(ReglementMode reglementMode);
        void launchDefaultWithoutPopup(ReglementMode reglementMode);
        void launchCompteClient(ReglementMode reglementMode);
		void launchCashless(ReglementMode reglementMode);
        void launchSelectTiroirCaisse();
        void onError(int messageId);
        void launchMobileMoneyOperation(ReglementMode reglementMode, ReglementMobileMoney.Operateur typeTransaction);
    }

    public interface AskCardTypeListener{
        void askCardType(ReglementMode reglementMode, List<CardType> paymentTypes);
    }

}
