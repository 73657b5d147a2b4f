/*
 * Turns a model change into a row for the esb_emission_queue table. The constructor captures the
 * active profile, the maker's EDI map, its reference and a function name such as "devise.create".
 * On save, getContentValues builds the JSON message from the channel id, the function name, a
 * process-wide incrementing message id and every EDI entry, then stamps the creation date. Only
 * insertion does work; the key, callback and extra-query methods are no-ops or return empty
 * values.
 */
package fr.zalritia.core.model;

import android.content.ContentValues;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBEvent implements LMBCrud {

	private final static String ID_EDI_CANAL = "id_edi_canal";
	private final static String NOM_FONCTION = "nom_fonction";
	public static final String SQL_TABLE = "esb_emission_queue";
	public static final String DATE_CREATED = "date_creation";
	public static final String DATE_SENT = "date_envoi";
	private final static String ID_MESSAGE = "id_message";
	public static final String ID_OBJET_RC = "id_objet_rc";
	public static final String MESSAGE = "message";
	public static final String REF_TYPE_MSG = "ref_msg_type";
	public static final String PRIMARY = "id";
	/**
	 * Seeded with the clock at class load and incremented once per generated message, so ids
	 * increase within a process run but are held only in memory.
	 */
	private static long ID = System.currentTimeMillis();

	public enum Error {
		UNKNOWN(0),
		INVALID_JSON(2);
		public int code;
		Error(int code) {
			this.code = code;
		}
	}

	public enum Type {
		CREATE,
		UPDATE,
		DELETE,
		CUSTOM
	}

	/**
	 * CUSTOM maps to null so that computeNomFonction uses the model name alone.
	 */
	private final static Map<Type, String> TYPES = new HashMap<Type, String>(){{
		put(Type.CREATE, "create");
		put(Type.UPDATE, "update");
		put(Type.DELETE, "delete");
		put(Type.CUSTOM, null);
	}};


	private RoverCashProfile profile;
	private String nom_fonction;
	private Map<String, Object> params;
	private String idObjetRc;

	public static String computeNomFonction(Type type, LMBEventMaker maker){
		// For UPDATE on model "devise" this yields "devise.update"; for CUSTOM it yields just
		// "devise".
		if(TYPES.get(type) != null){
			return maker.getEvtModelName()+"."+TYPES.get(type);
		} else {
			return maker.getEvtModelName();
		}
	}

	public static String computeNomFonction(Type type, String evtModelName){
		if(TYPES.get(type) != null){
			return evtModelName+"."+TYPES.get(type);
		} else {
			return evtModelName;
		}
	}

	private static final SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();

	public LMBEvent(Type type, LMBEventMaker doc){
		// The profile and EDI map are captured now; the channel id is read from the profile only
		// when the message is generated.
		profile = ProfileHolder.getActive();
		params = doc.getMapForEDI();
		nom_fonction = computeNomFonction(type, doc);
		idObjetRc = doc.getRefLmb();
	}

	public String generateJSONMessage() throws JSONException {
		JSONObject retour = new JSONObjectParcelable();
		retour.put(ID_EDI_CANAL, profile.getIdCanal());
		retour.put(NOM_FONCTION, nom_fonction);

		// Identifiant de message incrémental
		retour.put(ID_MESSAGE, ID++);

		if(params.isEmpty()){
			return retour.toString();
		}
		Set<String> keys = params.keySet();
		// EDI entries are written after the base keys, so a parameter named id_message or
		// nom_fonction replaces the value set above.
		for(String key : keys){
			retour.put(key, params.get(key));
		}

		return retour.toString();
	}

	public String getNom_fonction() {
		return nom_fonction;
	}

	@Override
	public String getKeyName() {
		return null;
	}

	@Override
	public long getKeyValue() {
		return 0L;
	}

	@Override
	public void setKeyValue(long newValue) {

	}

	@Override
	public Type save(boolean force) {
		// Inserts a new queue row on every call, whatever the force flag, and returns null rather
		// than a Type.
		QueryExecutor.insert(this);
		return null;
	}

	@Override
	public void onSaved(long newId) {

	}

	@Override
	public void onUpdated(boolean isOk) {

	}

	@Override
	public void onDeleted() {

	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String[] getDBModel() {
		return new String[0];
	}

	@Override
	public ContentValues getContentValues() {
		Date maintenant = Calendar.getInstance().getTime();
		// The creation date uses the shared request formatter; the sending date is written as an
		// empty string.
		String dateMsg = dateFormat.format(maintenant);
		ContentValues cv = new ContentValues(5);
		try {
			// Each call generates a new message and so takes a new message id; a JSON failure
			// makes the whole method return null rather than a partial row.
			cv.put(MESSAGE, generateJSONMessage());
			cv.put(REF_TYPE_MSG, nom_fonction);
			cv.put(ID_OBJET_RC, idObjetRc);
			cv.put(DATE_CREATED, dateMsg);
			cv.put(DATE_SENT, "");
		} catch (JSONException e) {
			return null;
		}
		return cv;
	}

	@Override
	public List<LMBExtraSelect> getExtraSelects() {
		return new ArrayList<>(0);
	}

	@Override
	public List<LMBExtraInsert> getExtraInserts() {
		return new ArrayList<>(0);
	}

	@Override
	public List<LMBExtraUpdate> getExtraUpdates() {
		return new ArrayList<>(0);
	}

	@Override
	public List<LMBExtraDelete> getExtraDeletes() {
		return new ArrayList<>(0);
	}

}
