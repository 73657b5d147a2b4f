/*
 * Awards loyalty points per article category. For each sale line, the article's category is looked
 * up in the database, and if the rule's map holds a points value for that category, quantity times
 * that value is added to the total. The map is one JSON object built by fromParams from a params
 * array. It is keyed by category id as a string, plus a "mode" entry that selects which category
 * column is queried. toJsonArray turns the map back into a params array, and the Parcel
 * constructor and writeToParcel carry it as a JSON string.
 */
package fr.zalritia.core.model.fidelity.FidelityAcquisitionRules;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fidelityDetails.ResumeAcquisition;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcquisitionCategArticle extends FideliteAcquisitionRule {
    public static final String REF_CATEG_ARTICLE = "article_categ_spe";

    private static final String NB_POINTS = "nb_points";
    private static final String MODE = "mode";
    private static final String ID_ART_CATEG_GENERAL = "id_art_categ_general";
    private static final String ID_CATEG = "id_catalogue_categorie";

    // JSONObject contenant clé valeur idCatego-nbPoints
    private JSONObject idCategAndPoints;

    /**
     * The map is kept as given; getAcquisitionResumeFor reads its mode entry and category keys in
     * the form fromParams produces.
     */
    public AcquisitionCategArticle(JSONObject idCategAndPoints){
        this.idCategAndPoints = idCategAndPoints;
    }

    /**
     * Each element becomes one entry keyed by its category id as a string, valued with its
     * nb_points; a later element with the same id overwrites an earlier one. Only the first
     * element sets the mode: id_catalogue_categorie if it has that key, id_art_categ_general
     * otherwise. An element missing a needed key is printed and skipped, and if that is the first,
     * no mode is stored. Example: [{id_catalogue_categorie:12, nb_points:5}] gives
     * {mode:id_catalogue_categorie, "12":5}.
     */
    public static AcquisitionCategArticle fromParams(JSONArray params){
        JSONObject newParams = new JSONObject();

        for (int i = 0; i < params.length(); i++) {
            try {
                JSONObject dataLigne = params.getJSONObject(i);
                if(dataLigne.has(ID_CATEG)){
                    if(i == 0) newParams.put(MODE, ID_CATEG);
                    newParams.put(GetterUtil.getString(dataLigne.get(ID_CATEG)), dataLigne.get(NB_POINTS));
                }else{
                    if(i == 0) newParams.put(MODE, ID_ART_CATEG_GENERAL);
                    newParams.put(GetterUtil.getString(dataLigne.get(ID_ART_CATEG_GENERAL)), dataLigne.get(NB_POINTS));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new AcquisitionCategArticle(newParams);
    }

    @Override
    protected String getRefKey() {
        return REF_CATEG_ARTICLE;
    }

    @Override
    public JSONArray toJsonArray() {
        JSONArrayParcelable json = new JSONArrayParcelable();
        JSONObjectParcelable jsonObject = new JSONObjectParcelable();
        try {
            jsonObject.put("ref_regle", this.getRefKey());
            JSONArray jsonParams = new JSONArray();
            // Every key becomes one params object, the mode entry included, each written under
            // id_catalogue_categorie whatever the mode; a key that fails to read is skipped.
            Iterator<String> keys = idCategAndPoints.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = idCategAndPoints.get(key);
                    JSONObject o = new JSONObject();
                    o.put(ID_CATEG, key);
                    o.put(NB_POINTS, value);
                    jsonParams.put(o);
                } catch (JSONException ignored) {}
            }
            jsonObject.put("params", jsonParams);
            json.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    @Override
    public BigDecimal getNbPointsToWin(LMDocument doc) {
        // Uses the resume's total, so both methods always agree.
        ResumeAcquisition acquisitionResumeFor = getAcquisitionResumeFor(doc);
        return acquisitionResumeFor.getWonPoints();
    }

    @Override
    public ResumeAcquisition getAcquisitionResumeFor(LMDocument doc) {
        BigDecimal nbPoints = BigDecimal.ZERO;

        List<LMBDocLineStandard> contentList = doc.getContentList();
        // One database query runs per line, chosen by the stored mode: the article's principal
        // category in articles_categories, or any other mode value, its general category in
        // articles.
        for (LMBDocLineStandard line : contentList) {
            line.getArticle().getKeyValue();
            String idCateg = "";
            if (GetterUtil.getString(idCategAndPoints, MODE).equals(ID_CATEG)) {
                idCateg = QueryExecutor.rawSelectValue("SELECT " + ID_CATEG + " FROM articles_categories WHERE principal = 1 AND id_article = " + line.getArticle().getKeyValue());
            } else {
                idCateg = QueryExecutor.rawSelectValue("SELECT " + ID_ART_CATEG_GENERAL + " FROM articles WHERE id_article = " + line.getArticle().getKeyValue());
            }

            // Lines whose article has no category, or a category with no entry in the map, add
            // nothing. Example: map {"12": 5} and a line of quantity 3 in category 12 add 15
            // points.
            if (StringUtils.isNotBlank(idCateg) && idCategAndPoints.has(idCateg)){
                try {
                    BigDecimal nbPointsPerUnity = GetterUtil.getBigDecimal(idCategAndPoints.getString(idCateg));

                    BigDecimal qtyInti = line.getQuantity();

                    nbPoints = nbPoints.add(qtyInti.multiply(nbPointsPerUnity));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // No calculation detail is given for this rule, only the summed points.
        return new ResumeAcquisition(nbPoints, "");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null map is written as a null string so the Parcel constructor can leave the field
        // null.
        dest.writeString(idCategAndPoints == null ? null : idCategAndPoints.toString());
    }

    /**
     * Reads in writeToParcel's order, the parent's fields first and then the map; unparsable JSON
     * is printed and leaves the map null.
     */
    protected AcquisitionCategArticle(Parcel in) {
        super(in);
        String idCategAndPointsJson = in.readString();
        if (idCategAndPointsJson != null) {
            try {
                idCategAndPoints = new JSONObject(idCategAndPointsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the rule from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<AcquisitionCategArticle> CREATOR = new Parcelable.Creator<AcquisitionCategArticle>() {
        @Override
        public AcquisitionCategArticle createFromParcel(Parcel source) {
            return new AcquisitionCategArticle(source);
        }

        @Override
        public AcquisitionCategArticle[] newArray(int size) {
            return new AcquisitionCategArticle[size];
        }
    };
}
