/*
 * A delivery-note line that adds an ordered quantity and a norm JSON object to a standard document
 * line. Constructors that take an article use the article's calculation mode when it is set, and
 * the given mode otherwise. When Legislation is active, Legislation.initNorme is called for the
 * new line, and initNormeNFDatas fills the norm through the NFUtils helpers. The ordered quantity
 * and the norm are persisted with the parent's columns and parcelled after the parent's fields.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBDocLineBlc extends LMBDocLineStandard implements DocContentNormeNFBehavior{

    public static final String SQL_TABLE = "blcs_contenu";
    public static final String TYPE_OP_BLC = "Blc";

    public static final String PRIMARY = "id_blc_contenu";
    public static final String PARENT_ID_BLC_CONTENU = "parent_id_blc_contenu";
    public static final String QTE_COMMANDEE = "qte_commandee";

    /**
     * Ordered quantity, persisted under qte_commandee.
     */
    private BigDecimal qty_commandee;

    /**
     * Norm data; getNorme calls toString on it, so it must be non-null there.
     */
    private JSONObject norme;

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public LMBDocLineBlc(long bdId, LMDocument.MODE_CALCUL modeCalcul, JSONObject line) {
        super(bdId, modeCalcul, line);
        this.norme = GetterUtil.getJson(line, "norme");
        this.qty_commandee = GetterUtil.getBigDecimal(line, QTE_COMMANDEE);
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_BLC_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
    }

    /**
     * Delegates with the article's taxes and an empty characteristics list.
     */
    public LMBDocLineBlc(long bdId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle article, BigDecimal qty, DetailPuObject puObject, BigDecimal qtyCommandee, BigDecimal antePrime, String description, int feeNd) {
        this(bdId, article.getMode_calcul() != null ? article.getMode_calcul() : modeCalcul, article, qty, puObject, qtyCommandee, antePrime, description, article.getTaxes(), new ArrayList<>(), feeNd);
    }

    public LMBDocLineBlc(long bcId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle article, BigDecimal quantity, DetailPuObject puObject, BigDecimal qtyCommandee, BigDecimal antePrime, String description, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int feeNd) {
        super(bcId, article.getMode_calcul() != null ? article.getMode_calcul() : modeCalcul, null, article, quantity, puObject, antePrime, description, taxes, caracs, feeNd, 1);
        this.qty_commandee = qtyCommandee;
        // Starts empty so that initNorme and initNormeNFDatas have an object to fill.
        this.norme = new JSONObject();
        if (Legislation.isActive()) {
            Legislation.getInstance().initNorme(this);
        }
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = super.getMapForPersistency();
        map.put(QTE_COMMANDEE, qty_commandee);
        // The JSONObject itself is put in the map, not its string form.
        map.put("norme", norme);
        return map;
    }

    @Override
    public String getNorme() {
        return norme.toString();
    }

    @Override
    public void initNormeNFDatas() {

        try {
            norme = NFUtils.getNorme(getNorme());

            NFUtils.addCodeTarif(norme, getArticle().getDataAsLong("id_tarif"));
            NFUtils.addCodeOp(norme, getTypeOp());
            NFUtils.addTypeOp(norme, getTypeOp());
            NFUtils.addNormeName(norme, "norme");
            NFUtils.addCodeOperateur(norme, getVendeur());
            NFUtils.addGDH(norme);
            NFUtils.addCodeCentreProfit(norme);
            NFUtils.addCodeCaisse(norme);

        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String getTypeOp() {
        return CommonsCore.getResourceString(R.string.label_doc_display_blc);
    }

    public BigDecimal getQtyCommandee() {
        return qty_commandee;
    }

    public void setQtyCommandee(BigDecimal qty_commandee) {
        this.qty_commandee = qty_commandee;
    }

    @Override
    public String getSqlTableDocument() {
        return "blcs";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_blc";
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_BLC_LINE;
    }

    /**
     * The order must match LMBDocLineBlc(Parcel): parent fields first, then qty_commandee, then norme.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(qty_commandee);
        // A null norm is written as a null string, and LMBDocLineBlc(Parcel) leaves norme null in
        // that case.
        dest.writeString(norme != null ? norme.toString() : null);
    }

    protected LMBDocLineBlc(Parcel in) {
        super(in);
        this.qty_commandee = (BigDecimal) in.readSerializable();
        String normeJson = in.readString();
        // norme stays null when the string is null or fails to parse; a parse failure is only
        // logged.
        if (normeJson != null) {
            try {
                this.norme = new JSONObject(normeJson);
            } catch (JSONException e) {
                Log_Dev.nf.w(getClass(), "LMBDocLineBlc", "Problème lors de la lecture du JSON de norme " + e.getMessage());
            }
        }
    }

    /**
     * Lets Android rebuild LMBDocLineBlc instances from a Parcel.
     */
    public static final Creator<LMBDocLineBlc> CREATOR = new Creator<LMBDocLineBlc>() {
        @Override
        public LMBDocLineBlc createFromParcel(Parcel in) {
            return new LMBDocLineBlc(in);
        }

        @Override
        public LMBDocLineBlc[] newArray(int size) {
            return new LMBDocLineBlc[size];
        }
    };

}
