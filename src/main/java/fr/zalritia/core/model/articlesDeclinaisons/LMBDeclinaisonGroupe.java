/*
 * Database row of a declinaison group: the parent article id and a criteria column holding JSON
 * text. The criteria are parsed lazily into a cached list of ArticleDeclinaison.
 * setArticleDeclinaisons and addDeclinaison change that list and then call writeCriteres, which
 * writes it back into the column, so the list and the column stay in step after these calls. The
 * children are not stored in the group: they are found by querying the articles that carry the
 * group's id with the child status.
 */
package fr.zalritia.core.model.articlesDeclinaisons;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A group of declinaisons (articles_declinaisons_groupes): a parent article and its children, with
 * the characteristics they vary on and the values used (criteres_declinaison, a list of
 * {id_carac, libelle, valeurs}).
 */
public class LMBDeclinaisonGroupe extends LMBMetaModel {
    public static final String SQL_TABLE = "articles_declinaisons_groupes";
    public static final String PRIMARY = "id_declinaison_groupe";
    public static final String ID_ARTICLE_PARENT = "id_article_parent";
    public static final String CRITERES_DECLINAISON = "criteres_declinaison";

    /**
     * Null until getArticleDeclinaisons first runs. Setting CRITERES_DECLINAISON directly through
     * setData does not reset it, so the cache would then hold stale criteria.
     */
    private List<ArticleDeclinaison> articleDeclinaisons;

    public LMBDeclinaisonGroupe() {
        super();
    }

    public LMBDeclinaisonGroupe(HashMap<String, Object> datas) {
        super(datas);
    }

    /** A new group of a parent article. */
    public LMBDeclinaisonGroupe(LMBArticle parent) {
        super();
        // The parent's key becomes the parent id, and the criteria start as the text of an empty
        // JSON array, so getArticleDeclinaisons returns an empty list.
        setData(ID_ARTICLE_PARENT, parent.getKeyValue());
        setData(CRITERES_DECLINAISON, new JSONArrayParcelable().toString());
    }

    protected LMBDeclinaisonGroupe(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, ID_ARTICLE_PARENT, CRITERES_DECLINAISON};
    }

    /** Ids of the children of a group. */
    public static List<Long> getChildrenIds(long idGroupe) {
        // The status filter leaves out the parent, which shares the group id. A null result
        // becomes an empty list.
        List<Long> ids = QueryExecutor.rawSelectLongs("SELECT " + LMBArticle.PRIMARY + " FROM " + LMBArticle.SQL_TABLE
                + " WHERE " + LMBArticle.ID_DECLINAISON_GROUPE + " = " + idGroupe + " AND " + LMBArticle.STATUT_DECLINAISON + " = " + LMBArticle.STATUT_CHILD);
        return ids == null ? new ArrayList<>() : ids;
    }

    public LMBArticle getArticleParent() {
        return UIFront.getById(LMBArticle.class, getDataAsLong(ID_ARTICLE_PARENT));
    }

    public List<LMBArticle> getAllChildsOfThisGroupe() {
        // Same filter as getChildrenIds, but for this group's own key and loading whole articles.
        List<LMBArticle> children = UIFront.getListOf(LMBArticle.class, "SELECT * FROM " + LMBArticle.SQL_TABLE + " WHERE "
                + LMBArticle.ID_DECLINAISON_GROUPE + " = " + getKeyValue() + " AND " + LMBArticle.STATUT_DECLINAISON + " = " + LMBArticle.STATUT_CHILD);
        return children == null ? new ArrayList<>() : children;
    }

    /** The characteristics of the group with the values used by its children. */
    public List<ArticleDeclinaison> getArticleDeclinaisons() {
        // Parsed once. Later calls return the same list object, so callers that change it change
        // the cache but not the column until writeCriteres runs.
        if (articleDeclinaisons == null) {
            articleDeclinaisons = new ArrayList<>();
            JSONArray array = GetterUtil.getJsonArray(getDataAsString(CRITERES_DECLINAISON));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    // Non-object entries are skipped; the others are kept even when their
                    // characteristic does not resolve.
                    articleDeclinaisons.add(ArticleDeclinaison.fromJsonObject(json));
                }
            }
        }
        return articleDeclinaisons;
    }

    public void setArticleDeclinaisons(List<ArticleDeclinaison> declinaisons) {
        // A null list becomes an empty one. The given list is kept as it is, not copied.
        articleDeclinaisons = declinaisons == null ? new ArrayList<>() : declinaisons;
        writeCriteres();
    }

    /** Adds the values of a child's declinaison to the group's criteria. */
    public void addDeclinaison(Declinaison declinaison) {
        // Example: criteria [taille: S] plus a declinaison with taille M and couleur rouge. M is
        // added to taille's values, and a new couleur entry is created with rouge. Matching is by
        // characteristic id.
        List<ArticleDeclinaison> list = getArticleDeclinaisons();
        for (ArticleCarac carac : declinaison.getCaracs()) {
            ArticleDeclinaison found = null;
            for (ArticleDeclinaison existing : list) {
                if (existing.getIdCarac() == carac.getIdCarac()) {
                    found = existing;
                    break;
                }
            }
            if (found == null) {
                found = new ArticleDeclinaison(carac.getCarac());
                list.add(found);
            }
            found.addValues(carac.getValues());
        }
        // Writes the merged list back, so the column reflects the added values.
        writeCriteres();
    }

    private void writeCriteres() {
        JSONArray array = new JSONArrayParcelable();
        for (ArticleDeclinaison declinaison : getArticleDeclinaisons()) {
            // Entries whose characteristic does not resolve are left out of the JSON but stay in
            // the cached list.
            if (declinaison.getCarac() != null) {
                array.put(declinaison.toJsonObject());
            }
        }
        setData(CRITERES_DECLINAISON, array.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBDeclinaisonGroupe> CREATOR = new Creator<LMBDeclinaisonGroupe>() {
        @Override
        public LMBDeclinaisonGroupe createFromParcel(Parcel in) {
            return new LMBDeclinaisonGroupe(in);
        }

        @Override
        public LMBDeclinaisonGroupe[] newArray(int size) {
            return new LMBDeclinaisonGroupe[size];
        }
    };
}
