/*
 * Builds the JSON detail objects that describe one change to a document line or table;
 * HistoCommande and LMBBonPreparationEvent store these in their details column. Each static method
 * creates a new JSONObject, fills it under the public key constants and returns it, so no state is
 * shared between calls. Every quantity goes through LMBNumberDisplay.getDisplayableNumber with the
 * line's own getQteNbDecimales, so before and after values use the same precision. The builders
 * have package access, so only classes in the histo package can call them.
 */
package fr.zalritia.core.model.histo;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.model.document.LMBDocLineBdp;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class HistoBonDetails {

    public static final String DIRECTION = "direction";

    public static final String TABLE_FROM = "table_from";
    public static final String LIB_TABLE_FROM = "lib_table_from";
    public static final String TABLE_TO = "table_to";
    public static final String LIB_TABLE_TO = "lib_table_to";

    public static final String CDC_FROM = "cdc_from";
    public static final String CDC_TO = "cdc_to";

    public static final String CONTENT = "content";

    public static final String DETAIL_ORDRE_PREPARATION = "ordre_preparation";

    public static final String DETAIL_LIB = "lib";
    public static final String DETAIL_QTE = "qte";
    public static final String DETAIL_QTE_BEFORE = "qte_before";
    public static final String DETAIL_QTE_AFTER = "qte_after";
    public static final String DETAIL_OPTIONS = "details_options";
    public static final String DETAIL_OPTIONS_AFTER = "details_options_after";

    public static final String DETAIL_STATUT = "statut";

    /**
     * Private, unlike the other keys, so onOrdreUpdated is the only code that refers to these two
     * keys by name.
     */
    private final static String ORDRE_BEFORE = "ordre_before";
    private final static String ORDRE_AFTER = "ordre_after";

    /**
     * Writes ordre_preparation, lib, details_options, qte_before and qte_after, with no plain qte
     * key. Options are read from the line itself, so they reflect its current state. Both
     * quantities use the same decimal count: with lastQte 2, qte 3 and getQteNbDecimales 0, both
     * values are formatted with zero decimals.
     */
    static JSONObject updateQte(LMBDocLineStandard line, BigDecimal lastQte, BigDecimal qte){
        // The getStringForOptions overload used below takes a list of lines and two flags, so the
        // single line is wrapped in a one-element list.
        List<LMBDocLineWithCarac> lineWithCaracs = new ArrayList<>();
        lineWithCaracs.add(line);
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(
            details, DETAIL_ORDRE_PREPARATION,
            line.getOrdrePreparation());
        Utils.JSONUtils.put(details, DETAIL_LIB, line.getLibelle());
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS,
            LMBDocLineWithCarac.getStringForOptions(CommonsCore.getContext(), lineWithCaracs, false, false)
        );
        Utils.JSONUtils.put(
            details, DETAIL_QTE_BEFORE,
            LMBNumberDisplay
                .getDisplayableNumber(lastQte, line.getQteNbDecimales()));
        Utils.JSONUtils.put(
            details, DETAIL_QTE_AFTER,
            LMBNumberDisplay.getDisplayableNumber(qte, line.getQteNbDecimales())
        );
        return details;
    }

    /**
     * Unlike updateQte, this does not read options from the line. The caller passes the before and
     * after strings, and they are stored as given under details_options and details_options_after.
     */
    static JSONObject updateOptions(LMBDocLineStandard line, BigDecimal lastQte, String options, BigDecimal qte, String optionsAfter){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(
            details, DETAIL_ORDRE_PREPARATION,
            line.getOrdrePreparation());
        Utils.JSONUtils.put(details, DETAIL_LIB, line.getLibelle());
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS,
            options
        );
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS_AFTER,
            optionsAfter
        );
        Utils.JSONUtils.put(
            details, DETAIL_QTE_BEFORE,
            LMBNumberDisplay
                    .getDisplayableNumber(lastQte, line.getQteNbDecimales()));
        Utils.JSONUtils.put(
            details, DETAIL_QTE_AFTER,
            LMBNumberDisplay.getDisplayableNumber(qte, line.getQteNbDecimales())
        );
        return details;
    }

    /**
     * Records the line's current quantity under the single qte key, with no before or after pair,
     * and uses the single-line getStringForOptions overload.
     */
    static JSONObject onLineDeleted(LMBDocLineStandard line){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(
            details, DETAIL_ORDRE_PREPARATION,
            line.getOrdrePreparation());
        Utils.JSONUtils.put(details, DETAIL_LIB, line.getLibelle());
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS,
            LMBDocLineWithCarac.getStringForOptions(CommonsCore.getContext(), line, false)
        );
        Utils.JSONUtils.put(
            details, DETAIL_QTE,
            LMBNumberDisplay.getDisplayableNumber(line.getQuantity(), line.getQteNbDecimales())
        );
        return details;
    }

    /**
     * Same keys as the standard-line overload but reads them from an LMBDocLineBdp. Java picks the
     * overload from the argument's static type.
     */
    static JSONObject onLineDeleted(LMBDocLineBdp bdp){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(
            details, DETAIL_ORDRE_PREPARATION,
            bdp.getOrdrePreparation());
        Utils.JSONUtils.put(details, DETAIL_LIB, bdp.getLibelle());
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS,
            LMBDocLineWithCarac.getStringForOptions(CommonsCore.getContext(), bdp, false)
        );
        Utils.JSONUtils.put(
            details, DETAIL_QTE,
            LMBNumberDisplay.getDisplayableNumber(bdp.getQuantity(), bdp.getQteNbDecimales())
        );
        return details;
    }

    /**
     * Produces the same shape as onLineDeleted for a standard line. Callers tell the two apart
     * only by the event type they store with the details.
     */
    static JSONObject onLineAdded(LMBDocLineStandard line){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(
            details, DETAIL_ORDRE_PREPARATION,
            line.getOrdrePreparation());
        Utils.JSONUtils.put(details, DETAIL_LIB, line.getLibelle());
        Utils.JSONUtils.put(
            details, DETAIL_OPTIONS,
            LMBDocLineWithCarac.getStringForOptions(CommonsCore.getContext(), line, false)
        );
        Utils.JSONUtils.put(
            details, DETAIL_QTE,
            LMBNumberDisplay.getDisplayableNumber(line.getQuantity(), line.getQteNbDecimales())
        );
        return details;
    }

    /**
     * Holds only lib and the two ordre values, with no options or quantity.
     */
    static JSONObject onOrdreUpdated(LMBDocLineStandard line, int ordreBefore, int ordreAfter){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(details, DETAIL_LIB, line.getLibelle());
        Utils.JSONUtils.put(details, ORDRE_BEFORE, ordreBefore);
        Utils.JSONUtils.put(details, ORDRE_AFTER, ordreAfter);
        return details;
    }

    /**
     * Not tied to a line: it stores the id and label of both tables.
     */
    static JSONObject onChangementTable(long tableFrom, String libTableFrom, long tableTo, String libTableTo){
        JSONObject details = new JSONObject();
        Utils.JSONUtils.put(details, TABLE_FROM, tableFrom);
        Utils.JSONUtils.put(details, LIB_TABLE_FROM, libTableFrom);
        Utils.JSONUtils.put(details, TABLE_TO, tableTo);
        Utils.JSONUtils.put(details, LIB_TABLE_TO, libTableTo);
        return details;
    }



}
