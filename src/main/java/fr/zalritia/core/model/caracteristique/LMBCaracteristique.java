/*
 * Models a characteristic definition read from the caracs table and exposes its columns and its
 * JSON settings through typed getters and setters. Column values pass through the meta-model's
 * data map with getData and setData, while each settings getter parses the "parametre" text again
 * and each settings setter goes through setParam, which stores the whole JSON string back. Static
 * helpers load active definitions by use or by reference and build new unsaved ones; check
 * validates a value against the type and settings, and the nested enums and Valeur carry the type,
 * use, visual marker and choice values.
 */
package fr.zalritia.core.model.caracteristique;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A characteristic (row of "caracs") that articles, customers, documents and lines carry: its
 * label, input type (text, number, date, choices), use, and settings kept as JSON in "parametre"
 * (choice values, lengths, bounds, default).
 */
public class LMBCaracteristique extends LMBMetaModel implements Parcelable {

    /**
     * Column names of the caracs table, also used as keys of the model's data map.
     */
    public static final String SQL_TABLE = "caracs";
    public static final String PRIMARY = "id_carac";
    public static final String REF_CARAC = "ref_carac";
    public static final String LIB = "lib";
    public static final String TYPE = "type";
    public static final String USAGE = "usage";
    public static final String PARAMETRE = "parametre";
    public static final String OBLIGATOIRE = "saisie_obligatoire";
    public static final String ACTIF = "actif";
    public static final String IMPRIME = "imprime";
    public static final String PERSONNALISABLE = "personnalisation_globale";
    public static final String DEFAUT_DECLINAISON = "defaut_declinaison";

    /**
     * Key of the array of {value, lib_value} objects inside the settings JSON.
     */
    private static final String VALEURS = "valeurs";

    public LMBCaracteristique() {
        super();
    }

    public LMBCaracteristique(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBCaracteristique(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getEvtModelName() {
        return "carac";
    }

    @Override
    public String[] getDBModel() {
        // The eleven column constants above, each one a key this model maps.
        return new String[]{PRIMARY, REF_CARAC, LIB, TYPE, USAGE, PARAMETRE, OBLIGATOIRE, ACTIF, IMPRIME, PERSONNALISABLE, DEFAUT_DECLINAISON};
    }

    /*
     *  Reads
     */

    public static List<LMBCaracteristique> getListOfCaracsActif(Usages usage) {
        // The use name is quoted with sqlEscapeString and only rows with actif = 1 are kept,
        // sorted by label; for the client use the condition reads usage = 'client' AND actif = 1.
        return UIFront.getListOf(new LMBSimpleSelect<LMBCaracteristique>(LMBCaracteristique.class,
                USAGE + " = " + DatabaseUtils.sqlEscapeString(usage.name()) + " AND " + ACTIF + " = 1", LIB + " ASC"));
    }

    /** The active characteristics the lines of a sale can be customised with. */
    public static List<LMBCaracteristique> selectOptionsPreparationCaracs() {
        return getListOfCaracsActif(Usages.option_personnalisation_vente);
    }

    public static LMBCaracteristique getCaracWithRef(String ref) {
        // The reference is quoted the same way, and a single definition is asked for that
        // condition.
        return UIFront.get(LMBCaracteristique.class, REF_CARAC + " = " + DatabaseUtils.sqlEscapeString(ref));
    }

    /** A new active text characteristic of the use, not saved yet. */
    public static LMBCaracteristique createSimpleCarac(Usages usage, String lib) {
        LMBCaracteristique carac = new LMBCaracteristique();
        carac.setLib(lib);
        carac.setUsage(usage);
        carac.setTypeCarac(Type.INPUT_SIMPLE);
        // Sets actif explicitly, so the data map holds 1 instead of relying on the default of true
        // in isActif; no reference, settings or id are set.
        carac.setData(ACTIF, 1);
        return carac;
    }

    /** A new article characteristic with a list of values, used by the variants. */
    public static LMBCaracteristique createCaracForDeclin(String lib) {
        LMBCaracteristique carac = createSimpleCarac(Usages.article, lib);
        carac.setTypeCarac(Type.CHOIX_SIMPLE);
        // A defaut_declinaison of 1 is the flag ArticleCarac.loadForArticle uses to leave these
        // values out of an article's own characteristic list.
        carac.setData(DEFAUT_DECLINAISON, 1);
        return carac;
    }

    public static boolean isValueEmpty(Object value) {
        // Null, an empty list, or text that is empty or only whitespace counts as empty: "  " is
        // empty, "0" is not.
        if (value == null) {
            return true;
        }
        if (value instanceof List) {
            return ((List<?>) value).isEmpty();
        }
        return StringUtils.isBlank(value.toString());
    }

    /*
     *  Fields
     */

    public String getLib() {
        return getDataAsString(LIB);
    }

    public void setLib(String lib) {
        setData(LIB, lib);
    }

    public String getRefCarac() {
        return getDataAsString(REF_CARAC);
    }

    public Type getTypeCarac() {
        // findType falls back to INPUT_SIMPLE, so this never returns null and a switch on it, as
        // in check, always has a type.
        return Type.findType(getDataAsString(TYPE));
    }

    public void setTypeCarac(Type type) {
        setData(TYPE, type.name());
    }

    public Usages getUsage() {
        try {
            // valueOf is case sensitive and throws on null or an unknown name; either failure
            // gives the article use.
            return Usages.valueOf(getDataAsString(USAGE));
        } catch (Exception e) {
            return Usages.article;
        }
    }

    public void setUsage(Usages usage) {
        setData(USAGE, usage.name());
    }

    public boolean isObligatoire() {
        // setObligatoire stores 1 or 0; false is passed as the default.
        return getDataAsBoolean(OBLIGATOIRE, false);
    }

    public void setObligatoire(boolean obligatoire) {
        setData(OBLIGATOIRE, obligatoire ? 1 : 0);
    }

    public boolean isActif() {
        // Unlike the other flags, the default passed here is true.
        return getDataAsBoolean(ACTIF, true);
    }

    public boolean isImprime() {
        return getDataAsBoolean(IMPRIME, false);
    }

    public boolean isPersonnalisable() {
        return getDataAsBoolean(PERSONNALISABLE, false);
    }

    public int getDefautDeclinaison() {
        // 0 is passed as the default; 1 marks a definition made for variants by
        // createCaracForDeclin.
        return getDataAsInt(DEFAUT_DECLINAISON, 0);
    }

    public boolean isChoixSimple() {
        return getTypeCarac() == Type.CHOIX_SIMPLE;
    }

    public boolean isChoixMultiple() {
        return getTypeCarac() == Type.CHOIX_MULTIPLE;
    }

    public boolean isInputSimple() {
        return getTypeCarac() == Type.INPUT_SIMPLE;
    }

    /*
     *  Settings (the "parametre" JSON)
     */

    public JSONObject getParametres() {
        // Every settings getter and setParam below start from this parse of the "parametre" value.
        return GetterUtil.getJson(getData(PARAMETRE));
    }

    /** The settings as text, as sent with the characteristic. */
    public String getValuesStr() {
        return getParametres().toString();
    }

    private void setParam(String key, Object value) {
        // Read, change one key, write the whole text back, so the other settings are kept; a null
        // value is put as JSONObject.NULL so the key stays in the JSON.
        JSONObject params = getParametres();
        try {
            params.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        setData(PARAMETRE, params.toString());
    }

    public List<Valeur> getValeurs() {
        List<Valeur> valeurs = new ArrayList<>();
        // optJSONObject gives null for an entry that is not an object, and such entries are
        // skipped.
        JSONArray array = GetterUtil.getJsonArray(getParametres(), VALEURS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                valeurs.add(new Valeur(GetterUtil.getString(json, "value"), GetterUtil.getString(json, "lib_value")));
            }
        }
        return valeurs;
    }

    public void setValues(List<Valeur> valeurs) {
        // Replaces the whole values array; an empty list stores an empty array, after which
        // hasValues returns false.
        JSONArray array = new JSONArray();
        for (Valeur valeur : valeurs) {
            JSONObject json = new JSONObject();
            try {
                json.put("value", valeur.getValue());
                json.put("lib_value", valeur.getLibValue());
            } catch (JSONException ignored) {
            }
            array.put(json);
        }
        setParam(VALEURS, array);
    }

    public boolean hasValues() {
        return !getValeurs().isEmpty();
    }

    /** The possible values (codes). */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (Valeur valeur : getValeurs()) {
            values.add(valeur.getValue());
        }
        return values;
    }

    /** The labels of the possible values. */
    public List<String> getLibValues() {
        List<String> libs = new ArrayList<>();
        for (Valeur valeur : getValeurs()) {
            libs.add(valeur.getLibValue());
        }
        return libs;
    }

    /** The label of a value; the value itself when it has none. */
    public String getLibValue(String value) {
        // Linear search by code: with values [{R, Red}], "R" gives "Red", "R" with a blank label
        // gives "R", and an unknown "Q" gives "Q".
        for (Valeur valeur : getValeurs()) {
            if (StringUtils.equals(valeur.getValue(), value)) {
                return StringUtils.isNotBlank(valeur.getLibValue()) ? valeur.getLibValue() : value;
            }
        }
        return value;
    }

    public MarqueurVisuel getMarqueurVisuel() {
        return MarqueurVisuel.from(GetterUtil.getString(getParametres(), "marqueur_visuel"));
    }

    public void setMarqueurVisuel(MarqueurVisuel marqueurVisuel) {
        // Written in lower case; from compares ignoring case, so "couleur" is read back as
        // COULEUR.
        setParam("marqueur_visuel", marqueurVisuel.name().toLowerCase());
    }

    public void setAfficherLibelle(boolean afficher) {
        setParam("afficher_libelle", afficher);
    }

    public String getDefaultValue() {
        return GetterUtil.getString(getParametres(), "default_value");
    }

    public void setDefaultValue(String value) {
        setParam("default_value", value);
    }

    /** The default as a Date for a date characteristic (today when none), as text otherwise. */
    public Object getDefaultObject() {
        if (getTypeCarac() == Type.DATE) {
            Date date = GetterUtil.getDate(getDefaultValue());
            return date != null ? date : new Date();
        }
        return getDefaultValue();
    }

    public int getMinLength() {
        // Defaults when a key is missing: minlength 0, maxlength -1, nb_rows 1 and dec 0.
        return GetterUtil.getInt(getParametres(), "minlength", 0);
    }

    public void setMinLength(int minLength) {
        setParam("minlength", minLength);
    }

    /** The longest value allowed (-1: no limit). Boxed: the input generator tests it against null. */
    public Integer getMaxLength() {
        return GetterUtil.getInt(getParametres(), "maxlength", -1);
    }

    public void setMaxLength(int maxLength) {
        setParam("maxlength", maxLength);
    }

    public int getNbRows() {
        return GetterUtil.getInt(getParametres(), "nb_rows", 1);
    }

    public void setNbRows(int nbRows) {
        setParam("nb_rows", nbRows);
    }

    public int getNumDec() {
        return GetterUtil.getInt(getParametres(), "dec", 0);
    }

    public void setDec(int dec) {
        setParam("dec", dec);
    }

    public BigDecimal getMinValue() {
        // min_value defaults to 0, so with no setting a negative number fails check.
        return GetterUtil.getBigDecimal(getParametres(), "min_value", BigDecimal.ZERO);
    }

    public void setMinValue(double minValue) {
        setParam("min_value", minValue);
    }

    public BigDecimal getMaxValue() {
        // The default of -1 means no upper bound: check applies the maximum only when it is above
        // zero, so a stored maximum of 0 also means no bound.
        return GetterUtil.getBigDecimal(getParametres(), "max_value", BigDecimal.ONE.negate());
    }

    public void setMaxValue(double maxValue) {
        setParam("max_value", maxValue);
    }

    public String getMinDate() {
        // check only tests that a date parses, so these date bounds and the start and end bounds
        // below are not applied there.
        return GetterUtil.getString(getParametres(), "min_date");
    }

    public void setMinDate(String date) {
        setParam("min_date", date);
    }

    public String getMaxDate() {
        return GetterUtil.getString(getParametres(), "max_date");
    }

    public void setMaxDate(String date) {
        setParam("max_date", date);
    }

    public String getMinStart() {
        return GetterUtil.getString(getParametres(), "min_debut");
    }

    public void setMinStart(String date) {
        setParam("min_debut", date);
    }

    public String getMaxStart() {
        return GetterUtil.getString(getParametres(), "max_debut");
    }

    public void setMaxStart(String date) {
        setParam("max_debut", date);
    }

    public String getMinEnd() {
        return GetterUtil.getString(getParametres(), "min_fin");
    }

    public void setMinEnd(String date) {
        setParam("min_fin", date);
    }

    public String getMaxEnd() {
        return GetterUtil.getString(getParametres(), "max_fin");
    }

    public void setMaxEnd(String date) {
        setParam("max_fin", date);
    }

    public String getDefaultStart() {
        // The default period uses the keys date_min and date_max, which differ from the min_ and
        // max_ bound keys above.
        return GetterUtil.getString(getParametres(), "date_min");
    }

    public void setDefaultStart(String date) {
        setParam("date_min", date);
    }

    public String getDefaultEnd() {
        return GetterUtil.getString(getParametres(), "date_max");
    }

    public void setDefaultEnd(String date) {
        setParam("date_max", date);
    }

    /**
     * Whether the value suits the characteristic: present when mandatory (or when required), within
     * the lengths of a text, the bounds of a number, among the values of a choice.
     */
    public boolean check(String value, boolean required) {
        // An empty value fails only when required is true and the characteristic is mandatory; a
        // mandatory one checked with required false accepts "".
        if (isValueEmpty(value)) {
            return !(required && isObligatoire());
        }
        switch (getTypeCarac()) {
            case INPUT_SIMPLE:
            case INPUT_LONG:
                // With minlength 2 and maxlength -1, "a" fails and "abc" passes; with maxlength 3,
                // "abcd" fails.
                return value.length() >= getMinLength() && (getMaxLength() < 0 || value.length() <= getMaxLength());
            case INPUT_NUMBER:
                // Text that does not parse as a number fails; otherwise with min 0 and max 10,
                // "12" and "-1" fail and "7.5" passes.
                BigDecimal number = GetterUtil.getBigDecimal(value, null);
                if (number == null) {
                    return false;
                }
                return number.compareTo(getMinValue()) >= 0 && (getMaxValue().signum() <= 0 || number.compareTo(getMaxValue()) <= 0);
            case CHOIX_SIMPLE:
                // A choice with no values defined accepts any text; otherwise the exact code, case
                // included, must be among getValues.
                return !hasValues() || getValues().contains(value);
            case DATE:
                // The text passes if either of the two date parsers reads it.
                return GetterUtil.getDate(value) != null || LMBDateFormatters.getDate(LMBDateFormatters.getFrenchDateFormatter(), value) != null;
            default:
                // CHOIX_MULTIPLE and PERIOD values reach this branch and are accepted without any
                // test.
                return true;
        }
    }

    @Override
    public String toString() {
        // The label is the text form of a definition.
        return getLib();
    }

    /**
     * Android rebuilds instances from a Parcel through this static CREATOR, which delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<LMBCaracteristique> CREATOR = new Creator<LMBCaracteristique>() {
        @Override
        public LMBCaracteristique createFromParcel(Parcel in) {
            return new LMBCaracteristique(in);
        }

        @Override
        public LMBCaracteristique[] newArray(int size) {
            return new LMBCaracteristique[size];
        }
    };

    /*
     *  Nested types
     */

    public enum Type {
        /**
         * setTypeCarac stores name() in upper case, while findType reads any case, trimmed.
         */
        INPUT_SIMPLE, INPUT_LONG, INPUT_NUMBER, CHOIX_SIMPLE, CHOIX_MULTIPLE, DATE, PERIOD;

        /** The type of a name in any case ("input_simple", "CHOIX_MULTIPLE"); INPUT_SIMPLE when unknown. */
        public static Type findType(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return INPUT_SIMPLE;
        }
    }

    /** What carries the characteristic. */
    public enum Usages {
        /**
         * Stored by name in the usage column and read back by getUsage case sensitively, so a
         * stored name must match one of these exactly.
         */
        article, client, doc, option_personnalisation_vente, magasin
    }

    /** How a line carrying the characteristic is marked on screen. */
    public enum MarqueurVisuel {
        AUCUN, COULEUR, ICONE;

        /**
         * Trims and ignores case; null or an unknown name gives AUCUN.
         */
        public static MarqueurVisuel from(String name) {
            if (name != null) {
                for (MarqueurVisuel m : values()) {
                    if (m.name().equalsIgnoreCase(name.trim())) {
                        return m;
                    }
                }
            }
            return AUCUN;
        }
    }

    /** A possible value of a choice: its code and label. */
    public static class Valeur {
        private String value;
        private String lib_value;

        /**
         * Both fields come from the "value" and "lib_value" keys of an entry in the settings
         * array.
         */
        public Valeur(String value, String libValue) {
            this.value = value;
            this.lib_value = libValue;
        }

        public String getValue() {
            return value;
        }

        public String getLibValue() {
            return lib_value;
        }

        @Override
        public String toString() {
            // A Valeur shown as text shows its label, not its code.
            return lib_value;
        }
    }
}
