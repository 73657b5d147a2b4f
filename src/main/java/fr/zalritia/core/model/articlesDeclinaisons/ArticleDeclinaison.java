/*
 * Models one variant axis of an article: a characteristic paired with an ordered list of distinct
 * string values. toJsonObject and fromJsonObject convert it to and from JSON, and the Parcel
 * constructor and writeToParcel pass it between Android components. When reading JSON, the
 * characteristic is looked up in the database by id. If the id is missing or unknown, a new
 * unsaved characteristic is built from the label instead.
 */
package fr.zalritia.core.model.articlesDeclinaisons;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDeclinaison implements Parcelable {

	/**
	 * These keys are shared by toJsonObject and fromJsonObject, so changing one changes both the
	 * written and the parsed format.
	 */
	public static final String VALEUR = "valeurs";
	public static final String ID_CARAC = "id_carac";
	public static final String LIB = "libelle";

	/**
	 * Values keep insertion order. addValue keeps them distinct, but a list passed to the
	 * two-argument constructor is stored as given, so the caller's list is shared and may already
	 * hold duplicates.
	 */
	private List<String> values;
	private LMBCaracteristique carac;

	/**
	 * Private and used by fromJsonObject, which sets carac afterwards. Until then carac is null.
	 */
	private ArticleDeclinaison() {
		values = new ArrayList<>();
	}

	public ArticleDeclinaison(LMBCaracteristique carac) {
		this(carac, new ArrayList<String>());
	}

	public ArticleDeclinaison(LMBCaracteristique carac, List<String> values) {
		this.carac = carac;
		this.values = values;
	}

	public boolean isEmpty(){
		return values.isEmpty();
	}

	public void setCarac(LMBCaracteristique carac) {
		this.carac = carac;
	}

	public List<String> getValues() {
		return values;
	}

	/**
	 * Each value is quoted by sqlEscapeString, which wraps it in single quotes and doubles inner
	 * quotes: O'Neil becomes 'O''Neil'. DeclinaisonUtils joins these into an SQL IN list.
	 */
	public List<String> getEscaptedValues(){
		List<String> escaptedValues = new ArrayList<>();
		for (String value : values) {
			escaptedValues.add(DatabaseUtils.sqlEscapeString(value));
		}
		return escaptedValues;
	}

	/**
	 * The duplicate test uses equals with a linear scan of the list, so "Red" and "red" count as
	 * two values.
	 */
	public void addValue(String value){
		if(!this.values.contains(value)){
			this.values.add(value);
		}
	}

	/**
	 * Each accepted value is appended before the next check, so duplicates inside avalues are also
	 * dropped.
	 */
	public void addValues(List<String> avalues){
		for (String value : avalues) {
			if(!this.values.contains(value)){
				addValue(value);
			}
		}
	}

	/**
	 * List.remove(Object) removes the first equal entry and does nothing if the value is absent.
	 */
	public void removeValue(String value){
		values.remove(value);
	}

	public LMBCaracteristique getCarac() {
		return carac;
	}

	/**
	 * Returns -1 as a sentinel, with a warning, when no characteristic is set.
	 */
	public long getIdCarac(){
		if(carac == null) {
			Log_Dev.article.w(ArticleDeclinaison.class, "getIdCarac", "La carac est NULLE");
			return -1L;
		}
		return carac.getKeyValue();
	}

	public int getSize(){
		return values.size();
	}

	public String getLib(){
		if(carac == null){
			Log_Dev.article.w(ArticleDeclinaison.class, "getIdCarac", "La carac est NULLE");
			return "";
		}
		return carac.getLib();
	}

	/**
	 * A position out of range yields an empty string rather than an exception.
	 */
	public String getValue(int position){
		try{
			return values.get(position);
		}catch (IndexOutOfBoundsException ignored){}
		return "";
	}

	/**
	 * Produces {"id_carac": id, "libelle": label, "valeurs": [values...]}. If a put throws
	 * JSONException, the object is returned with only the keys written before the failure.
	 */
	public JSONObjectParcelable toJsonObject(){
		JSONObjectParcelable jsonDec = new JSONObjectParcelable();
		JSONArrayParcelable jsonValues = new JSONArrayParcelable();
		for (String value : values) {
			jsonValues.put(value);
		}

		try{
			jsonDec.put(ID_CARAC, carac.getKeyValue());
			jsonDec.put(LIB, carac.getLib());
			jsonDec.put(VALEUR, jsonValues);
		}catch (JSONException e){
			e.printStackTrace();
		}
		return jsonDec;
	}

	/**
	 * Uses two separate try blocks, so a missing or non-integer id does not stop the label
	 * fallback or the value loading. An id is looked up only when it is greater than 0. Values
	 * pass through addValue, so the array ["S","S","M"] gives [S, M]. If "libelle" is needed but
	 * absent, the exception also skips the values.
	 */
	public static ArticleDeclinaison fromJsonObject(JSONObject json){
		ArticleDeclinaison declin = new ArticleDeclinaison();

		try{
			long idCarac = (long) json.getInt(ID_CARAC);
			if(idCarac > 0){
				LMBCaracteristique chara = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, idCarac));
				if(chara != null){
					declin.setCarac(chara);
				}
			}

		}catch (JSONException e){
			e.printStackTrace();
		}

		try{
			if(declin.getCarac() == null){
				String lib = json.getString(LIB);
				LMBCaracteristique chara = new LMBCaracteristique();
				chara.setLib(lib);
				declin.setCarac(chara);
			}
			JSONArray values = json.getJSONArray(VALEUR);
			for (int i = 0; i < values.length(); i++) {
				declin.addValue(values.getString(i));
			}

		}catch (JSONException e){
			e.printStackTrace();
		}

		return declin;
	}

	/**
	 * Reads carac before values, which must match the write order in writeToParcel.
	 */
	protected ArticleDeclinaison(Parcel in) {
		carac = in.readParcelable(LMBCaracteristique.class.getClassLoader());
		values = in.readArrayList(String.class.getClassLoader());
	}

	public static final Creator<ArticleDeclinaison> CREATOR = new Creator<ArticleDeclinaison>() {
		@Override
		public ArticleDeclinaison createFromParcel(Parcel in) {
			return new ArticleDeclinaison(in);
		}

		@Override
		public ArticleDeclinaison[] newArray(int size) {
			return new ArticleDeclinaison[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is carac then values, mirrored by the Parcel constructor.
		dest.writeParcelable(carac, flags);
		dest.writeList(values);
	}
}
