/*
 * Base for history entries, each stored as a date, an action reference name and an optional JSON
 * params value. The protected constructor stamps the current time and the action. Readers map the
 * stored name back to a RefEventAction, whose classHisto picks the subclass used to build the
 * details text. Object accessors default to null or empty strings, and subclasses bound to a model
 * type override them.
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.os.Parcelable;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBHistoEventAction.RefEventAction;
import fr.zalritia.core.utils.GetterUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMBHistoAbstract<T extends LMBMetaModel> extends LMBMetaModel implements Parcelable {
	public static String PRIMARY = "id_histo";
	public static String PARAMS = "params";
	public static String DATE = "date";
	public static String REF_HISTO_EVENT_ACTION = "ref_histo_event_action";

	public static final String KEY_TYPE = "type";
	public static final String KEY_SUPERVISEUR = "superviseur";
	public static final String KEY_REGLEMENT = "reglement";
	public static final String KEY_PERMISSIONS = "permissions";
	public static final String KEY_TVA = "tva";
	public static final String KEY_REMISE_GLOBALE = "remise_globale";
	public static final String KEY_REMISE_LINE = "remise_line";

	public Date getDate(){
		try {
			// A stored date that cannot be parsed yields the current time instead of throwing, so
			// such an entry shows as happening now.
			return LMBDateFormatters.getFormatterForRequest().parse(getDataAsString(DATE));
		} catch (ParseException e) {
			return Calendar.getInstance().getTime();
		}
	}

	public LMBHistoAbstract() {
	}

	protected LMBHistoAbstract(HistoriqueAction action) {
		setData(DATE, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
		setData(REF_HISTO_EVENT_ACTION, action.refEventAction.name());
		// PARAMS stays unset when the action has no JSON params.
		if (action.jsonParams != null){
			setData(PARAMS, action.jsonParams);
		}
	}

	@Override
	public String[] getDBModel() {
		return new String[]{PRIMARY, DATE, REF_HISTO_EVENT_ACTION, PARAMS};
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	public RefEventAction getRefEventAction() {
		// valueOf throws IllegalArgumentException when the stored name matches no constant;
		// getClassByMap catches that case and returns null.
		return RefEventAction.valueOf(getDataAsString(REF_HISTO_EVENT_ACTION));
	}

	public LMBHistoEventAction getHistoEventAction() {
		return LMBHistoEventAction.getByRef(getDataAsString(REF_HISTO_EVENT_ACTION));
	}

	protected abstract String getInfosFromParams(Context context);

	public String getDescription(Context context) {
		LMBHistoEventAction action = getHistoEventAction();
		if(action != null){
			return action.getLibelle();
		} else {
			// An unknown action is logged and described by an empty string.
			Log_Dev.historique.w(getClass(), "getDescription", "ref action pas trouvé " + getDataAsString(REF_HISTO_EVENT_ACTION));
			return "";
		}
	}

	public String getInfos(Context context) {
		try {
			Class<?> classHisto = getRefEventAction().classHisto;
			// When this entry is not an instance of the class registered for its action, the cast
			// fails and the infos are an empty string.
			return ((LMBHistoAbstract) classHisto.cast(this)).getInfosFromParams(context);
		} catch (ClassCastException e){
			return "";
		}
	}

	public static Class getClassByMap(HashMap<String, Object> data) {
		try {
			RefEventAction refEventAction = RefEventAction.valueOf(GetterUtil.getString(data, REF_HISTO_EVENT_ACTION));
			return refEventAction.classHisto;
		} catch (IllegalArgumentException e){
			/*No enum const*/
			return null;
		}
	}

	public JSONObject getHistoParams() {
		return GetterUtil.getJson(getData(PARAMS));
	}

	public enum TypeObjet {
		tic,
		cdc
	}

	public Class<T> getClassObjet() {
		return null;
	}

	public T getObjet(){
		return null;
	}

	public String getModelKeyName(){
		return "";
	}

	public String getModelContentKeyName(){
		return "";
	}

	/**
	 * Final, so every subclass names its object by passing getObjet() to the overridable overload;
	 * with the defaults here that gives an empty string.
	 */
	public final String getNomObjet(){
		return getNomObjet(getObjet());
	}

	public String getNomObjet(LMBMetaModel obj){
		return "";
	}

	public JSONObject toJSONObject(LMBHistoEventAction action){
		JSONObject retour = new JSONObjectParcelable();
		try {
			retour.put(PRIMARY, getDataAsString(PRIMARY));
			retour.put(DATE, getDataAsString(DATE));
			// The action reference is written only when an action is given; a JSON failure leaves
			// the object with whatever keys were already put.
			if(action != null){
				retour.put(LMBHistoEventAction.REF_HISTO_EVENT_ACTION, action.getRefEventAction());
			}
			retour.put(PARAMS, getDataAsString(PARAMS));
		} catch (JSONException e) {

		}
		return retour;
	}
}
