/*
 * Reads instalment payment settings from a payment mode's params JSON and picks an
 * operator-specific subclass. getConfig resolves the operator through getOperateur, falling back
 * to divers, and builds an AlmaConfig, a PledgConfig or a plain base config. Instances cache the
 * allowed instalment counts and the loop delay on first read. In the base class, refunds always
 * report an error, check always succeeds and checkBackOffice returns true. getPossibleRefunds
 * gathers, for a return sale, the positive-amount instalment payments of its source sales made
 * through a given operator.
 */
package fr.zalritia.core.marketPlace.payment;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.payment.alma.AlmaConfig;
import fr.zalritia.core.marketPlace.payment.pledg.PledgConfig;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EcheancesConfig{

	public interface RefundListener{
		void onSuccess();
		void onError(String errorMessage);
	}

	private static final String CONFIG = "config";
	private static final String NB_ECHEANCES = "nb_echeances";
	private static final String LOOP_DELAY = "loop_delay";

	private JSONObject params;
	protected ReglementParamsManager.EcheancesParamsManager.Operateur operateur;
	protected JSONObject configs;
	protected List<Integer> echeances;
	/**
	 * -1 means the delay has not been read yet.
	 */
	private int loopDelay = -1;

	public EcheancesConfig(ReglementMode reglementMode, ReglementParamsManager.EcheancesParamsManager.Operateur operateur){
		this.operateur = operateur;
		params = GetterUtil.getJson(reglementMode.getDataAsString("params"));
		if(params.has(CONFIG)){
			// configs stays null when params has no config key.
			configs = Utils.JSONUtils.getJSONObject(params, CONFIG);
		}
	}

	public List<Integer> getNbEcheances(){
		// The list is built once and cached, even when it ends up empty.
		if(echeances == null){
			echeances = new ArrayList<>();
			Object buffer = Utils.JSONUtils.get(params, NB_ECHEANCES);
			if(buffer == null){
				if (DebugHolder.isDebug()){
					// Without the key, debug builds get this fixed list and other builds an empty
					// one.
					echeances = Arrays.asList(2,3,5,10,15,20);
				}
			}
			else{
				try{
					if(buffer instanceof String) {
						// The counts may be stored as a JSON array or as a string holding one,
						// e.g. "[3,4]" gives [3, 4].
						buffer = new JSONArray(buffer.toString());
					}
					if(buffer instanceof JSONArray){
						JSONArray array = (JSONArray) buffer;
						for (int i = 0; i < array.length(); i++) {
							int int_nb_echeances = GetterUtil.getInt(Utils.JSONUtils.get(array, i));
							// Zero and negative entries are dropped: [0,3,-1] yields [3].
							if(int_nb_echeances > 0){
								echeances.add(int_nb_echeances);
							}
						}
					}
				}
				catch (Exception e){
					// On a parse error, only the counts added before the error are kept.
					Log_Dev.reglement.e(AlmaConfig.class, "getNbEcheances", e.getMessage(), e);
				}
			}

		}

		return echeances;
	}

	public ReglementParamsManager.EcheancesParamsManager.Operateur getOperateur() {
		return operateur;
	}

	public int getLoopDelay(){
		if(loopDelay == -1){
			 // Falls back to 20 when configs lacks loop_delay.
			 loopDelay = GetterUtil.getInt(configs, LOOP_DELAY, 20);
		}
		return loopDelay;
	}

	public void processRefund(Context context, ReglementEcheances reglementBase, RefundListener refundListener) {
		// The base class has no refund path and always reports the not-available message.
		refundListener.onError(CommonsCore.getResourceString(context, R.string.fonctionality_do_not_exist));
	}

	public EcheancesConfig.ResultCheck check(LMDocument document){
		return new EcheancesConfig.ResultCheck();
	}

	public static ReglementParamsManager.EcheancesParamsManager.Operateur getOperateur(ReglementMode reglementMode){
		ReglementParamsManager.EcheancesParamsManager reglementParamsManager = null;
		try{
			// If the mode's params manager is another kind, the cast fails and is logged, and a
			// fresh default manager is used instead.
			reglementParamsManager = (ReglementParamsManager.EcheancesParamsManager) reglementMode.getReglementParamsManager();
		}
		catch (Exception e){
			Log_Dev.reglement.w(EcheancesConfig.class, "getOperateur", e.getMessage(), e);
		}

		if(reglementParamsManager == null){
			reglementParamsManager = new ReglementParamsManager.EcheancesParamsManager();
		}
		ReglementParamsManager.EcheancesParamsManager.Operateur operateur = reglementParamsManager.getOperateur();
		if(operateur == null){
			// Falling back to divers means getConfig's switch never receives null.
			operateur = ReglementParamsManager.EcheancesParamsManager.Operateur.divers;
		}
		return operateur;
	}

	public static EcheancesConfig getConfig(ReglementMode reglementMode){
		ReglementParamsManager.EcheancesParamsManager.Operateur operateur = getOperateur(reglementMode);
		switch(operateur){
			case alma : return new AlmaConfig(reglementMode);
			case pledg : return new PledgConfig(reglementMode);
			// divers is passed explicitly, so any operator other than alma or pledg ends up as
			// divers.
			default : return new EcheancesConfig(reglementMode, ReglementParamsManager.EcheancesParamsManager.Operateur.divers);
		}
	}

	public static List<EcheancesResult.IPaymentResult> getPossibleRefunds(Log_Dev log_dev, LMDocument document, ReglementParamsManager.EcheancesParamsManager.Operateur operateur){
		List<EcheancesResult.IPaymentResult> paiements = new ArrayList<>();
		// The document must be an LMBVente, or this cast throws ClassCastException.
		LMBVente vente = (LMBVente)document;
		// Only returns carry refundable payments; for anything else the list comes back empty.
		if (vente.isRetour()) {
			for (LMBVente source : ((LMBVente)document).getVentesSources()) {
				List<ReglementEcheances> reglementsOfVente = ReglementsTypes.getReglementsOf(source, ReglementEcheances.class);
				for (ReglementEcheances reglementParLofypay : reglementsOfVente) {
					if(reglementParLofypay.getOperateur() == operateur){
						BigDecimal montant = reglementParLofypay.getAmount();
						// Amounts that are zero or negative are skipped with a warning.
						if (montant.compareTo(BigDecimal.ZERO) > 0) {
							EcheancesResult.IPaymentResult payment = operateur.createPaymentResult(JsonUtils.mapToJSON(reglementParLofypay.getExtras()));

							// A payment without a transaction ID cannot be targeted by a refund,
							// so it is only logged.
							if (payment == null || StringUtils.isBlank(payment.getTransactionID())) {
								String lmbReglementUuid = reglementParLofypay.getLmUuid();
								log_dev.w(AlmaConfig.class, "getPossibleRefunds", "Pas de payment_id pour le règlement " + lmbReglementUuid);
							} else {
								// Amount and date are taken from the stored payment, overriding
								// whatever the parsed extras held.
								payment.setMontant(montant);
								payment.setDate(reglementParLofypay.getDate());
								paiements.add(payment);
							}
						} else {
							log_dev.w(AlmaConfig.class, "getPossibleRefunds", "Le montant du règlement est 0");
						}
					}
				}
			}
		}
		return paiements;
	}
	public boolean checkBackOffice() {
		return true;
	}

	public static class ResultCheck{
		public boolean success = true;
		public int errorID = -1;

		public String getMessage(Context context){
			// A positive errorID is used as a string resource; otherwise the generic error message
			// is shown.
			return context.getString((errorID > 0)?errorID:R.string.error_occur);
		}
	}
}
