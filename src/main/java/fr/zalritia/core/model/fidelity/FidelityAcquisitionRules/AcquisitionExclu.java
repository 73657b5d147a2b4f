/*
 * Computes ratio-based points on the sale's total after removing excluded lines. Excluded lines
 * are those with a promotion, those with a non-loyalty discount, and those whose article id, ERP
 * reference or general category is listed. fromParams builds the rule from the first calculs entry
 * and the exclusion keys. applyFidelityRule walks the standard lines, subtracts each excluded
 * line's amount including global discount, floors the rest at zero and divides by the ratio, and
 * the parent multiplies that quotient by the points per ratio. The Parcel methods carry the two
 * flags and three lists after the parent's ratio fields.
 */
package fr.zalritia.core.model.fidelity.FidelityAcquisitionRules;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcquisitionExclu extends AcquisitionReduction{
    public final static String REF_PAR_EURO_EXCLU = "par_euro_hors_exclus";

    public static final String CALCULS = "calculs";
    public static final String EXCLUDE_REMISE = "exclude_remises";
    public static final String EXCLUDE_PROMOTION = "exclude_promos";
    public static final String EXCLUDE_ARTICLES_ID = "exclude_articles_id";
    public static final String EXCLUDE_ARTICLES_REF = "exclude_articles_ref";
    public static final String EXCLUDE_CATEGS = "exclude_categs";

    private boolean isRemiseExclude = false;
    private boolean isPromotionExclude = false;

    private List<Long> articlesIdExclude;
    private List<String> articlesRefExclude;
    private List<Long> categsIdExclude;


    /**
     * The three lists are kept as given and are read with contains in applyFidelityRule, so none
     * may be null there.
     */
    public AcquisitionExclu(BigDecimal ratio, BigDecimal nbPoints, boolean isRemiseExclude, boolean isPromoExclude, List<Long> articlesIdExclude, List<String> articlesRefExclude, List<Long> categsExclude) {
        super(ratio, nbPoints);
        this.isRemiseExclude = isRemiseExclude;
        this.isPromotionExclude = isPromoExclude;
        this.articlesIdExclude = articlesIdExclude;
        this.articlesRefExclude = articlesRefExclude;
        this.categsIdExclude = categsExclude;
    }


    /**
     * Reads ratio_point_euro and nb_points from the first element of calculs, then the two
     * exclusion flags and the three exclusion arrays as lists. A JSONException is printed and null
     * is returned, so callers must cope with a null rule.
     */
    public static AcquisitionExclu fromParams(JSONObject params){
        try {
            JSONArray calculsArray = GetterUtil.getJsonArray(params, CALCULS);
            JSONObject calculsData = calculsArray.getJSONObject(0);
            BigDecimal ratio = new BigDecimal(calculsData.get("ratio_point_euro").toString());
            BigDecimal nbPoints = new BigDecimal(calculsData.get("nb_points").toString());

            boolean isRemiseExclude = GetterUtil.getBoolean(params, EXCLUDE_REMISE );
            boolean isPromoExclude = GetterUtil.getBoolean(params, EXCLUDE_PROMOTION );
            List<Long> articlesIdExclude = GetterUtil.arrayAsLongs(GetterUtil.getJsonArray(params, EXCLUDE_ARTICLES_ID));
            List<String> articlesRefExclude = GetterUtil.arrayAsString(GetterUtil.getJsonArray(params, EXCLUDE_ARTICLES_REF));
            List<Long> categsExclude = GetterUtil.arrayAsLongs(GetterUtil.getJsonArray(params, EXCLUDE_CATEGS));

            return new AcquisitionExclu(ratio, nbPoints, isRemiseExclude, isPromoExclude, articlesIdExclude, articlesRefExclude, categsExclude);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String getRefKey() {
        return REF_PAR_EURO_EXCLU;
    }

    @Override
    public RatioAcquisitionDetails applyFidelityRule(LMDocument doc) {

        // Starts from the full total including tax; loyalty payments are not deducted in this
        // rule.
        BigDecimal total = doc.getMontantTTC();

        List<LMBDocLine> docLines = doc.getDocLines();
        Log_Dev.client.d(getClass(), "applyFidelityRule", "Montant de la vente " + total);
        Log_Dev.client.d(getClass(), "applyFidelityRule", "Paramétrage de la fid :  " +
                " isPromotionExclude " + isPromotionExclude +
                " / isRemiseExclude " + isRemiseExclude +
                " / articlesIdExclude " + SQLUtils.format(articlesIdExclude) +
                " / articlesRefExclude " + SQLUtils.format(articlesRefExclude) +
                " / categsIdExclude " + SQLUtils.format(categsIdExclude));

        for (LMBDocLine docLine : docLines) {
            // Only standard lines carry an article, so only they can be excluded; other line kinds
            // stay in the total.
            if(docLine  instanceof LMBDocLineStandard){
                LMBDocLineStandard  line = (LMBDocLineStandard) docLine;
                LMBArticle article = line.getArticle();

                boolean exclude = false;

                // The promotion test only sets a flag; the chain below decides, and the flag
                // counts only through its last branch, when no other reason matched.
                if(article.hasPromo() && isPromotionExclude){
                    exclude = true;
                    Log_Dev.client.d(getClass(), "applyFidelityRule", "Article en promo exclus " + article.getLibelle());
                }

                // Reasons are tried in order and only the first match is logged; whichever
                // matches, the line's amount is subtracted once. A line matching nothing and not
                // flagged for promotion is skipped by continue.
                if(line.haveRemiseNotFid() && isRemiseExclude) {
                    Log_Dev.client.d(getClass(), "applyFidelityRule", "Article remisé exclus " + article.getLibelle());
                }else if (articlesIdExclude.contains(article.getDataAsLong("id_article"))) {
                    Log_Dev.client.d(getClass(), "applyFidelityRule", "Article id exclus " + article.getDataAsLong("id_article"));
                }else if (articlesRefExclude.contains(article.getDataAsString("ref_erp"))) {
                    Log_Dev.client.d(getClass(), "applyFidelityRule", "Article ref erp exclus " + article.getDataAsString("ref_erp"));
                }else if (categsIdExclude.contains(article.getIdCategGeneral())) {
                    Log_Dev.client.d(getClass(), "applyFidelityRule", "Categorie exclue exclus " + article.getIdCateg());
                } else if (!exclude){
                    continue;
                }

                // The amount removed is the line's total including its share of the global
                // discount.
                BigDecimal withGlobale = line.getMontantTtcWithGlobale();
                total = total.subtract(withGlobale);
                Log_Dev.client.d(getClass(), "applyFidelityRule", "Montant exclus : " + withGlobale);
            }
        }

        Log_Dev.client.d(getClass(), "applyFidelityRule", "Montant autorisé pour la remise : " + total );

        // A negative remainder is floored at zero so it yields no points.
        if(total.compareTo(BigDecimal.ZERO) < 0) total = BigDecimal.ZERO;
        // divide with the int 2 uses the legacy ceiling rounding mode at the scale of total; a
        // zero ratio throws ArithmeticException. Example: total 100.00 with a 30.00 promo line
        // excluded leaves 70.00; ratio 10 gives 7.00, and nbPoints 2 then gives 14.00 points.
        BigDecimal quotient =  total.divide(ratio, 2);

        return new RatioAcquisitionDetails(quotient, nbPoints);
    }

    /**
     * Reads in the exact order writeToParcel wrote: the parent's ratio fields, the discount flag,
     * the promotion flag, the id list, the reference list, then the category list.
     */
    protected AcquisitionExclu(Parcel in) {
        super(in);
        this.isRemiseExclude = in.readInt() != 0;
        this.isPromotionExclude = in.readInt() != 0;
        this.articlesIdExclude = in.readArrayList(Long.class.getClassLoader());
        this.articlesRefExclude = in.createStringArrayList();
        this.categsIdExclude = in.readArrayList(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Flags go out as 1 or 0 because the constructor reads them back with readInt.
        dest.writeInt(isRemiseExclude ? 1 : 0);
        dest.writeInt(isPromotionExclude ? 1 : 0);
        dest.writeList(articlesIdExclude);
        dest.writeStringList(articlesRefExclude);
        dest.writeList(categsIdExclude);
    }

    /**
     * Lets Android rebuild the rule from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<AcquisitionExclu> CREATOR = new Parcelable.Creator<AcquisitionExclu>() {
        @Override
        public AcquisitionExclu createFromParcel(Parcel source) {
            return new AcquisitionExclu(source);
        }

        @Override
        public AcquisitionExclu[] newArray(int size) {
            return new AcquisitionExclu[size];
        }
    };
}
