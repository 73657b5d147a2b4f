/*
 * Invoice line stored in "factures_contenu", built on the standard line and linked to the
 * "factures" parent table through "id_facture". It supplies the table, key, parent and UUID column
 * names the parent class needs. Constructors that take an article let the article's own
 * calculation mode override the one passed in. initContenuNF fills the NF525 line fields from
 * amounts, tax and article. initNormeNFDatas builds the per-line norme JSON, which getNorme
 * exposes as a string. Parcel support adds no state beyond the parent's.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LMBDocLineFacture extends LMBDocLineStandard implements DocContentNormeNFBehavior {

    public static final String TYPE_OP_FACTURE = "Facture";
    public static final String SQL_TABLE = "factures_contenu";
    public static final String UUID_FACTURE_CONTENU = "uuid_facture_contenu";
    public static final String PARENT_ID_FACTURE_CONTENU = "parent_id_facture_contenu";
    public static final String PRIMARY = "id_facture_contenu";

    /**
     * Passes the given calculation mode unchanged, unlike the article constructors, where a
     * non-null article mode wins.
     */
    public LMBDocLineFacture(long parentId, LMDocument.MODE_CALCUL modeCalcul, JSONObject jsonObject){
        super(parentId, modeCalcul, jsonObject);
    }

    /**
     * The mode argument is used only when the article's mode is null; a null article throws here.
     */
    public LMBDocLineFacture(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMDocument.SourceAddArticle source, LMBArticle lmbArticle, BigDecimal quantity, DetailPuObject detailPu, BigDecimal montantRemise, String libelle, List<LMBTaxe> taxesLine, List<DocLineCarac> caracLine, int index, long parentDoc) {
        super(parentId, lmbArticle.getMode_calcul() != null ? lmbArticle.getMode_calcul() : modeCalcul, source,  lmbArticle, quantity, detailPu, montantRemise, libelle, taxesLine, caracLine, index, parentDoc);
    }

    /**
     * Delegates with a null source and an empty seller list; the target checks the article's mode
     * again, which gives the same result.
     */
    public LMBDocLineFacture(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle lmbArticle, BigDecimal quantity, DetailPuObject detailPu, BigDecimal montantRemise, String libelle, List<LMBTaxe> taxesLine,  List<DocLineCarac> caracLine, int index, long parentDoc){
        this(parentId, lmbArticle.getMode_calcul() != null ? lmbArticle.getMode_calcul() : modeCalcul, null, lmbArticle, quantity, detailPu, montantRemise, libelle, taxesLine, caracLine, index, parentDoc, new ArrayList<VenteLineDetailVendeur>());
    }

    public LMBDocLineFacture(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMDocument.SourceAddArticle source, LMBArticle lmbArticle, BigDecimal quantity, DetailPuObject detailPu, BigDecimal montantRemise, String libelle, List<LMBTaxe> taxesLine, List<DocLineCarac> caracLine, int index, long parentDoc, List<VenteLineDetailVendeur> detailsVendeur) {
        super(parentId, lmbArticle.getMode_calcul() != null ? lmbArticle.getMode_calcul() : modeCalcul, source, lmbArticle, quantity, detailPu, montantRemise, libelle, taxesLine, caracLine, index, parentDoc);
    }

    /**
     * Takes prices and discounts from a DetailLineHelper rather than as separate arguments.
     */
    public LMBDocLineFacture(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle fromArticle, DetailLineHelper detailLine, BigDecimal quantity, String libelle, List<LMBTaxe> taxesLine, List<DocLineCarac>  caracLine, int index, long parentDoc) {
        super(parentId, fromArticle.getMode_calcul() != null ? fromArticle.getMode_calcul() : modeCalcul, fromArticle, detailLine, quantity, libelle, taxesLine, caracLine, index, parentDoc);
    }

    @Override
    public String getUuidCol() {
        return UUID_FACTURE_CONTENU;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_FACTURE_LINE;
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_FACTURE_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
    }

    /**
     * Parent invoice table; it pairs with the "id_facture" key column returned below.
     */
    @Override
    public String getSqlTableDocument() {
        return "factures";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_facture";
    }

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public void initContenuNF(LinkedHashMap<ConstantNF, String> mapDatas) {

        LMBArticle article = getArticle();
        if(article == null){
            return;
        }

        mapDatas.put(ConstantNF.FAC_LIG_PRO_CODE, article.getCodeBarreLmb());
        mapDatas.put(ConstantNF.FAC_LIG_PRO_LIB, getLibelle());
        mapDatas.put(ConstantNF.FAC_LIG_PRO_QTE, String.valueOf(getQuantity()));
        mapDatas.put(ConstantNF.FAC_LIG_UDM, article.getValorisation().getLibelle());
        mapDatas.put(ConstantNF.FAC_LIG_PRO_CPA_TYP, "");
        // The unit price before tax fills both the amount field and the tariff field.
        mapDatas.put(ConstantNF.FAC_LIG_PRO_MHT, String.valueOf(getPuHt()));
        mapDatas.put(ConstantNF.FAC_LIG_PRO_TAR, String.valueOf(getPuHt()));
        BigDecimal remise = BigDecimal.ZERO;
        try{
            // Discount rate in percent, at the dividend's scale and rounded half up. For example,
            // 100.00 undiscounted and 80.00 discounted give 20.00. A zero or null undiscounted
            // amount throws here, and the catch below keeps the value at zero.
            remise = getMontantSansRemises().subtract(getMontantAvecRemise()).multiply(BigDecimal.valueOf(100))
                    .divide(getMontantSansRemises(), RoundingMode.HALF_UP);
        } catch (Exception e){
            // falls back to a zero rate
        }
        // The rate is written as a plain string, for example "20.00", or "0" after the fallback.
        mapDatas.put(ConstantNF.FAC_LIG_PRO_REM_TXX, String.valueOf(remise));
        // The line total before tax fills both the discounted-amount field and the total field.
        mapDatas.put(ConstantNF.FAC_LIG_REM_MHT, String.valueOf(getMontantHt()));
        mapDatas.put(ConstantNF.FAC_LIG_TOT_MHT, String.valueOf(getMontantHt()));
        mapDatas.put(ConstantNF.FAC_LIG_TVA_NID, getTva().getRefTaxe());
        mapDatas.put(ConstantNF.FAC_LIG_TVA_TXX, String.valueOf(getTva().getTvaValue()));
        mapDatas.put(ConstantNF.FAC_LIG_TVA_LIB, getTva().getLibelle());
        mapDatas.put(ConstantNF.FAC_LIG_PRO_TTC, String.valueOf(getPuTtc()));
        // Tax total is derived as the total with tax minus the total without it: 120.00 minus
        // 100.00 gives 20.00.
        mapDatas.put(ConstantNF.FAC_LIG_TVA_TOT, String.valueOf(getMontantTtc().subtract(getMontantHt())));
        mapDatas.put(ConstantNF.FAC_LIG_TOT_TTC, String.valueOf(getMontantTtc()));
        mapDatas.put(ConstantNF.FAC_LIG_BL_REF, "");
        mapDatas.put(ConstantNF.FAC_LIV_DAT, "");
        mapDatas.put(ConstantNF.FAC_LIG_ORI, "");
        // The article's barcode, in addition to the internal barcode written first.
        mapDatas.put(ConstantNF.FAC_LIG_EAN, getArticle().getCodeBarre());
        mapDatas.put(ConstantNF.FAC_LIG_ECT_ID, "");
        mapDatas.put(ConstantNF.FAC_LIG_ECT_TAUX, "");
        mapDatas.put(ConstantNF.FAC_LIG_ECT_MTN, "");
        mapDatas.put(ConstantNF.FAC_LIG_AUT_ID, "");
        mapDatas.put(ConstantNF.FAC_LIG_AUT_TAUX, "");
        mapDatas.put(ConstantNF.FAC_LIG_AUT_MTN, "");
        mapDatas.put(ConstantNF.FAC_PRO_TRK_INF, "");
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
    NORMES
    =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*/

    private JSONObject norme;

    /**
     * Rebuilds the norme from its current string form, which is empty on the first call. It then
     * adds the tariff, the operation code and type (both "Facture"), the name, the operator, GDH,
     * profit-centre and caisse codes. On JSONException it logs the error, and norme keeps whatever
     * was added before the failure.
     */
    @Override
    public void initNormeNFDatas() {
        try {
            norme = LMBDocLine.NFUtils.getNorme(getNorme());
            LMBDocLine.NFUtils.addCodeTarif(norme, getIdTarif());
            LMBDocLine.NFUtils.addCodeOp(norme, getTypeOp());
            LMBDocLine.NFUtils.addTypeOp(norme, getTypeOp());
            LMBDocLine.NFUtils.addNormeName(norme, "norme");
            LMBDocLine.NFUtils.addCodeOperateur(norme, getVendeur());
            LMBDocLine.NFUtils.addGDH(norme);
            LMBDocLine.NFUtils.addCodeCentreProfit(norme);
            LMBDocLine.NFUtils.addCodeCaisse(norme);
        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Empty string when no norme has been built yet; initNormeNFDatas feeds this value back into
     * NFUtils.getNorme.
     */
    @Override
    public String getNorme() {
        return norme != null ? norme.toString() : "";
    }

    @Override
    public String getTypeOp() {
        return TYPE_OP_FACTURE;
    }

    /**
     * Removes the purchase amounts the parent map carries and adds the inherited infos_supp field
     * under the same key name.
     */
    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = super.getMapForPersistency();
        map.remove("montant_achat_ht");
        map.remove("montant_achat_ttc");
        map.put("infos_supp", infos_supp);
        return map;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the parent's state is written; the Parcel constructor reads it back through super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LMBDocLineFacture(Parcel in) {
        super(in);
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LMBDocLineFacture> CREATOR = new Parcelable.Creator<LMBDocLineFacture>() {
        @Override
        public LMBDocLineFacture createFromParcel(Parcel source) {
            return new LMBDocLineFacture(source);
        }

        @Override
        public LMBDocLineFacture[] newArray(int size) {
            return new LMBDocLineFacture[size];
        }
    };
}
