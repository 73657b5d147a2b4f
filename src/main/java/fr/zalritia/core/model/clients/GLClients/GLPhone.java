/*
 * Holds one customer phone line, builds a list of them from the customer base's JSON array, and
 * writes each back as a JSON object with the four keys above. It also travels between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor share one field order:
 * number, international number, category ordinal, country code. The quality is not part of the
 * parcel.
 */
package fr.zalritia.core.model.clients.GLClients;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.capIntegration.CapQuality;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A phone number of a customer of the group's customer base ("socle": PersonalInfo.Phone, items
 * {Number, InternationalNumber, Category, CountryCode}), with the quality the address checker
 * gave it.
 */
public class GLPhone implements android.os.Parcelable {
    public static final String NUMBER = "Number";
    public static final String INTERNATIONAL_NUMBER = "InternationalNumber";
    public static final String CATEGORY = "Category";
    public static final String COUNTRY_CODE = "CountryCode";

    /** Kind of line: mobile or landline. */
    public enum Categorie {
        MOBILE, FIXE;

        /**
         * The text is trimmed and upper-cased before matching. "mobile" or " Mob " start with MOB,
         * and "cell" becomes CELL, so each gives MOBILE. "cellular" becomes CELLULAR, which is
         * neither CELL nor a MOB prefix, so it gives FIXE. Null, blank and any other text also
         * give FIXE.
         */
        public static Categorie from(String value) {
            if (value != null) {
                String v = value.trim().toUpperCase();
                if (v.startsWith("MOB") || v.equals("CELL") || v.equals("PORTABLE")) {
                    return MOBILE;
                }
            }
            return FIXE;
        }
    }

    public final CapQuality quality;
    public String number;
    public String internationalNumber;
    public final Categorie categorie;
    public String countryCode;

    public GLPhone(CapQuality quality, String number, String internationalNumber, Categorie categorie, String countryCode) {
        this.quality = quality;
        this.number = number;
        this.internationalNumber = internationalNumber;
        this.categorie = categorie;
        this.countryCode = countryCode;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so the two must change together. The
     * category comes back by indexing Categorie.values() with the written ordinal, so reordering
     * the constants changes which category a number maps to. The quality is not in the parcel, so
     * the copy gets a fixed CapQuality.
     */
    protected GLPhone(android.os.Parcel in) {
        this(new CapQuality("XXXXX"), in.readString(), in.readString(), Categorie.values()[in.readInt()], in.readString());
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(internationalNumber);
        dest.writeInt(categorie.ordinal());
        dest.writeString(countryCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild phones and arrays of phones from a Parcel, through the
     * protected constructor.
     */
    public static final Creator<GLPhone> CREATOR = new Creator<GLPhone>() {
        @Override
        public GLPhone createFromParcel(android.os.Parcel in) {
            return new GLPhone(in);
        }

        @Override
        public GLPhone[] newArray(int size) {
            return new GLPhone[size];
        }
    };

    /** The phones of a customer as the customer base sends them (entries without number skipped). */
    public static List<GLPhone> fromSocle(JSONArray phones) {
        // A null array gives an empty list, never null.
        List<GLPhone> list = new ArrayList<>();
        if (phones == null) {
            return list;
        }
        for (int i = 0; i < phones.length(); i++) {
            JSONObject json = phones.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (json == null) {
                continue;
            }
            String number = GetterUtil.getString(json, NUMBER);
            // isBlank treats null, "" and whitespace alike, so an entry such as {"Number":"  "}
            // produces no phone.
            if (StringUtils.isBlank(number)) {
                continue;
            }
            // A blank or missing CountryCode becomes "FR", and the category goes through
            // Categorie.from. Each parsed phone gets the same fixed CapQuality.
            list.add(new GLPhone(new CapQuality("XXXXX"), number, GetterUtil.getString(json, INTERNATIONAL_NUMBER),
                    Categorie.from(GetterUtil.getString(json, CATEGORY)), StringUtils.defaultIfBlank(GetterUtil.getString(json, COUNTRY_CODE), "FR")));
        }
        return list;
    }

    public JSONObject toSocle() {
        JSONObject json = new JSONObject();
        try {
            json.put(NUMBER, number);
            json.put(INTERNATIONAL_NUMBER, internationalNumber);
            // The enum name is written (MOBILE or FIXE). Categorie.from maps each name back to
            // itself, so a phone written here and read by fromSocle keeps its category.
            json.put(CATEGORY, categorie.name());
            json.put(COUNTRY_CODE, countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
