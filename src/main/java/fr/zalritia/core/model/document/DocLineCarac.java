package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Value(s) chosen for a characteristic on a document line (customisation of the article), kept
 * with the line as JSON (codec_personnalisation).
 */
public class DocLineCarac extends ModelArticleCarac {

    public DocLineCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
    }

    public DocLineCarac(LMBCaracteristique carac, List<String> values) {
        super(carac, new ArrayList<>(values));
    }

    protected DocLineCarac(Parcel in) {
        super(in);
    }

    /** Kept in its line's JSON, not in a table of its own. */
    @Override
    public String getModelKeyName() {
        return null;
    }

    @Override
    public String getSqlTable() {
        return null;
    }

    /** The chosen values joined with ", "; "" when none. */
    public String getValuesStr() {
        List<String> values = getValues();
        if (values == null || values.isEmpty()) {
            return value == null ? "" : value;
        }
        List<String> notBlank = new ArrayList<>();
        for (String v : values) {
            if (StringUtils.isNotBlank(v)) {
                notBlank.add(v);
            }
        }
        return StringUtils.join(notBlank, ", ");
    }

    /** The labels of the chosen values joined with ", ". */
    public String getFormattedLibValues() {
        List<String> libs = new ArrayList<>();
        for (String v : getValues() != null ? getValues() : new ArrayList<String>()) {
            libs.add(getCarac() != null ? getCarac().getLibValue(v) : v);
        }
        return StringUtils.join(libs, ", ");
    }

    /** Adds (selected) or removes the value from the chosen ones. */
    public void setSelected(String v, boolean selected) {
        if (values == null) {
            values = new ArrayList<>();
        }
        values.remove(v);
        if (StringUtils.isBlank(value) && !values.isEmpty()) {
            value = values.get(0);
        }
        if (selected) {
            values.add(v);
        }
        value = values.isEmpty() ? "" : values.get(0);
    }

    /** Whether the chosen values suit the characteristic (a mandatory one needs a value). */
    public boolean checkValue() {
        return getCarac() == null || getCarac().check(getValuesStr(), true);
    }

    public static JSONArray toJsonArray(List<DocLineCarac> caracs) {
        JSONArray array = new JSONArray();
        if (caracs != null) {
            for (DocLineCarac carac : caracs) {
                array.put(carac.toJsonObject());
            }
        }
        return array;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            json.put(VALUE, getValuesToInsert());
        } catch (Exception ignored) {
        }
        return json;
    }

    /** The values of a line read back from their JSON (unknown characteristics are left out). */
    public static List<DocLineCarac> fromJSONArray(JSONArray array) {
        List<DocLineCarac> caracs = new ArrayList<>();
        if (array == null) {
            return caracs;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            LMBCaracteristique carac = LMBMetaModel.MetaModelCache.getByID(LMBCaracteristique.class, GetterUtil.getLong(json, ID_CARAC));
            if (carac != null) {
                caracs.add(new DocLineCarac(carac, getValuesFromString(GetterUtil.getString(json, VALUE))));
            }
        }
        return caracs;
    }

    public static List<DocLineCarac> fromStr(String json) {
        return fromJSONArray(GetterUtil.getJsonArray(json));
    }

    public static final Parcelable.Creator<DocLineCarac> CREATOR = new Parcelable.Creator<DocLineCarac>() {
        @Override
        public DocLineCarac createFromParcel(Parcel in) {
            return new DocLineCarac(in);
        }

        @Override
        public DocLineCarac[] newArray(int size) {
            return new DocLineCarac[size];
        }
    };
}
