/*
 * Base model pairing a carac id and label with one string value, plus the optional
 * LMBCaracteristique it describes. Subclasses supply the table and key column through getSqlTable
 * and getModelKeyName. saveCarac builds a row with getContentValuesOfCarac, which subclasses
 * extend, and writes it with insertOrUpdate. The carac object is loaded lazily by getCarac when it
 * was not supplied at construction or by the Parcel.
 */
package fr.zalritia.core.model.caracteristique;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelCarac implements Parcelable {

    public static final String ID_CARAC = "id_carac";
    public static final String LIB = "libelle";
    public static final String VALUE = "valeur";

    public static final String TYPE = "type";
    public static final String USAGE = "usage";
    public static final String PARAMS = "params";
    public static final String DEFAUT_DECLINAISON = "defaut_declinaison";

    protected String lib;
    protected String value;
    protected long idCarac;
    /**
     * May be null after the id-based constructor, so read it through getCarac rather than
     * directly.
     */
    protected LMBCaracteristique carac;

    public ModelCarac(LMBCaracteristique carac, String value) {
        this.idCarac = carac.getKeyValue();
        this.lib = carac.getLib();
        this.carac = carac;
        this.value = value;
    }

    public ModelCarac(long idCarac, String lib, String value) {
        this.idCarac = idCarac;
        this.lib = lib;
        this.value = value;
    }

    public long getIdCarac() {
        return idCarac;
    }

    public String getLib() {
        return lib;
    }

    public LMBCaracteristique getCarac(){
        if(carac == null) {
            // Looks the carac up by id on first use and caches it. If the lookup gives null, the
            // field stays null and the next call tries again.
            carac = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, this.idCarac));
        }
        return carac;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Subclasses override this to pack several values into one column.
     */
    public String getValuesToInsert(){
        return value;
    }

    public abstract String getModelKeyName();

    public abstract  String getSqlTable();

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ID_CARAC, idCarac);
            obj.put(LIB, lib);
            obj.put(VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject toJSONForPad() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ID_CARAC, idCarac);
            obj.put(LIB, lib);
            obj.put(VALUE, value);
            // carac is loaded on demand here. If it cannot be found, the exception is caught below
            // and the object holds only id, label and value.
            obj.put(USAGE, getCarac().getUsage());
            // Reads the field directly, relying on getCarac just above having filled it.
            obj.put(DEFAUT_DECLINAISON, carac.getDefautDeclinaison());
            obj.put(PARAMS, carac.getValuesStr());
            if(carac.getTypeCarac() != null){
                obj.put(TYPE, carac.getTypeCarac().name());
            }
        } catch (Exception e ){
            e.printStackTrace();
        }
        return obj;
    }

    public void saveCarac(long idArticle){
        ContentValues val = getContentValuesOfCarac(idArticle);
        // The where clause names the carac id and the owning key column from getModelKeyName, so
        // the write targets this carac's row for this owner.
        DatabaseMaster.getInstance().insertOrUpdate(getSqlTable(), val,  ID_CARAC+" = " + idCarac + " AND " + getModelKeyName() + " = "+idArticle);
    }

    protected ContentValues getContentValuesOfCarac(long idArticle) {
        // Sized for the three base columns; subclasses put more keys after calling this.
        ContentValues values = new ContentValues(3);
        values.put(ID_CARAC, idCarac);
        values.put(getModelKeyName(), idArticle);
        values.put(VALUE, value);
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ModelCarac){
            ModelCarac carac = (ModelCarac) obj;
            // Two caracs are equal when they share the id and the exact value; label and carac
            // object are ignored.
            return (carac.getValue().equals(this.value) && carac.getIdCarac() == this.idCarac);
        } else {
            return false;
        }
    }

    @Override
    public String toString(){
        return toJsonObject().toString();
    }

    /** -----------------------
     * 				PARCELABLE
     *  ------------------------ **/
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (id, carac, label, value) must match the read order of the Parcel
        // constructor below, and subclasses append their own fields after it.
        out.writeLong(idCarac);
        out.writeParcelable(carac, flags);
        out.writeString(lib);
        out.writeString(value);
    }
    protected ModelCarac(Parcel in) {
        this.idCarac = in.readLong();
        this.carac = in.readParcelable(LMBCaracteristique.class.getClassLoader());
        this.lib = in.readString();
        this.value = in.readString();
    }
}
