/*
 * Holds, per bar code type, the last index used to build bar codes, as rows of the
 * code_barre_index table, and assembles bar code strings from it. generateBarCode finds the row
 * whose ref_cab_type equals the entity's bar code type, increments the index, stamps the date and
 * saves it, then passes the row to createBarcodeString. That method joins the entity's id, the
 * padded terminal id, a three-digit value derived from both and the index, the year's last digit
 * and the padded index. updateLastIndex overwrites the stored index instead of incrementing it.
 * getCodeBarreNumber reads the index back from the trailing characters.
 */
package fr.zalritia.core.model.codeBarre;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LMBCodeBarreIndex extends LMBMetaModel implements Parcelable {
    /**
     * Used when CAISSE_ID is null or empty; it already has the five digits given by
     * ID_TERMINAL_LENGTH.
     */
    public static final String ID_TERMINAL_DEFAULT = "00002";
    /**
     * Minimum width the terminal id is zero-padded to; a longer number is written in full, because
     * the format does not truncate.
     */
    public static final long ID_TERMINAL_LENGTH = 5;
    public static final Creator<LMBCodeBarreIndex> CREATOR = new Creator<LMBCodeBarreIndex>() {
        @Override
        public LMBCodeBarreIndex createFromParcel(Parcel in) {
            return new LMBCodeBarreIndex(in);
        }

        @Override
        public LMBCodeBarreIndex[] newArray(int size) {
            return new LMBCodeBarreIndex[size];
        }
    };
    public static final String PRIMARY = "id_cab_index";
    public static final String SQL_TABLE = "code_barre_index";
    /**
     * Width of the index at the end of a bar code; getCodeBarreNumber cuts exactly this many
     * trailing characters.
     */
    private static final int INDEX_LENGHT = 8;
    public static String REFERENCE_CAB_TYPE = "ref_cab_type";
    public static String LAST_INDEX = "last_index";
    public static String DATE_LAST_MAJ = "date_last_maj";

    public LMBCodeBarreIndex() {
        super();
    }

    public LMBCodeBarreIndex(HashMap<String, Object> hashmap) {
        super(hashmap);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{REFERENCE_CAB_TYPE, LAST_INDEX, DATE_LAST_MAJ};
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> map = new HashMap<>();

        // The key is stored under id_cab_index next to the three columns, each read back as a
        // string.
        map.put(getKeyName(), getKeyValue());
        map.put(REFERENCE_CAB_TYPE, getDataAsString(REFERENCE_CAB_TYPE));
        map.put(LAST_INDEX, getDataAsString(LAST_INDEX));
        map.put(DATE_LAST_MAJ, getDataAsString(DATE_LAST_MAJ));

        return map;
    }


    @Override
    public int getIdRefType() {
        return 0;
    }

    public void incrementIndex() {
        // For example, index 4 becomes 5 and 0 becomes 1, while a negative index such as -3 is
        // reset to 1 rather than moving to -2.
        if (getLastIndex() >= 0) {
            setLastIndex(getLastIndex()+1);
        } else {
            setLastIndex(1);
        }
    }

    /* ---------------------- STATIC ---------------------- */

    /**
     * Methode static qui permet de mette à jour le dernier index utilisé pour créer un code barres
     */
    public static <T extends LMBMetaModel & WithBarCode> void updateLastIndex(T baseModal, long lastIndex) {
        SearchEngine engine = new SearchEngine();
        // Rows are matched on ref_cab_type equal to the entity's bar code type.
        engine.addFilter(new ColumnFilter(SQL_TABLE, REFERENCE_CAB_TYPE, new UniqueValuable(baseModal.getBarCodeType())));
        List<LMBCodeBarreIndex> code_barre_index = UIFront.getListOf(new LMBSimpleSelect(LMBCodeBarreIndex.class, engine.generateWhereClause()));
        // Only the first matching row is updated. If none exists, nothing is saved, but the log
        // line below still reports the update.
        if(code_barre_index != null && code_barre_index.size() > 0) {
            LMBCodeBarreIndex codeBarreIndex = code_barre_index.get(0);
            codeBarreIndex.setLastIndex(lastIndex);
            codeBarreIndex.save();
        }

        Log_Dev.general.i(LMBCodeBarreIndex.class ,"updateLastIndex", "Index de " + baseModal.getBarCodeType() + " mis à jours : " + lastIndex);
    }

    /**
     * Methode static qui permet de générer le code barres pour une entité d'un type donné
     */
    static <T extends WithBarCode> String generateBarCode(T baseModal) {
        // Same lookup as in updateLastIndex.
        SearchEngine engine = new SearchEngine();
        engine.addFilter(new ColumnFilter(SQL_TABLE, REFERENCE_CAB_TYPE, new UniqueValuable(baseModal.getBarCodeType())));
        List<LMBCodeBarreIndex> code_barre_index = UIFront.getListOf(new LMBSimpleSelect(LMBCodeBarreIndex.class, engine.generateWhereClause()));

        if(code_barre_index != null && code_barre_index.size() > 0) {
            LMBCodeBarreIndex codeBarreIndex = code_barre_index.get(0);
            // The new index and date are saved before the string is built, so the next call gets
            // the following index even if this bar code goes unused.
            codeBarreIndex.incrementIndex();
            codeBarreIndex.setDateLastMaj(new java.util.Date());
            codeBarreIndex.save();
            return createBarcodeString(baseModal, codeBarreIndex);
        } else {
            // With no matching row, the result is an empty string and no index moves.
            Log_Dev.ticket.w(LMBCodeBarreIndex.class ,"generateBarCode", "Aucun LMBCodeBarreIndex.REFERENCE_CAB_TYPE pour '" + baseModal.getBarCodeType() + "'");
            return "";
        }
    }

    /**
     * Le code barres est composé comme suit :
     *      1. idBarCode
     *          Le code qui permet d'identifier le type d'entité
     *      2. idTerminal
     *          Sur 5 chiffres, permet d'identifier le terminal qu'on utilise.
     *          Correspond à la variable CAISSE_ID
     *      3. idEntite
     *          Le code sur 3 chiffres de l'entité. Il est calculé en fonction de son idBarCode, de l'idTerminal et de l'index.
     *      4. Dernier chiffre de l'année + index utilisé sur 8 chiffres
     */
    private static <T extends WithBarCode> String createBarcodeString(T baseModal, LMBCodeBarreIndex codeBarreIndex) {
        String idTerminal = getIdTerminal();
        String idBarCode = baseModal.getIdBarCode();
        // The entity id, terminal id and index are summed, reduced modulo 997 and padded to three
        // digits. For example, id "12", terminal "00002" and index 5 give (12 + 2 + 5) % 997 = 19,
        // written "019". Integer.valueOf throws NumberFormatException if either id is not a plain
        // integer.
        String idEntite = String.format(Locale.FRANCE, generateFormatter(3), ((Integer.valueOf(baseModal.getIdBarCode()) + Integer.valueOf(idTerminal) + codeBarreIndex.getLastIndex()) % 997));
        // substring(3) keeps only the last digit of a four-digit year.
        String year = String.valueOf(DateUtils.getCurrentYear()).substring(3);
        // The index is padded to eight digits, so 5 becomes "00000005"; an index longer than eight
        // digits is written in full and makes the code longer.
        String index = String.format(Locale.FRANCE, generateFormatter(8), codeBarreIndex.getLastIndex());

        Log_Dev.vente.i(LMBCodeBarreIndex.class ,"createBarcodeString", "Génération du code barre de " + baseModal.getBarCodeType()
                + " idBarCode " + idBarCode
                + " idTerminal " + idTerminal
                + " format " + idEntite
                + " currentYear " + year
                + " lastIndex " + index
        );

        // With the values above, the result joins "12", "00002", "019", the year digit and
        // "00000005" into 19 characters.
        return idBarCode+idTerminal+idEntite+year+index;
    }

    public static String getIdTerminal() {
        String variable = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_ID);
        if(variable != null && variable.length() != 0) {
            // For example, CAISSE_ID "7" becomes "00007".
            return String.format(Locale.FRANCE, generateFormatter(ID_TERMINAL_LENGTH), GetterUtil.getInt(variable));
        } else {
            return ID_TERMINAL_DEFAULT;
        }
    }

    public static String getCodeBarreNumber(String codeBarres) {
        try {
            // Returns the last eight characters, the index part, so the 19-character code above
            // gives "00000005". A string shorter than eight makes the start index negative,
            // substring throws, and the result is empty; a null input also ends in the empty
            // string.
            return codeBarres.substring(codeBarres.length()-INDEX_LENGHT, codeBarres.length());
        } catch (Exception e) {
            return "";
        }
    }

    private static String generateFormatter(long length) {
        // For example, 3 gives "%03d".
        return "%0" + length + "d";
    }

    public String getReferenceCabType() {
        return getDataAsString(REFERENCE_CAB_TYPE);
    }

    public void setReferenceCabType(String referenceCabType) {
        setData(REFERENCE_CAB_TYPE, referenceCabType);
    }

    public long getLastIndex() {
        return getDataAsLong(LAST_INDEX);
    }

    public void setLastIndex(long lastIndex) {
        setData(LAST_INDEX, lastIndex);
    }

    public String getDateLastMaj() {
        return getDataAsString(DATE_LAST_MAJ);
    }

    public void setDateLastMaj(Date dateLastMaj) {
        // The date is stored as text in the request date format, so getDateLastMaj returns that
        // string, not a Date.
        setData(DATE_LAST_MAJ, LMBDateFormatters.getFormatterForRequest().format(dateLastMaj));
    }

    //********************************* PARCELABLE *********************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class adds no parcel fields of its own; the parent writes everything, and the
        // private constructor reads it back through the parent.
        super.writeToParcel(dest, flags);
    }

    private LMBCodeBarreIndex(Parcel in) {
        super(in);
    }

    /**
     * Enum qui liste les types possibles pour pouvoir réaliser des codes barres.
     */
    public enum CodeBarreTypes {
        /**
         * Each constant pairs a type name with the id of the matching LMBUUID type.
         */
        vente("vente", LMBUUID.ID_TYPE.ID_TYPE_VENTE.getID()),
        avoirs("avoir", LMBUUID.ID_TYPE.ID_TYPE_AVOIR.getID()),
        article("article", LMBUUID.ID_TYPE.ID_TYPE_ARTICLE.getID()),
        commande("commande", LMBUUID.ID_TYPE.ID_TYPE_COMMANDE.getID()),
        blc("blc", LMBUUID.ID_TYPE.ID_TYPE_BLC.getID()),
        fac("fac", LMBUUID.ID_TYPE.ID_TYPE_FACTURE.getID()),
        rgm("rgm", LMBUUID.ID_TYPE.ID_TYPE_RGM.getID()),
        note_de_frais("note_de_frais", LMBUUID.ID_TYPE.ID_TYPE_NOTE_FRAIS.getID());

        public String type;
        public String id;

        CodeBarreTypes(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }
    private static final String TYPE_ARTICLE =  "article";
    private static final String TYPE_VENTE =  "vente";
    private static final String TYPE_AVOIR =  "avoir";
    private static final String TYPE_COMMANDE =  "commande";
    private static final String TYPE_FAC =  "fac";
    private static final String TYPE_BLC =  "blc";
    private static final String TYPE_NOTE_FRAIS =  "note_de_frais";
    private static final String TYPE_RGM =  "rgm";

}
