/*
 * Models a tax row of the taxes table, where a VAT tax is a row whose ref_taxe starts with "TVA"
 * followed by its rate, as in "TVA20" or "TVA5.5". The rate is read from the characters after that
 * three-letter prefix for display, lookups, comparison and price conversion, and the SQL queries
 * sort VAT rows numerically by the same substring. A shared NO_TVA instance is returned when no
 * VAT matches. Taxes also travel as JSON arrays of objects carrying only ref_taxe and mt_taxe.
 * Equality and hashing use the rate alone, compare orders by ordre_calcul, and save normalises VAT
 * fields through checkParams first.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.query.AlikeValuable;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acting as a Comparator, compare looks only at its two arguments and ignores the instance it is
 * called on.
 */
public class LMBTaxe extends LMBMetaModel implements Comparator<LMBTaxe> {
    public final static String SQL_TABLE = "taxes";
    public final static String PRIMARY = "id_taxe";
    public static final String REF_TAXE = "ref_taxe";
    public static final String MT_TAXE = "mt_taxe";
    public static final String LIB = "lib";
    public static final String FAMILLE = "famille";
    public static final String ORDRE_CALCUL = "ordre_calcul";
    public static final String CODEC_CALCUL = "codec_calcul";
    public static final String ABREVIATION = "abreviation";
    public static final String ACTIVE = "active";

    public static final String TVA = "TVA";

    /**
     * Sentinel returned by several lookups: id -1 and an empty ref_taxe, so getTvaValue gives
     * zero; it is one shared static object, so any change to it is seen by every caller.
     */
    public static final LMBTaxe NO_TVA = new LMBTaxe();
    static {
        NO_TVA.setData(PRIMARY, "-1");
        NO_TVA.setData(LIB, "Pas de TVA");
        NO_TVA.setData(MT_TAXE, "");
        NO_TVA.setData(ACTIVE, "1");
        NO_TVA.setData(REF_TAXE, "");
        NO_TVA.setData(ABREVIATION, "");
        NO_TVA.setData(FAMILLE, TVA);
        NO_TVA.setData(ORDRE_CALCUL, "");
    }

    public LMBTaxe(){

    }

    public LMBTaxe(HashMap<String, Object> data){
        super(data);
    }


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return "taxe";
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                REF_TAXE, LIB, ABREVIATION, FAMILLE, CODEC_CALCUL, ORDRE_CALCUL, ACTIVE
        };
    }

    @Override
    public Map<String, Object> getParams() {
        HashMap<String, Object> ret = getAllDatas();
        if(isTva()){
            // Exposes the rate after the prefix as "taux", e.g. "TVA20" yields "20".
            ret.put("taux", getDataAsString(REF_TAXE).substring(3));
        }
        return ret;
    }

    public String getTaux(boolean acronyme) {
        String taux = getDataAsString(REF_TAXE);
        // A blank reference gives "0" with no " %" even when acronyme is true; otherwise "TVA5.5"
        // with acronyme gives "5.5 %".
        return StringUtils.isBlank(taux) ? "0" : taux.substring(3) + (acronyme ? " %" : "");
    }

    @Override
    public String toString() {
        if(StringUtils.isBlank(getDataAsString(REF_TAXE))){
            return CommonsCore.getResourceString(R.string.pas_de_tva);
        }
        if(getDataAsString(REF_TAXE).startsWith(TVA)){
            // Trailing zeros are stripped, so "TVA20.00" prints as 20; the localized label for
            // "tva" is used, with "TVA" as the fallback when that label is empty.
            String tauxTva = new BigDecimal(getDataAsString(REF_TAXE).substring(3)).stripTrailingZeros().toPlainString();
            String libTVA = CommonsCore.getResourceString(TVA.toLowerCase());
            return libTVA.isEmpty() ? TVA + " " + tauxTva + "%" : libTVA + " " + tauxTva + "%";
        }else{
            // Non-VAT taxes show their reference followed by their amount.
            return getDataAsString(REF_TAXE) + " " + getDataAsString(MT_TAXE);
        }
    }

    public void updateAmt(float nouveauAmt) {
        int nouveauInt = (int) nouveauAmt;
        // Whole rates drop the decimal part: 20.0f gives "TVA20" and 5.5f gives "TVA5.5", while
        // the abbreviation and label use String.valueOf and keep ".0", e.g. "TVA 20.0%".
        setData(REF_TAXE, TVA + ((nouveauAmt == nouveauInt) ? String.format(Locale.getDefault(), "%d", nouveauInt) : String.format(Locale.getDefault(), "%s", nouveauAmt)));
        setData(ABREVIATION, String.valueOf(nouveauAmt));
        setData(LIB, TVA + " " + String.valueOf(nouveauAmt) + "%");
    }

    /**
     * Builds the same reference as updateAmt and also sets the family, calculation order 10 and
     * active flag; the object is not saved here.
     */
    public static LMBTaxe newTVA(float nouveauAmt) {
        LMBTaxe newTaxe = new LMBTaxe();
        int nouveauInt = (int) nouveauAmt;
        newTaxe.setData(REF_TAXE, TVA + ((nouveauAmt == nouveauInt) ? String.format(Locale.getDefault(), "%d", nouveauInt) : String.format(Locale.getDefault(), "%s", nouveauAmt)));
        newTaxe.setData(ABREVIATION, String.valueOf(nouveauAmt));
        newTaxe.setData(FAMILLE, TVA);
        newTaxe.setData(ORDRE_CALCUL, 10);
        newTaxe.setData(ACTIVE, 1);
        newTaxe.setData(LIB, TVA + " " + String.valueOf(nouveauAmt) + "%");
        return newTaxe;
    }

    public static List<LMBTaxe> getTVAS(){
        SearchEngine engine = new SearchEngine();
        // Keeps only active rows of the TVA family.
        engine.addFilter(new ColumnFilter(SQL_TABLE, FAMILLE, new AlikeValuable(TVA)));
        engine.addFilter(new ColumnFilter(SQL_TABLE, ACTIVE, new UniqueValuable(1L)));
        LMBSimpleSelect query = new LMBSimpleSelect(LMBTaxe.class, engine.generateWhereClause());
        // SQL substr is 1-based, so position 4 skips the "TVA" prefix and rows sort by their
        // numeric rate.
        query.setOrderByClause(" CAST (substr( " + REF_TAXE + ", 4) AS REAL ) ASC");
        List<LMBTaxe> ret = UIFront.getListOf(query);
        if(ret.isEmpty()){
            // When no active VAT exists, the default VAT from TvaUtils is added so callers get at
            // least one entry.
            ret.add(TvaUtils.getDefaultTva());
        }
        return ret;
    }

    public static LMBTaxe getByRate(BigDecimal value) {
        // Inactive rows are included and there is no default fallback; compareTo ignores scale, so
        // 20 matches 20.00, and the first match wins.
        List<LMBTaxe> taxes = getAllTVAS(false);
        for (LMBTaxe lmbTaxe : taxes) {
            if(lmbTaxe.getTvaValue().compareTo(value) == 0){
                return lmbTaxe;
            }
        }
        return NO_TVA;
    }

    public static List<LMBTaxe> getAllTVAS(boolean addDefaultIfEmpty){
        SearchEngine engine = new SearchEngine();
        engine.addFilter(new ColumnFilter(SQL_TABLE, FAMILLE, new AlikeValuable(TVA)));
        LMBSimpleSelect query = new LMBSimpleSelect(LMBTaxe.class, engine.generateWhereClause());
        query.setOrderByClause(" CAST (substr( " + REF_TAXE + ", 4) AS REAL ) ASC");
        List<LMBTaxe> ret = UIFront.getListOf(query);
        if(ret.isEmpty() && addDefaultIfEmpty){
            ret.add(TvaUtils.getDefaultTva());
        }
        return ret;
    }

    public static LMBTaxe getTVAFromTaux(String taux){
        // "%" is removed before parsing, so "20%" becomes 20; the loop keeps the last matching
        // tax, and NO_TVA is returned when none matches.
        BigDecimal tauxBD = GetterUtil.getBigDecimal(taux.replaceAll("%", ""));
        LMBTaxe tva = NO_TVA;
        for (LMBTaxe lmbTaxe : getAllTVAS(true)) {
            if(tauxBD.compareTo(lmbTaxe.getTvaValue()) == 0){
                tva = lmbTaxe;
            }
        }
        return tva;
    }

    public static JSONArray toJSON(List<LMBTaxe> taxes){
        JSONArray ret = new JSONArrayParcelable();
        for (LMBTaxe taxe : taxes) {
            ret.put(toJSONObject(taxe));
        }
        return ret;
    }

    /**
     * A blank or unparsable string gives an empty list rather than an exception.
     */
    public static List<LMBTaxe> fromString(String taxesStr) {
        if(StringUtils.isBlank(taxesStr)){
            return new ArrayList<>(0);
        }
        try {
            return fromJSONArray(new JSONArrayParcelable(taxesStr));
        } catch (JSONException e) {
            return new ArrayList<>(0);
        }

    }

    public static List<LMBTaxe> fromJSONArray(JSONArray jsonTaxes) {
        List<LMBTaxe> newList = new ArrayList<>(jsonTaxes.length());
        // Entries that are not JSON objects are skipped silently.
        for (int i=0; i<jsonTaxes.length(); i++){
            try {
                newList.add(fromJSONObject(jsonTaxes.getJSONObject(i)));
            } catch (JSONException ignored) {}
        }
        return newList;
    }

    /**
     * Reads a tax such as:
     *
     * "taxe": {
     *         "ref_taxe": "TVA20",
     *         "mt_taxe": "10,3"
     * }
     */
    public static LMBTaxe fromJSONObject(JSONObject taxeObject) {
        // Only the reference and amount are set; id, family and other columns stay empty.
        LMBTaxe ret = new LMBTaxe();
        ret.setData(REF_TAXE, GetterUtil.getString(taxeObject, REF_TAXE));
        ret.setData(MT_TAXE, GetterUtil.getString(taxeObject, MT_TAXE));
        return ret;
    }

    public String getRefTaxe(){
        return getDataAsString(REF_TAXE);
    }

    public boolean isTva() {
        return getDataAsString(REF_TAXE).startsWith(TVA);
    }


    public BigDecimal getTvaValue(){
        if(StringUtils.isBlank(getRefTaxe())){
            return BigDecimal.ZERO;
        }
        // The rate after the prefix is rounded half up to the currency's decimal count, e.g.
        // "TVA5.5" with two decimals gives 5.50.
        BigDecimal bd = GetterUtil.getBigDecimal(getRefTaxe().substring(3));
        return bd.setScale(DeviseHolder.getNbDeviseDecimals(), BigDecimal.ROUND_HALF_UP);
    }

    public static JSONObject toJSONObject(LMBTaxe taxe) {
        JSONObject ret = new JSONObjectParcelable();
        try {
            ret.put(REF_TAXE, taxe.getDataAsString(REF_TAXE));
            ret.put(MT_TAXE, taxe.getDataAsString(MT_TAXE));
        } catch (JSONException ignored) {}
        return ret;
    }

    public static JSONArray toJSONArray(List<LMBTaxe> taxes) {
        JSONArray ret = new JSONArrayParcelable();
        for (LMBTaxe taxe : taxes) {
            ret.put(toJSONObject(taxe));
        }
        return ret;
    }

    public static String toString(List<LMBTaxe> taxes) {
        return toJSONArray(taxes).toString();
    }

    public boolean isSameAs(LMBTaxe other) {
        // Compares rates only, so two distinct rows with the same rate are the same, and NO_TVA
        // matches any zero-rate tax.
        return other != null && other.getTvaValue().compareTo(getTvaValue()) == 0;
    }

    @Override
    public int compare(LMBTaxe lhs, LMBTaxe rhs) {
        // Subtracts calculation orders, so a lower ordre_calcul sorts first.
        return lhs.getDataAsInt(ORDRE_CALCUL) - rhs.getDataAsInt(ORDRE_CALCUL);
    }

    @Override
    public int hashCode() {
        // Truncates the rate, so 5.5 and 5.0 share hash 5; equal rates still give equal hashes,
        // which keeps hashing consistent with equals.
        return getTvaValue().intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof LMBTaxe){
            return isSameAs((LMBTaxe) obj);
        }
        return super.equals(obj);
    }

    @Override
    public LMBEvent.Type save(boolean shouldBeSentToServer) {
        // Runs first so that VAT rows get their derived fields before the row is stored.
        checkParams();
        return super.save(shouldBeSentToServer);
    }

    public void checkParams() {
        String currentRefTaxe = getRefTaxe();
        if(currentRefTaxe.startsWith(TVA)){
            // The abbreviation becomes the full reference, so a tax built by newTVA(20) with
            // abbreviation "20.0" is saved as "TVA20" with label "TVA 20%"; non-VAT references are
            // left untouched.
            setData(ABREVIATION, currentRefTaxe);
            setData(FAMILLE, TVA);
            setData(ORDRE_CALCUL, 10);
            setData(ACTIVE, 1);
            setData(LIB, TVA + " " + currentRefTaxe.substring(3) + "%");
        }
    }

    /**
     * Returns the first VAT found in a JSON tax list, or NO_TVA when there is none or the string
     * cannot be parsed.
     */
    public static LMBTaxe getTva(String taxesStr){
        List<LMBTaxe> taxes = fromString(taxesStr);
        for (LMBTaxe taxe : taxes) {
            if(taxe.getDataAsString(REF_TAXE).startsWith(TVA)){
                return taxe;
            }
        }
        return NO_TVA;
    }

    public void delete() {
        // The DELETE event is sent before the row is removed from the database.
        send(LMBEvent.Type.DELETE);
        QueryExecutor.delete(this);
    }

    public BigDecimal ttcToHt(BigDecimal prixAmount){
        // HT = TTC / (1 + rate/100), kept at the input's scale and rounded half up; e.g. 12.00 at
        // rate 20.00 gives 12.00 / 1.2000 = 10.00.
        return prixAmount.divide(BigDecimal.ONE.add(getTvaValue().movePointLeft(2)), prixAmount.scale(), BigDecimal.ROUND_HALF_UP).setScale(prixAmount.scale());
    }

    public boolean hasRefTaxe(String refTaxeATester) {
        return getRefTaxe().equals(refTaxeATester);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing is left entirely to the base class, matching the private constructor that reads
        // through super(in).
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<LMBTaxe> CREATOR = new Parcelable.Creator<LMBTaxe>() {
        public LMBTaxe createFromParcel(Parcel in) {
            return new LMBTaxe(in);
        }

        public LMBTaxe[] newArray(int size) {
            return new LMBTaxe[size];
        }
    };

    private LMBTaxe(Parcel in) {
        super(in);
    }

    @Override
    public int getIdRefType() {
        return 41;
    }
}
