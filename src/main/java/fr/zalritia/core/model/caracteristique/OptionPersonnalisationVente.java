/*
 * Article carac that also carries an order string, stored in the ordre column of its own table
 * keyed by article id. Static loaders build instances either from that table or from global caracs
 * not yet attached to an article, turning stored strings into value lists. addOption and fromMap
 * build instances from raw strings or a row map. Two boolean queries report whether global
 * customisation caracs exist, optionally only mandatory ones. The order string is parcelled after
 * the parent's fields.
 */
package fr.zalritia.core.model.caracteristique;

import android.content.ContentValues;
import android.os.Parcel;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OptionPersonnalisationVente extends ModelArticleCarac {

    public static final String ORDRE = "ordre";
    public static final String SQL_TABLE = "articles_option_personnalisation_vente_caracs";

    public static final Creator<OptionPersonnalisationVente> CREATOR = new Creator<OptionPersonnalisationVente>() {
        @Override
        public OptionPersonnalisationVente createFromParcel(Parcel in) {
            return new OptionPersonnalisationVente(in);
        }

        @Override
        public OptionPersonnalisationVente[] newArray(int size) {
            return new OptionPersonnalisationVente[size];
        }
    };

    private String ordre;

    public OptionPersonnalisationVente(LMBCaracteristique carac, String value, String ordre) {
        super(carac, value);
        this.ordre = ordre;
    }

    public OptionPersonnalisationVente(LMBCaracteristique carac, String[] values, String ordre) {
        this(carac, new ArrayList<>(Arrays.asList(values)), ordre);
    }

    public OptionPersonnalisationVente(LMBCaracteristique carac, List<String> values, String ordre) {
        super(carac, values);
        this.ordre = ordre;
    }

    @Override
    protected ContentValues getContentValuesOfCarac(long idArticle) {
        ContentValues values = super.getContentValuesOfCarac(idArticle);
        // Adds the order column on top of the id, key and packed values set by the parents.
        values.put(ORDRE, getOrdre());
        return values;
    }

    @Override
    public String getValue() {
        return super.getValue();
    }

    public String getOrdre() {
        return ordre;
    }

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    @Override
    public String getModelKeyName() {
        return ID_ARTICLE;
    }

    public static OptionPersonnalisationVente fromMap(HashMap<String, Object> map){
        long idCarac = GetterUtil.getLong(map, ID_CARAC);
        LMBCaracteristique ca = (LMBCaracteristique) UIFront.getById(LMBCaracteristique.class, idCarac);
        // Starting from an empty value gives the list [""]. setValue then swaps that entry, so a
        // row value v yields values [v] and value v.
        OptionPersonnalisationVente args = new OptionPersonnalisationVente(ca, "", GetterUtil.getString(map, ORDRE, "-1"));
        args.setValue(GetterUtil.getString(map, VALUE));
        return args;
    }

    public static List<OptionPersonnalisationVente> loadForDocLine(Long idDocLine) {
        return loadFor(false, idDocLine);
    }

    public static List<OptionPersonnalisationVente> loadForArticle(Long idDocLine) {
        return loadFor(true, idDocLine);
    }

    private static List<OptionPersonnalisationVente> loadFor(boolean forArticle, Long keyValue){
        // Non-positive keys return an empty list without touching the database.
        if(keyValue <= 0){
            return new ArrayList<>();
        }
        // Both public entry points filter on the id_article column. The flag only decides, further
        // down, whether default-declinaison caracs are skipped.
        String query = "SELECT "+ID_CARAC+" , "+ VALUE + " , " + ORDRE + " FROM "+SQL_TABLE+" WHERE "+ ID_ARTICLE + " = "+keyValue;
        List<HashMap<String, Object>> options = QueryExecutor.rawSelect(query);
        List<OptionPersonnalisationVente> caracs = new ArrayList<>();
        for (HashMap<String, Object> option : options) {
            JSONObject jOption = new JSONObject(option);
            long idCarac = GetterUtil.getLong(jOption, ID_CARAC);
            String value = GetterUtil.getString(jOption, VALUE);
            String ordre = GetterUtil.getString(jOption, ORDRE);

            LMBCaracteristique carac = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, idCarac));
            // Inactive caracs are dropped silently; only a carac that cannot be found is logged.
            if(carac != null && carac.isActif()){
                carac.onLoadedFromDatabase();
                if(forArticle && carac.getDataAsInt(DEFAUT_DECLINAISON) != 0){
                    continue;
                }
                List<String> valuesList = new ArrayList<>();
                // Three stored forms are accepted: "[a, b]" and "a;b" both give [a, b] with
                // entries trimmed, and anything else stays a single entry.
                if(value.startsWith("[") && value.endsWith("]")){
                    value = value.replace("[", "").replace("]", "");
                    String[] vals = value.split(",");
                    for (String val : vals) {
                        valuesList.add(val.trim());
                    }
                } else if(value.contains(";")){
                    String[] vals = value.split(";");
                    for (String val : vals) {
                        valuesList.add(val.trim());
                    }
                } else {
                    valuesList.add(value);
                }
                OptionPersonnalisationVente optionVente = new OptionPersonnalisationVente(carac, valuesList, ordre);
                // The constructor set the primary value to the first list entry. setValue then
                // replaces that entry with the value string as rewritten above.
                optionVente.setValue(value);
                caracs.add( optionVente );
            } else if(carac == null){
                Log_Dev.article.i(LMBArticle.class, "loadArticleOptions", "Error trying to load carac with id " + idCarac);
            }
        }
        return caracs;
    }

    public static OptionPersonnalisationVente addOption(String value, String ordre, LMBCaracteristique carac) {
        String[] values;
        // Bracketed input such as "[a, b]" is split on ", " without trimming. Otherwise ';'
        // separates values, so "a;b" gives [a, b] and a plain "a" gives [a].
        if(value.startsWith("[") && value.endsWith("]")){
            String enlevcroch = value.substring(1, value.length() - 1);
            values = enlevcroch.split(", ");
        } else {
            values = value.split(";");
        }
        return new OptionPersonnalisationVente(carac, values, ordre);
    }

    public static List<OptionPersonnalisationVente> getOptionPersonnalisationGlobale(long articleId) {
        // Selects active global caracs that have no row yet for this article in the option table.
        String query = "SELECT c.id_carac " +
                "FROM caracs c " +
                "WHERE c.personnalisation_globale = '1' " +
                "AND c.actif = 1  " +
                "AND c.id_carac NOT IN (" +
                "                        SELECT a.id_carac" +
                "                        FROM articles_option_personnalisation_vente_caracs a" +
                "                        WHERE a.id_article = " + articleId +
                ")";

        List<HashMap<String, Object>> options = QueryExecutor.rawSelect(query);
        List<OptionPersonnalisationVente> caracs = new ArrayList<>();
        for (HashMap<String, Object> option : options) {
            JSONObject jOption = new JSONObject(option);
            long idCarac = GetterUtil.getLong(jOption, ID_CARAC);
            LMBCaracteristique carac = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, idCarac));
            if(carac == null){
                Log_Dev.article.i(LMBArticle.class, "loadArticleOptions", "Error trying to load carac with id " + idCarac);
            } else if(carac.getDataAsInt(DEFAUT_DECLINAISON) != 0){
                continue;
            } else {
                String value = "";
                List<String> valuesList = new ArrayList<>();

                // Splitting the empty string yields one empty element, so each option starts with
                // values [""] and an empty order.
                String[] vals = value.split(";");
                for (String val : vals) {
                    valuesList.add(val.trim());
                }


                OptionPersonnalisationVente optionVente = new OptionPersonnalisationVente(carac, valuesList, "");
                optionVente.setValue(value);
                caracs.add( optionVente );
            }
        }
        return caracs;
    }

    public static boolean anyOptionPersonnalisationGlobale(boolean isSaisieObligatoire) {

        // Counts rows in the caracs table with no filter on actif. With the flag set, only rows
        // that also have force_saisie = 1 are counted.
        String clause = "personnalisation_globale = '1'";

        if(isSaisieObligatoire){
            clause = clause + " AND force_saisie = 1";
        }

        return QueryExecutor.getCountOf(ModelCaracManager.CARACS, clause) > 0;
    }

    public static boolean anyOptionPersonnalisationGlobaleRequired() {

        // Unlike the count above, this requires actif = 1 and accepts either saisie_obligatoire or
        // force_saisie. One returned row is enough.
        String clause = "SELECT 1 " +
                "FROM " + ModelCaracManager.CARACS + " " +
                "WHERE personnalisation_globale = '1' " +
                "AND actif = 1  " +
                "AND (saisie_obligatoire = 1 " +
                "OR force_saisie = 1);";
        List<HashMap<String, Object>> hashMaps = QueryExecutor.rawSelect(clause);
        return !hashMaps.isEmpty();
    }

    /** -----------------------
     * 				PARCELABLE
     *  ------------------------ **/
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Read back last by the Parcel constructor, after everything the parent wrote.
        out.writeString(ordre);
    }
    public OptionPersonnalisationVente(Parcel in) {
        super(in);
        ordre = in.readString();
    }
    @Override
    public int describeContents(){
        return 0;
    }
}
