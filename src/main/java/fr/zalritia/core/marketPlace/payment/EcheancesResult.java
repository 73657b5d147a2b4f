/*
 * Wraps an instalment provider's response. The raw payload is kept in backupResult, and it is also
 * kept in result when it is a JSONObject. success is true only when the caller says so and the
 * payload is not null. Helpers read the error message, turn result into a map of extras, and build
 * a not-eligible message from the reasons and constraints objects.
 */
package fr.zalritia.core.marketPlace.payment;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EcheancesResult {

	public boolean success;
	protected int code;
	public JSONObject result;
	/**
	 * May also be a JSONArray or a String, and in that case result stays null.
	 */
	public Object backupResult;
	/** Réponse d'éligibilité : le paiement en plusieurs fois est possible, et ses échéances. */
	public boolean eligible;
	public List<Echeance> echeances = new ArrayList<>();

	public EcheancesResult(Log_Dev log_dev, int code, Object backupResult, boolean success) {
		log_dev.i(this.getClass(), "<init>", (backupResult != null)?backupResult.toString() : "Json null");
		this.code = code;
		if(backupResult instanceof JSONObject) {
			result = (JSONObject) backupResult;
		}
		this.backupResult = backupResult;
		// A call with success true but a null payload still ends up unsuccessful.
		this.success = (success && backupResult != null);
		if(!success){
			if(backupResult != null){
				Log_Dev.request.w(this.getClass(), "<init>", "Error : "+ backupResult.toString());
			}
			else{
				Log_Dev.request.w(this.getClass(), "<init>", "Error : Result null - BackupResult : "+backupResult);
			}
		}
	}

	public Map<String, Object> getExtras(){
		return JsonUtils.jsonToMap(result);
	}

	public String getMessageError() {
		return Utils.JSONUtils.getString(result, "message");
	}

	public String getTranslatedError(Context context) {
		// The base class has no translation and returns null.
		return null;
	}

	public String getMessageNotEligible(Context context) {
		// The amount-specific text is used only when reasons names purchase_amount; any other case
		// gets the generic message.
		if (result != null && result.has("reasons") && Utils.JSONUtils.getJSONObject(result, "reasons").has("purchase_amount")) {
			String nonElig = context.getString(R.string.alma_non_eligible_invalid_amount);
			if (result.has("constraints")) {
				JSONObject constraintsJSON = Utils.JSONUtils.getJSONObject(result, "constraints");
				if (constraintsJSON.has("purchase_amount")) {
					JSONObject purchaseAmountJSON = Utils.JSONUtils.getJSONObject(constraintsJSON, "purchase_amount");
					int min = GetterUtil.getInt(Utils.JSONUtils.get(purchaseAmountJSON, "minimum"));
					// A bound that is not positive adds no line.
					if (min > 0) {
						// The bound is moved two decimal places, so a minimum of 5000 displays as
						// 50.00.
						BigDecimal min_amount = new BigDecimal(min).movePointLeft(2);
						nonElig = nonElig + "\n" + context.getString(R.string.alma_non_eligible_invalid_amount_min, LMBPriceDisplay.getDisplayablePrice(min_amount, true));
					}
					int max = GetterUtil.getInt(Utils.JSONUtils.get(purchaseAmountJSON, "maximum"));
					if (max > 0) {
						BigDecimal max_amount = new BigDecimal(max).movePointLeft(2);
						nonElig = nonElig + "\n" + context.getString(R.string.alma_non_eligible_invalid_amount_max, LMBPriceDisplay.getDisplayablePrice(max_amount, true));
					}
				}
			}
			return nonElig;
		} else {
			return context.getString(R.string.alma_non_eligible);
		}
	}

	public static Date date(long l) {
		// The argument is taken as seconds, so 1 becomes 1000 ms after the epoch.
		return new Date(l * 1000L);
	}

	public interface EcheancesListener<T extends EcheancesResult> {
		void onResult(T result);
	}

	public interface IPaymentResult {

		String getTransactionID();
		Date getDate();
		void setMontant(BigDecimal montant);
		void setDate(Date date);
		BigDecimal getMontant();
	}
}
