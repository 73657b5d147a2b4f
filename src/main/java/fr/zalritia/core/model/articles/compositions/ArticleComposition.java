/*
 * Holds a composed article's composition: its sections and a list of rules. Each rule names a
 * kind, an optional section, and the article and category ids it offers, with per-article
 * supplements. Rules arrive as JSON through addCompositionRegle and are written to the child
 * tables by saveChildren after the base class saves or updates the row; onLoadedFromDatabase reads
 * them back. Queries such as isMenu, idsOf and getCompositionRegleComposantsForBloc scan the
 * in-memory rules, so the composition must be loaded or filled before they are called.
 * getMapForEDI serialises the same rules and sections to JSON.
 */
package fr.zalritia.core.model.articles.compositions;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.R;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Composition of a composed article (articles_compositions): fixed components, optional ones,
 * supplements, and for a menu its sections (blocs) each offering a choice of articles. The rules
 * are kept in articles_compositions_regles, their articles in articles_compositions_listes_articles
 * and the categories they offer in articles_compositions_listes_art_categs.
 */
public class ArticleComposition extends LMBMetaModel {

    public static final String SQL_TABLE = "articles_compositions";
    public static final String PRIMARY = "id_article_composition";
    public static final String ID_ARTICLE_COMPOSE = "id_article_compose";
    public static final String TABLE_BLOCS = "articles_compositions_blocs";
    public static final String TABLE_REGLES = "articles_compositions_regles";
    public static final String TABLE_LISTES_ARTICLES = "articles_compositions_listes_articles";
    public static final String TABLE_LISTES_CATEGORIES = "articles_compositions_listes_art_categs";

    /** Kinds of rule of a composition. */
    public enum Regle {
        Composants(R.string.composition_regle_composants),
        ComposantVariable(R.string.composition_regle_composant_variable),
        ComposantsSans(R.string.composition_regle_composants_sans),
        ComposantsAvec(R.string.composition_regle_composants_avec),
        PlusValue(R.string.composition_regle_plus_value),
        TVA_DISTINCTE(R.string.composition_regle_tva_distincte);

        /**
         * String resource id of the rule's label, resolved with a Context by getLib.
         */
        private final int lib;

        Regle(int lib) {
            this.lib = lib;
        }

        public String getLib(Context context) {
            return context.getString(lib);
        }
    }

    /**
     * Composed article, cached by setArticle or by the first lookup in getArticle.
     */
    private LMBArticle article;
    /**
     * Sections, replaced as a whole by deleteAllBlocs and onLoadedFromDatabase.
     */
    private List<ArticleCompositionBloc> blocs = new ArrayList<>();
    /**
     * Rules, in the order they were added or read; cleared in place rather than replaced.
     */
    private final List<ArticleCompositionRegle> regles = new ArrayList<>();

    public ArticleComposition() {
        super();
    }

    public ArticleComposition(LMBArticle article) {
        super();
        setArticle(article);
    }

    public ArticleComposition(HashMap<String, Object> datas) {
        super(datas);
    }

    protected ArticleComposition(Parcel in) {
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
        return new String[]{PRIMARY, ID_ARTICLE_COMPOSE};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getIdArticleComposition() {
        return getKeyValue();
    }

    public void setArticle(LMBArticle article) {
        this.article = article;
        if (article != null) {
            // Keeps the column in step with the object; a null article leaves any stored id
            // unchanged.
            setData(ID_ARTICLE_COMPOSE, article.getKeyValue());
        }
    }

    public LMBArticle getArticle() {
        // Loads the article at most once while it is found; an id of zero or less means no article
        // and gives null.
        if (article == null && getDataAsLong(ID_ARTICLE_COMPOSE) > 0) {
            article = UIFront.getById(LMBArticle.class, getDataAsLong(ID_ARTICLE_COMPOSE));
        }
        return article;
    }

    public String getLibelle() {
        return getArticle() != null ? getArticle().getLibelle() : "";
    }

    /*
     *  Kind
     */

    /** A menu: its sections offer a choice (ComposantVariable). */
    public boolean isMenu() {
        // Any ComposantVariable rule makes a menu, whatever its section.
        for (ArticleCompositionRegle regle : regles) {
            if (regle.regle == Regle.ComposantVariable) {
                return true;
            }
        }
        return false;
    }

    /** A menu whose every section offers a single article, added without asking. */
    public boolean isMenuSimple() {
        if (!isMenu()) {
            return false;
        }
        for (ArticleCompositionRegle regle : regles) {
            // Each ComposantVariable rule must list exactly one article id; e.g. sections of 1 and
            // 3 articles make the menu not simple. Categories are not counted here.
            if (regle.regle == Regle.ComposantVariable && regle.idsArticles.size() != 1) {
                return false;
            }
        }
        return true;
    }

    /** Has fixed components. */
    public boolean isComposant() {
        // Goes through idsOf, so when no sectionless Composants rule exists it adds an empty one
        // and then returns false.
        return !getIdsArticlesComposants().isEmpty();
    }

    public static boolean isMenu(long idArticle) {
        // isMenu answers from the rules held by the returned object, so it is true only if loading
        // filled them.
        ArticleComposition composition = UIFront.get(ArticleComposition.class, ID_ARTICLE_COMPOSE + " = " + idArticle, true);
        return composition != null && composition.isMenu();
    }

    /*
     *  Rules and sections
     */

    private List<Long> idsOf(Regle type) {
        // Returns the live id list of the first rule of this kind with no section (idBloc of zero
        // or less), so a caller that adds ids changes that rule.
        for (ArticleCompositionRegle regle : regles) {
            if (regle.regle == type && regle.idBloc <= 0) {
                return regle.idsArticles;
            }
        }
        // When none is found, adds an empty sectionless rule so the returned list is kept and
        // saved with the others.
        ArticleCompositionRegle regle = new ArticleCompositionRegle(type, -1);
        regles.add(regle);
        return regle.idsArticles;
    }

    public List<Long> getIdsArticlesComposants() {
        return idsOf(Regle.Composants);
    }

    public List<Long> getIdsArticlesAvec() {
        return idsOf(Regle.ComposantsAvec);
    }

    public List<LMBArticle> getAllArticlesComposants() {
        List<LMBArticle> articles = new ArrayList<>();
        for (ArticleCompositionRegle regle : regles) {
            // Fixed and menu-choice articles together, in rule order; getArticles skips ids for
            // which no article is found.
            if (regle.regle == Regle.Composants || regle.regle == Regle.ComposantVariable) {
                articles.addAll(regle.getArticles());
            }
        }
        return articles;
    }

    public List<ArticleCompositionBloc> getCompositionBlocs() {
        // Returns the held list itself, so a caller's changes are written by saveChildren.
        return blocs;
    }

    public void addCompositionBloc(ArticleCompositionBloc bloc) {
        blocs.add(bloc);
    }

    public void deleteAllBlocs() {
        // Drops sections and rules together, because rules refer to sections by id.
        blocs = new ArrayList<>();
        regles.clear();
    }

    /**
     * A rule received from the back office: {"regle": kind, "id_section": its section (menus),
     * "articles": [id or {"id_article", "plus_value"}]}.
     */
    public void addCompositionRegle(JSONObject json) {
        Regle type;
        try {
            // A kind name that matches no constant makes valueOf throw IllegalArgumentException,
            // and the rule is dropped without error.
            type = Regle.valueOf(GetterUtil.getString(json, "regle"));
        } catch (IllegalArgumentException e) {
            return;
        }
        // A missing id_section gives -1, which marks a rule with no section.
        ArticleCompositionRegle regle = new ArticleCompositionRegle(type, GetterUtil.getLong(json, "id_section", -1L));
        regle.addArticles(GetterUtil.getJsonArray(json, "articles"));
        regle.addCategories(GetterUtil.getJsonArray(json, "categories"));
        regles.add(regle);
    }

    public void addCompositionRegle(ArticleCompositionRegle regle) {
        regles.add(regle);
    }

    /** The choice offered by a section of the menu. */
    public ArticleCompositionRegleComposants getCompositionRegleComposantsForBloc(long idBloc) {
        // Merges every rule of the section into one Composants-typed result, articles then
        // categories, and keeps duplicates that come from separate rules. Supplements are not
        // copied.
        ArticleCompositionRegleComposants composants = new ArticleCompositionRegleComposants(new JSONArray());
        for (ArticleCompositionRegle regle : regles) {
            // Asked for -1, this also gathers every sectionless rule.
            if (regle.idBloc == idBloc) {
                composants.idsArticles.addAll(regle.idsArticles);
                composants.idsCategories.addAll(regle.idsCategories);
            }
        }
        return composants;
    }

    /** Supplement asked for the article in the menu; zero when none. */
    public BigDecimal getPlusValue(long idArticle) {
        for (ArticleCompositionRegle regle : regles) {
            // The first rule holding the article wins, so an article with supplements in two
            // sections gets the earlier rule's value.
            if (regle.plusValues.containsKey(idArticle)) {
                return regle.plusValues.get(idArticle);
            }
        }
        return BigDecimal.ZERO;
    }

    /*
     *  Database
     */

    @Override
    public void onSaved(long newId) {
        super.onSaved(newId);
        // Runs after the base class has handled the save and uses getKeyValue as the parent id of
        // every child row.
        saveChildren();
    }

    @Override
    public void onUpdated(boolean needRefreshList) {
        super.onUpdated(needRefreshList);
        saveChildren();
    }

    /** Rewrites the sections, rules and their articles and categories. */
    private void saveChildren() {
        long id = getKeyValue();
        DatabaseMaster db = DatabaseMaster.getInstance();
        // Deletes each old rule's list rows before the rules themselves, because the rules' ids
        // are needed to find those rows.
        for (Long idRegle : QueryExecutor.rawSelectLongs("SELECT id FROM " + TABLE_REGLES + " WHERE " + PRIMARY + " = " + id)) {
            db.delete(TABLE_LISTES_ARTICLES, "id_article_composition_regle = " + idRegle);
            QueryExecutor.rawQuery("DELETE FROM " + TABLE_LISTES_CATEGORIES + " WHERE id_article_composition_regle = ?", new Object[]{idRegle});
        }
        db.delete(TABLE_REGLES, PRIMARY + " = " + id);
        db.delete(TABLE_BLOCS, PRIMARY + " = " + id);
        // Sections keep their own ids, while rules get the id that db.insert returns, and that id
        // links their list rows.
        for (ArticleCompositionBloc bloc : blocs) {
            ContentValues values = new ContentValues();
            values.put("id", bloc.id);
            values.put(PRIMARY, id);
            values.put("lib", bloc.lib);
            values.put("ordre", bloc.ordre);
            db.insert(TABLE_BLOCS, null, values);
        }
        for (ArticleCompositionRegle regle : regles) {
            ContentValues values = new ContentValues();
            values.put(PRIMARY, id);
            values.put("regle", regle.regle.name());
            values.put("id_article_composition_bloc", regle.idBloc);
            // The new rule id ties each article and category line to this rule; the section id is
            // copied onto each line as well.
            long idRegle = db.insert(TABLE_REGLES, null, values);
            for (Long idArticle : regle.idsArticles) {
                ContentValues line = new ContentValues();
                line.put("id_article_composition_regle", idRegle);
                line.put("id_article_composition_bloc", regle.idBloc);
                line.put("id_article", idArticle);
                BigDecimal plusValue = regle.plusValues.get(idArticle);
                if (plusValue != null) {
                    // Stored as plain text without an exponent; e.g. 1.5E+1 is written as 15.
                    line.put("plus_value", plusValue.toPlainString());
                }
                db.insert(TABLE_LISTES_ARTICLES, null, line);
            }
            for (Long idCategorie : regle.idsCategories) {
                ContentValues line = new ContentValues();
                line.put("id_article_composition_regle", idRegle);
                line.put("id_article_composition_bloc", regle.idBloc);
                line.put("id_art_categ", idCategorie);
                db.insert(TABLE_LISTES_CATEGORIES, null, line);
            }
        }
    }

    /** Reads back the sections, rules and their articles and categories. */
    @Override
    public void onLoadedFromDatabase() {
        super.onLoadedFromDatabase();
        // Replaces any held sections and rules, so loading twice does not duplicate them.
        blocs = new ArrayList<>();
        regles.clear();
        long id = getKeyValue();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT * FROM " + TABLE_BLOCS + " WHERE " + PRIMARY + " = " + id + " ORDER BY ordre")) {
            blocs.add(new ArticleCompositionBloc(GetterUtil.getLong(row, "id"), id, GetterUtil.getString(row, "lib"), GetterUtil.getInt(row, "ordre")));
        }
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT * FROM " + TABLE_REGLES + " WHERE " + PRIMARY + " = " + id)) {
            try {
                // A stored kind that matches no constant skips the whole rule through the catch
                // below.
                ArticleCompositionRegle regle = new ArticleCompositionRegle(Regle.valueOf(GetterUtil.getString(row, "regle")), GetterUtil.getLong(row, "id_article_composition_bloc", -1L));
                for (HashMap<String, Object> line : QueryExecutor.rawSelect("SELECT * FROM " + TABLE_LISTES_ARTICLES + " WHERE id_article_composition_regle = " + GetterUtil.getLong(row, "id"))) {
                    long idArticle = GetterUtil.getLong(line, "id_article");
                    regle.idsArticles.add(idArticle);
                    // Only rows with a non-null plus_value get a supplement, so the others read as
                    // zero through getPlusValue.
                    if (line.get("plus_value") != null) {
                        regle.plusValues.put(idArticle, GetterUtil.getBigDecimal(line, "plus_value"));
                    }
                }
                for (HashMap<String, Object> line : QueryExecutor.rawSelect("SELECT id_art_categ FROM " + TABLE_LISTES_CATEGORIES + " WHERE id_article_composition_regle = ?", new String[]{String.valueOf(GetterUtil.getLong(row, "id"))})) {
                    regle.idsCategories.add(GetterUtil.getLong(line, "id_art_categ"));
                }
                regles.add(regle);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Articles whose composition was lost (id_article_composition pointing to no composition) are
     * linked again to the composition made for them, or marked as having none (-1).
     */
    public static void rewordCompoOnError() {
        // Finds articles whose composition id is positive but matches no composition row. Each is
        // set to the composition whose composed article it is, or to -1 when there is none. E.g.
        // an article pointing at a missing composition 12, with composition 30 built for it, gets
        // 30.
        QueryExecutor.rawQuery("UPDATE articles SET id_article_composition = COALESCE("
                + "(SELECT c." + PRIMARY + " FROM " + SQL_TABLE + " c WHERE c." + ID_ARTICLE_COMPOSE + " = articles.id_article), -1)"
                + " WHERE id_article_composition > 0 AND id_article_composition NOT IN (SELECT " + PRIMARY + " FROM " + SQL_TABLE + ")");
    }

    /** The composition as sent with its article: its rules and their articles. */
    @Override
    public Map<String, Object> getMapForEDI() {
        // Copies the base parameters, so adding regles and sections here leaves getParams
        // unchanged.
        Map<String, Object> map = new HashMap<>(getParams());
        JSONArray reglesJson = new JSONArray();
        for (ArticleCompositionRegle regle : regles) {
            reglesJson.put(regle.toJson());
        }
        map.put("regles", reglesJson);
        JSONArray sections = new JSONArray();
        for (ArticleCompositionBloc bloc : blocs) {
            JSONObject section = new JSONObject();
            // JSONObject.put throws a checked JSONException; if it fails, a partly filled section
            // still goes into the array.
            try {
                section.put("id_section", bloc.id);
                section.put("lib", bloc.lib);
            } catch (Exception ignored) {
            }
            sections.put(section);
        }
        map.put("sections", sections);
        return map;
    }

    public static final Creator<ArticleComposition> CREATOR = new Creator<ArticleComposition>() {
        @Override
        public ArticleComposition createFromParcel(Parcel in) {
            return new ArticleComposition(in);
        }

        @Override
        public ArticleComposition[] newArray(int size) {
            return new ArticleComposition[size];
        }
    };

    /*
     *  Nested types
     */

    /** A section of a menu (starter, main course...), in its order. */
    public static class ArticleCompositionBloc {
        private final long id;
        private final long idComposition;
        private final String lib;
        private final int ordre;

        /**
         * Fields are final, so a section changes only when the composition's list is replaced.
         */
        public ArticleCompositionBloc(long id, long idComposition, String lib, int ordre) {
            this.id = id;
            this.idComposition = idComposition;
            this.lib = lib;
            this.ordre = ordre;
        }

        public long getKeyValue() {
            return id;
        }

        public long getIdComposition() {
            return idComposition;
        }

        public String getLibelle() {
            return lib;
        }

        public int getOrdre() {
            return ordre;
        }
    }

    /** A rule: its kind, its section (menus) and its articles with their supplements. */
    public static class ArticleCompositionRegle {
        protected final Regle regle;
        protected final long idBloc;
        protected final List<Long> idsArticles = new ArrayList<>();
        /**
         * Supplement per article id; an absent entry means no supplement, which getPlusValue reads
         * as zero.
         */
        protected final Map<Long, BigDecimal> plusValues = new HashMap<>();
        /** Categories whose articles are all offered (menu sections). */
        protected final List<Long> idsCategories = new ArrayList<>();

        public ArticleCompositionRegle(Regle regle, long idBloc) {
            this.regle = regle;
            this.idBloc = idBloc;
        }

        public Regle getRegle() {
            return regle;
        }

        protected void addArticles(JSONArray articles) {
            for (int i = 0; i < articles.length(); i++) {
                // Each entry is either a bare id or an object with id_article and an optional
                // plus_value; only the object form can carry a supplement.
                Object o = articles.opt(i);
                if (o instanceof JSONObject) {
                    long id = GetterUtil.getLong((JSONObject) o, "id_article");
                    idsArticles.add(id);
                    // has is checked so that an object without plus_value adds no entry rather
                    // than a default amount.
                    if (((JSONObject) o).has("plus_value")) {
                        plusValues.put(id, GetterUtil.getBigDecimal((JSONObject) o, "plus_value"));
                    }
                } else {
                    idsArticles.add(GetterUtil.getLong(o));
                }
            }
        }

        protected void addCategories(JSONArray categories) {
            for (int i = 0; i < categories.length(); i++) {
                Object o = categories.opt(i);
                // Ids may be bare or objects with id_catalogue_categorie. Ids of zero or less and
                // repeats are skipped, e.g. [3, 3, 0] keeps only 3.
                long id = o instanceof JSONObject ? GetterUtil.getLong((JSONObject) o, "id_catalogue_categorie") : GetterUtil.getLong(o);
                if (id > 0 && !idsCategories.contains(id)) {
                    idsCategories.add(id);
                }
            }
        }

        /** The categories whose articles are offered. */
        public List<fr.zalritia.core.model.MetaFilter.LMBCategArticle> getCategories() {
            List<fr.zalritia.core.model.MetaFilter.LMBCategArticle> categories = new ArrayList<>();
            for (Long id : idsCategories) {
                // Ids for which no category is found are left out.
                fr.zalritia.core.model.MetaFilter.LMBCategArticle categ = UIFront.getById(fr.zalritia.core.model.MetaFilter.LMBCategArticle.class, id);
                if (categ != null) {
                    categories.add(categ);
                }
            }
            return categories;
        }

        public List<LMBArticle> getArticles() {
            List<LMBArticle> articles = new ArrayList<>();
            for (Long id : idsArticles) {
                LMBArticle article = UIFront.getById(LMBArticle.class, id);
                if (article != null) {
                    articles.add(article);
                }
            }
            return articles;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // Mirrors the input format of addCompositionRegle: articles with a supplement go
                // out as objects and the others as bare ids, so a rule read back keeps its
                // supplements.
                json.put("regle", regle.name());
                json.put("id_section", idBloc);
                JSONArray articles = new JSONArray();
                for (Long id : idsArticles) {
                    BigDecimal plusValue = plusValues.get(id);
                    if (plusValue != null) {
                        JSONObject ligne = new JSONObject();
                        ligne.put("id_article", id);
                        ligne.put("plus_value", plusValue);
                        articles.put(ligne);
                    } else {
                        articles.put(id);
                    }
                }
                json.put("articles", articles);
                // The categories key is written only when there are some.
                if (!idsCategories.isEmpty()) {
                    json.put("categories", new JSONArray(idsCategories));
                }
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /** The fixed components, or the choice offered by a section. */
    public static class ArticleCompositionRegleComposants extends ArticleCompositionRegle {
        public ArticleCompositionRegleComposants(JSONArray composants) {
            // Always typed Composants with no section, whatever it is built for;
            // getCompositionRegleComposantsForBloc fills it from a section's rules.
            super(Regle.Composants, -1);
            addArticles(composants);
        }

        /** A single article offered: nothing to choose. */
        public boolean isSimpleChoice() {
            // Counts article ids only, so a section offering only categories has zero ids and is
            // not a simple choice.
            return idsArticles.size() == 1;
        }
    }
}
