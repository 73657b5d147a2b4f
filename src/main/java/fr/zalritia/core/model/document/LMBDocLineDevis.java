/*
 * Represents one quote line (devis_contenu): a standard document line that adds only the
 * legislation JSON in norme and maps itself to the quote table and key names. It is built from a
 * persisted JSON row or from an article with pricing data. initNormeNFDatas fills norme with
 * tariff, operation, seller, GDH, profit centre and cash register data.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBDocLineDevis extends LMBDocLineStandard implements DocContentNormeNFBehavior {
    public static final String PRIMARY = "id_devis_contenu";
    public static final String SQL_TABLE = "devis_contenu";
    public static final String PARENT_ID_DEVIS_CONTENU = "parent_id_devis_contenu";

    /**
     * Unparceling goes through the protected constructor, which restores only superclass state.
     */
    public static final Parcelable.Creator<LMBDocLineDevis> CREATOR = new Parcelable.Creator<LMBDocLineDevis>() {
        @Override
        public LMBDocLineDevis createFromParcel(Parcel in) {
            return new LMBDocLineDevis(in);
        }

        @Override
        public LMBDocLineDevis[] newArray(int size) {
            return new LMBDocLineDevis[size];
        }
    };

    /**
     * Only the JSON constructor sets this, so it can be null, which getNorme allows for.
     */
    private JSONObject norme;

    public LMBDocLineDevis(long idDocument, LMDocument.MODE_CALCUL modeCalcul, JSONObject json) {
        super(idDocument, modeCalcul, json);
        this.norme = GetterUtil.getJson(json, "norme");
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_DEVIS_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
    }

    /**
     * The article's calculation mode overrides the given mode when it is not null; norme is left
     * null.
     */
    public LMBDocLineDevis(long parentId, LMDocument.MODE_CALCUL mode, LMBArticle article, BigDecimal puVendu, DetailPuObject detail, BigDecimal qteVendue, String comment, List<LMBTaxe> lesTaxes, List<DocLineCarac> lesCarac, int numLine, long idTarif){
        super(
                parentId,
                article.getMode_calcul()!=null ? article.getMode_calcul() : mode,
                null,
                article,
                puVendu,
                detail,
                qteVendue,
                comment,
                lesTaxes,
                lesCarac,
                numLine,
                idTarif
        );
    }

    /**
     * Nothing beyond the superclass is read, so norme is null after unparceling.
     */
    protected LMBDocLineDevis(Parcel in) {
        super(in);
    }

    @Override
    public String getSqlTableDocument() {
        return "devis";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_devis";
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
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_DEVIS_LINE;
    }

    @Override
    public String getNorme() {
        // An empty string stands for a line with no norme.
        return norme != null ? norme.toString() : "";
    }

    @Override
    public void initNormeNFDatas() {
        try {
            this.norme = NFUtils.getNorme(getNorme());
            NFUtils.addCodeTarif(norme, this.getIdTarif());
            NFUtils.addCodeOp(norme, getTypeOp());
            NFUtils.addTypeOp(norme, getTypeOp());
            NFUtils.addNormeName(norme, "norme");
            NFUtils.addCodeOperateur(norme, getVendeur());
            NFUtils.addGDH(norme);
            NFUtils.addCodeCentreProfit(norme);
            NFUtils.addCodeCaisse(norme);
        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme "+ e.getMessage());
            e.printStackTrace();
        }
    }

}
