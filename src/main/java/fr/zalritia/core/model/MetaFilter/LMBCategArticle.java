/*
 * Category model over catalogue_categories that also answers tree questions: upward walks follow
 * the parent column one getById lookup at a time, downward queries read children by parent id, and
 * article lookups use the nested-set bounds to take a whole subtree in one query. The selected and
 * expanded flags are UI state kept outside the row data and carried through the Parcel. New
 * categories go through saveNewCateg, which fills defaults, saves and sends the row, then has
 * CategArticleUtils recalculate depth, bounds and order before the caller's listener runs.
 */
package fr.zalritia.core.model.MetaFilter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;

import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A category of the catalogue (catalogue_categories), in a tree: its parent
 * (parent_id_catalogue_categorie), its depth and its bounds in the nested set (arbre_gauche,
 * arbre_droit). Articles belong to categories through articles_categories.
 */
public class LMBCategArticle extends LMBMetaModel {

    public static final String SQL_TABLE = "catalogue_categories";
    public static final String PRIMARY = "id_catalogue_categorie";
    public static final String LIB = "lib";
    public static final String REF_ERP = "ref_erp";
    public static final String PARENT = "parent_id_catalogue_categorie";
    public static final String PROFONDEUR = "profondeur";
    public static final String ARBRE_GAUCHE = "arbre_gauche";
    public static final String ARBRE_DROIT = "arbre_droit";
    public static final String ORDRE_GENERAL = "ordre_general";
    public static final String ACTIF = "actif";
    public static final String COULEUR = "couleur";

    /** Id of the pseudo category of the favourite articles. */
    public static final long ID_FAVORIS = -2;

    /**
     * UI-only flags, not columns, so they take no part in the row data and are carried only by the
     * Parcel constructor and writeToParcel.
     */
    private boolean selected;
    private boolean expanded;

    public LMBCategArticle() {
        super();
    }

    public LMBCategArticle(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBCategArticle(Parcel in) {
        super(in);
        // Read after super(in) in the same order that writeToParcel writes them after the parent's
        // data, as 1 or 0; changing one side alone would shift the values read.
        selected = in.readInt() == 1;
        expanded = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(expanded ? 1 : 0);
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
        return new String[]{PRIMARY, LIB, REF_ERP, PARENT, PROFONDEUR, ARBRE_GAUCHE, ARBRE_DROIT, ORDRE_GENERAL, ACTIF, COULEUR};
    }

    @Override
    public String getEvtModelName() {
        return "categorie_article";
    }

    /** The pseudo category listing the favourite articles. */
    public static LMBCategArticle getCategFavoris(Context context) {
        LMBCategArticle favoris = new LMBCategArticle();
        // The fixed negative key marks the favourites pseudo category, which getLibelle(Context)
        // checks to show the localized name; depth 0 puts it at top level, and with no context the
        // stored label is empty.
        favoris.setKeyValue(ID_FAVORIS);
        favoris.setData(LIB, context != null ? context.getString(R.string.articles_favoris) : "");
        favoris.setData(PROFONDEUR, 0);
        return favoris;
    }

    /** Key of the category level in the articles sent to the GL systems. */
    public static String getGLCategKey(int profondeur) {
        // E.g. depth 2 gives "categorie_2".
        return "categorie_" + profondeur;
    }

    /** ref_erp and parent of a category. */
    public static HashMap<String, Object> selectParentAndRef(long id) {
        // Returns only ref_erp and the parent id of the row with that id, as a map from column to
        // value.
        return QueryExecutor.rawSelectOne("SELECT " + REF_ERP + ", " + PARENT + " FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = " + id);
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public String getLibelle(Context context) {
        // The favourites pseudo category takes its label from resources whenever a context is
        // given, so it follows the device language even if it was built without a context and
        // stored an empty label.
        if (getKeyValue() == ID_FAVORIS && context != null) {
            return context.getString(R.string.articles_favoris);
        }
        return getLibelle();
    }

    public void setLibelle(String lib) {
        setData(LIB, lib);
    }

    public String getRefErp() {
        return getDataAsString(REF_ERP);
    }

    public int getProfondeur() {
        // Depth and both bounds fall back to 0 when missing; getArticlesID treats a right bound
        // greater than the left as proof that the bounds were computed.
        return getDataAsInt(PROFONDEUR, 0);
    }

    public int getArbreGauche() {
        return getDataAsInt(ARBRE_GAUCHE, 0);
    }

    public int getArbreDroit() {
        return getDataAsInt(ARBRE_DROIT, 0);
    }

    /** Colour of the category (#rrggbb); grey when none. */
    public int getColor() {
        try {
            // Any exception from parsing, e.g. an empty or malformed value, gives grey.
            return Color.parseColor(getDataAsString(COULEUR));
        } catch (Exception e) {
            return Color.GRAY;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /*
     *  Tree
     */

    public boolean hasParent() {
        // A missing, zero or negative parent id means top level; saveNewCateg stores null for no
        // parent, which falls to the default 0 here.
        return getDataAsLong(PARENT, 0L) > 0;
    }

    public LMBCategArticle getDirectParent() {
        return hasParent() ? UIFront.getById(LMBCategArticle.class, getDataAsLong(PARENT)) : null;
    }

    /** The parents from the root down, ending with this category when withThis. */
    public List<LMBCategArticle> getAllParents(boolean withThis) {
        List<LMBCategArticle> parents = new ArrayList<>();
        if (withThis) {
            parents.add(this);
        }
        LMBCategArticle parent = getDirectParent();
        // The 50-entry cap ends the walk even if the parent links form a loop. Entries are
        // gathered from this category upward and then reversed, so for a path root > A > B,
        // calling on B with withThis gives [root, A, B].
        while (parent != null && parents.size() < 50) {
            parents.add(parent);
            parent = parent.getDirectParent();
        }
        Collections.reverse(parents);
        return parents;
    }

    /** The root category of the branch (this one when it has no parent). */
    public LMBCategArticle getParentRacine() {
        List<LMBCategArticle> parents = getAllParents(true);
        // After the reversal, index 0 is the topmost category, which is this one when it has no
        // parent.
        return parents.isEmpty() ? this : parents.get(0);
    }

    public List<LMBCategArticle> getDirectChildren() {
        // Only direct children come back, sorted by ordre_general; saveNewCateg's default of
        // Integer.MAX_VALUE puts a new category last until the order is recalculated.
        return UIFront.getListOf(LMBCategArticle.class, "SELECT * FROM " + SQL_TABLE + " WHERE " + PARENT + " = " + getKeyValue() + " ORDER BY " + ORDRE_GENERAL);
    }

    /** Has sub-categories (active ones only when onlyActive). */
    public boolean hasChildren(boolean onlyActive) {
        // The active filter accepts actif stored either as 1 or as the text 'true'.
        return QueryExecutor.getCountOf(SQL_TABLE, PARENT + " = " + getKeyValue() + (onlyActive ? " AND (" + ACTIF + " = 1 OR " + ACTIF + " = 'true')" : "")) > 0;
    }

    /** Ids of the articles of the category and its sub-categories. */
    public List<String> getArticlesID() {
        // When right > left, the nested-set bounds are set, so one query takes this category and
        // all its descendants; e.g. bounds 3..10 match categories with left >= 3 and right <= 10.
        // Otherwise only this category is matched. DISTINCT drops an article that is linked to
        // several categories of the subtree.
        String sql = "SELECT DISTINCT ac.id_article FROM articles_categories ac JOIN " + SQL_TABLE + " c ON c." + PRIMARY + " = ac." + PRIMARY
                + (getArbreDroit() > getArbreGauche()
                ? " WHERE c." + ARBRE_GAUCHE + " >= " + getArbreGauche() + " AND c." + ARBRE_DROIT + " <= " + getArbreDroit()
                : " WHERE c." + PRIMARY + " = " + getKeyValue());
        List<String> ids = new ArrayList<>();
        // Ids are read as longs and handed back as strings.
        for (Long id : QueryExecutor.rawSelectLongs(sql)) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    @Override
    public String toString() {
        return getLibelle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBCategArticle> CREATOR = new Creator<LMBCategArticle>() {
        @Override
        public LMBCategArticle createFromParcel(Parcel in) {
            return new LMBCategArticle(in);
        }

        @Override
        public LMBCategArticle[] newArray(int size) {
            return new LMBCategArticle[size];
        }
    };

    /** Saves a new top-level category and sends it, then recalculates the tree. */
    public static void saveNewCateg(LMBCategArticle categ, fr.zalritia.core.model.utils.CategArticleUtils.OnOrderEnded listener) {
        saveNewCateg(categ, -1L, listener);
    }

    /**
     * Saves a category under a parent (none when the id is not positive) and sends it, then
     * recalculates the tree (depth, bounds and order) and tells the listener.
     */
    public static void saveNewCateg(LMBCategArticle categ, long idParent, final fr.zalritia.core.model.utils.CategArticleUtils.OnOrderEnded listener) {
        // A non-positive parent id stores null, which hasParent reads as top level.
        categ.setData(PARENT, idParent > 0 ? idParent : null);
        // Defaults apply only to values the caller left unset: active, and ordre_general
        // Integer.MAX_VALUE so the new category sorts after the existing ones until the
        // recalculation.
        if (categ.getData(ACTIF) == null) {
            categ.setData(ACTIF, 1);
        }
        if (categ.getData(ORDRE_GENERAL) == null) {
            categ.setData(ORDRE_GENERAL, Integer.MAX_VALUE);
        }
        // The row is saved before the recalculation starts so it is part of the tree being
        // recomputed; the caller's listener runs only from onEnded, once the recalculation is
        // done.
        categ.saveAndSend();
        fr.zalritia.core.model.utils.CategArticleUtils.recalculerTout(new fr.zalritia.core.model.utils.CategArticleUtils.taskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnded() {
                if (listener != null) {
                    listener.onEnded();
                }
            }
        }, true);
    }
}
