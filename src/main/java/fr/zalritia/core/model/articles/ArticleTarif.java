/*
 * Models one price level of an article: a tariff id, unit prices excluding and including tax, a
 * list of sales taxes and the minimum quantity the price applies to. It can be built from a JSON
 * object or a row map, written back to JSON, saved to and read from the articles_tarifs SQLite
 * table, and passed through Android parcels. selectFor turns each stored row into a JSONObject and
 * feeds it to the JSON constructor, so the column names and the JSON keys are the same constants.
 * Taxes are stored as one string column produced by LMBTaxe.toString and parsed back by
 * LMBTaxe.fromString.
 */
package fr.zalritia.core.model.articles;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.utils.GetterUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleTarif implements Parcelable, Serializable {
    /**
     * These names serve both as SQLite column names and as JSON keys, which is what lets a
     * database row map go straight into the JSON constructor.
     */
    public static final String PRIMARY = "id_article_tarif";
    public static final String ID_ARTICLE = "id_article";
    public static final String ID_TARIF = "id_tarif";
    public static final String PU_HT = "pu_ht";
    public static final String PU_TTC = "pu_ttc";
    public static final String LISTE_TAXES_VENTE = "liste_taxes_vente";
    public static final String QTE = "qte";

    public static final String SQL_TABLE = "articles_tarifs";

    private Long idTarif;
    private BigDecimal puHT;
    private BigDecimal puTTC;
    private List<LMBTaxe> taxes;
    private Integer qte;

    public ArticleTarif(JSONObject data){
       // Each field is read through GetterUtil, so the key lookups match what toJSON and save
       // write.
       this.idTarif = GetterUtil.getLong(data, ID_TARIF);
       this.puHT = GetterUtil.getBigDecimal(data, PU_HT);
       this.puTTC = GetterUtil.getBigDecimal(data, PU_TTC);
        taxes = LMBTaxe.fromString(GetterUtil.getString(data, LISTE_TAXES_VENTE));
        // The quantity is read with 1 given as the extra argument, the same quantity the
        // four-argument constructor uses.
        this.qte = GetterUtil.getInt(data, QTE, 1);
    }

    public ArticleTarif(long tarifId, BigDecimal puTTC, BigDecimal puHT, List<LMBTaxe> taxes) {
        this(tarifId, puTTC, puHT, taxes, 1);
    }

    public ArticleTarif(long tarifId, BigDecimal puTTC, BigDecimal puHT, List<LMBTaxe> taxes, int qte) {
        this.idTarif = tarifId;
        this.puTTC = puTTC;
        this.puHT = puHT;
        this.taxes = taxes;
        this.qte = qte;
    }

    public ArticleTarif() {}

    /**
     * The quantity is not written here, so this JSON carries only the tariff id, both prices and
     * the tax string; a JSONException while filling it is printed and the partly filled object is
     * returned.
     */
    public JSONObjectParcelable toJSON(){
        JSONObjectParcelable data = new JSONObjectParcelable();
        try {
            data.put(ID_TARIF, idTarif);
            data.put(PU_HT, puHT);
            data.put(PU_TTC, puTTC);
            data.put(LISTE_TAXES_VENTE, LMBTaxe.toString(taxes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public long getIdTarif(){
        return idTarif;
    }

    public BigDecimal getPuHT() {
        return puHT;
    }

    public BigDecimal getPuTTC() {
        return puTTC;
    }

    public void setPuHT(BigDecimal puHT) {
        this.puHT = puHT;
    }

    public void setPuTTC(BigDecimal puTTC) {
        this.puTTC = puTTC;
    }

    public void setQte(int qte){this.qte = qte;}

    public List<LMBTaxe> getTaxes(){
        return this.taxes;
    }

    public void setTaxes(List<LMBTaxe> taxes) {
        this.taxes = taxes;
    }

    public int getQte(){return qte;}

    /**
     * Returns the first tax whose isTva is true, or null when the list holds none; the list must
     * not be null.
     */
    public LMBTaxe getTva(){
        LMBTaxe tva = null;
        for(LMBTaxe taxe: taxes){
            if(taxe.isTva()){
                tva = taxe;
                break;
            }
        }
        return tva;
    }

    /**
     * Replaces the first VAT entry with the given one, or appends it when none exists; the loop
     * breaks right after changing the list so iteration never continues over the modified
     * collection.
     */
    public void upsertTVA(LMBTaxe tva){
        boolean replace = false;
        for(LMBTaxe taxe: taxes){
            if(taxe.isTva()){
                replace = true;
                taxes.remove(taxe);
                taxes.add(tva);
                break;
            }
        }
        if(!replace){
            taxes.add(tva);
        }
    }

    /**
     * Removes only the first VAT entry found and breaks at once for the same reason as in
     * upsertTVA.
     */
    public void removeTva(){
        for(LMBTaxe taxe: taxes){
            if(taxe.isTva()){
                taxes.remove(taxe);
                break;
            }
        }
    }

    public void save(Long idArticle) {
        ContentValues values = new ContentValues();
        values.put(ID_ARTICLE, idArticle);
        values.put(ID_TARIF, idTarif);
        values.put(QTE, qte);
        // toPlainString keeps the stored text free of exponent notation, for example a value of
        // 1E+2 is stored as "100".
        values.put(PU_HT, puHT.toPlainString());
        values.put(PU_TTC, puTTC.toPlainString());
        values.put(LISTE_TAXES_VENTE, LMBTaxe.toString(taxes));
        // With CONFLICT_REPLACE, a row that clashes with an existing one on a table constraint
        // replaces it instead of failing, so saving the same tariff again overwrites it.
        DatabaseMaster.getInstance().insert(SQL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static List<ArticleTarif> selectFor(Long idArticle){
        // The article id is concatenated into the SQL text; a null id yields the text "null" in
        // the condition.
        List<HashMap<String, Object>> tarifs = QueryExecutor.rawSelect("SELECT * FROM " + SQL_TABLE + " WHERE " + ID_ARTICLE + " = " + idArticle);
        List<ArticleTarif> articleTarifs = new ArrayList<>();
        for(HashMap<String, Object> tarif : tarifs){
            // Each row map is wrapped as JSON and parsed by the JSON constructor, so the row's
            // column names must match the constants above.
            articleTarifs.add(new ArticleTarif(new JSONObject(tarif)));
        }
        return articleTarifs;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, HT price, TTC price, tax
     * list, quantity; changing one side without the other breaks unparcelling.
     */
    protected ArticleTarif(Parcel in) {
        idTarif = (Long) in.readValue(Long.class.getClassLoader());
        puHT = (BigDecimal) in.readSerializable();
        puTTC = (BigDecimal) in.readSerializable();
        taxes = in.createTypedArrayList(LMBTaxe.CREATOR);
        qte = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(idTarif);
        dest.writeSerializable(puHT);
        dest.writeSerializable(puTTC);
        dest.writeTypedList(taxes);
        dest.writeInt(qte);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ArticleTarif> CREATOR = new Creator<ArticleTarif>() {
        @Override
        public ArticleTarif createFromParcel(Parcel in) {
            return new ArticleTarif(in);
        }

        @Override
        public ArticleTarif[] newArray(int size) {
            return new ArticleTarif[size];
        }
    };

    /**
     * Copies the tax list into a new ArrayList so upsertTVA or removeTva on the copy leave the
     * source list unchanged; the BigDecimal prices, which are immutable, and the LMBTaxe objects
     * are shared.
     */
    public static ArticleTarif copyOf(ArticleTarif articleTarif){
        return new ArticleTarif(articleTarif.idTarif, articleTarif.puTTC, articleTarif.puHT, new ArrayList<>(articleTarif.taxes), articleTarif.qte);
    }


}
