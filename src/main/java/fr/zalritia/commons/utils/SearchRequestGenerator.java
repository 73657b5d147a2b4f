/*
 * Builds SQLite query text for the article catalogue by joining strings: WHERE clauses from search
 * words, bar codes, filters, brands, promotions and a configured variant display rule, plus ORDER
 * BY and LIMIT from a sort choice. generateRequest assembles the final query in a fixed order:
 * select and joins, then the given WHERE text, then extra text, a GROUP BY on the article id, the
 * order clause and an optional limit. The WHERE builders therefore return text beginning with "
 * WHERE " so that it fits that slot. Static string constants hold the select and join prefixes,
 * and the variant rule is read from configuration each time it is needed.
 */
package fr.zalritia.commons.utils;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.commons.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.MetaFilter.ArticleFilters;
import fr.zalritia.core.model.MetaFilter.LMBArticleFilter;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.query.articles.PromotionFilter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchRequestGenerator {

    /**
     * Uses the plain distinct select over articles as the base; the six-argument form does the
     * assembly.
     */
    public static String generateRequest(String defaultWhere, String filterFrom, int max, LMBCategArticle selectedCategory, SortParam sortParam) {
        return generateRequest(fullArticleSelect, defaultWhere, filterFrom, max, selectedCategory, sortParam);
    }

    public static String generateRequest(String selectWhat, String defaultWhere, String filterFrom, int max, LMBCategArticle selectedCategory, SortParam sortParam) {
        String request;
        // A selected category replaces selectWhat entirely with the category-joined select, and
        // the condition added right after it extends the last join's ON clause.
        if (selectedCategory != null) {
            request = Articles.basicWithCategories.select + getCategoryCondition(selectedCategory);
        } else {
            request = selectWhat;
        }
        request += defaultWhere;
        request += filterFrom;
        // Grouping by id keeps one row per article even when the category, price or promotion
        // joins yield several.
        request += " GROUP BY articles.id_article";
        if (sortParam != null) {
            request += getOrderClause(sortParam);
        }
        // Zero or negative means no LIMIT at all, which is why generateRequestCatalog passes -1.
        if (max > 0) {
            request += " LIMIT " + max;
        }
        return request;
    }


    /**
     * Each whitespace-separated word adds its own AND group, so every word must match at least one
     * of the name, references, bar codes or a serial number; for example "vis 12" yields one group
     * for '%vis%' and one for '%12%'. With chkdecli set, the configured variant rule comes first.
     */
    public static String generateWhereClause(String search, boolean chkdecli) {
        String wClause = " WHERE ";
        // setWhereDeclinaison is read twice, once to test and once to append; an empty rule adds
        // nothing.
        if(chkdecli && StringUtils.isNotEmpty(setWhereDeclinaison())) {
            wClause += setWhereDeclinaison() + " AND ";
        }
        wClause += "articles.systeme != 1 ";
        //dispo
        wClause += " AND articles.statut_dispo != 0 ";

        if (StringUtils.isNotBlank(search)) {
            for (String keyWordSearch : search.split("\\s+")) {//Si espace alors on divise les mots clés
                // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside,
                // so each word is embedded as a literal.
                String likeKeyWord = DatabaseUtils.sqlEscapeString("%" + keyWordSearch + "%");
                // The name is matched on lib_ascii with accents stripped from the word, so "café"
                // becomes '%cafe%', while the other columns use the word as typed.
                wClause += " AND (( articles.lib_ascii LIKE "
                        + DatabaseUtils.sqlEscapeString("%" + StringUtils.stripAccents(keyWordSearch) + "%");
                wClause += " OR articles.ref_erp LIKE " + likeKeyWord + " OR articles.reference1 LIKE "
                        + likeKeyWord + " OR articles.reference2 LIKE " + likeKeyWord;

                wClause += " OR articles.code_barre1 LIKE " + likeKeyWord;
                wClause += " OR articles.code_barre2 LIKE " + likeKeyWord;
                wClause += " OR articles.code_barre3 LIKE " + likeKeyWord;

                // Serial numbers are kept in stocks_articles_sn, so they are matched through a
                // subquery on article ids.
                wClause += " OR (articles.id_article IN ( SELECT DISTINCT stocks_articles_sn.id_article"
                        + " FROM stocks_articles_sn WHERE stocks_articles_sn.numero_serie LIKE "
                        + likeKeyWord + ")"
                        + ")";
                wClause += "))";
            }
            // Runs only when the whole search string is digits. A multi-word search never
            // qualifies, because spaces fail isNumeric. The single word group then reopens so
            // that this alternative stays inside its parentheses.
            if (StringUtils.isNumeric(search)) {
                wClause = StringUtils.removeEnd(wClause, ")") + " OR articles.id_article IN " +
                        "( SELECT cbs.id_article FROM articles_codebarres_supp cbs"
                        + " WHERE code_barre LIKE '%" + search + "%')) ";
            }
        }
        return wClause;
    }

    /**
     * Exact-match form for scanned codes: each word must equal a reference or one of the three bar
     * code columns, with no wildcards and no name or serial search, and ids of zero or below are
     * left out.
     */
    public static String generateWhereClauseBarCode(String search) {
        String wClause = " WHERE articles.systeme != 1 AND articles.id_article > 0 ";
        wClause += " AND articles.statut_dispo != 0 ";
        if (StringUtils.isNotBlank(search)) {
            for (String keyWordSearch : search.split("\\s+")) {//Si espace alors on divise les mots clés
                String keyWord = DatabaseUtils.sqlEscapeString(keyWordSearch);
                wClause += " AND (( articles.ref_erp = " + keyWord;
                wClause += " OR articles.reference1 = " + keyWord + " OR articles.reference2 = " + keyWord;
                wClause += " OR articles.code_barre1 = " + keyWord;
                wClause += " OR articles.code_barre2 = " + keyWord;
                wClause += " OR articles.code_barre3 = " + keyWord;
                wClause += "))";
            }
            // As in generateWhereClause, removing one closing parenthesis lets the supplementary
            // bar code subquery join the word's OR group; it is the only alternative here that
            // matches with wildcards.
            if (StringUtils.isNumeric(search)) {
                wClause = StringUtils.removeEnd(wClause, ")") + " OR articles.id_article IN " +
                        "( SELECT cbs.id_article FROM articles_codebarres_supp cbs"
                        + " WHERE code_barre LIKE '%" + search + "%')) ";
            }
        }
        return wClause;
    }

    /**
     * Each catalogue filter's SQL is ANDed onto the search clause; picking the archive filter, or
     * passing resedArchive as true, lets unavailable articles through.
     */
    public static String generateWhereClauseTabModeCatalog(String search, List<LMBArticleFilter> listFilter, List<Long> listIdMarque, boolean chkdecli, boolean resedArchive, boolean barCode) {
        String wClause;
        if (!barCode) {
            wClause = generateWhereClause(search, chkdecli);
        } else {
            wClause = generateWhereClauseBarCode(search);
        }
        for (LMBArticleFilter f : listFilter) {
            wClause += " AND " + f.getFilter().generateSqlitePart();
            if (f.getId() == ArticleFilters.archiveFilter.getId()) {
                resedArchive = true;
            }
        }
        // Without archives the availability test is appended again, on top of the one the search
        // clause already holds.
        if (!resedArchive) {
            wClause += " AND articles.statut_dispo != 0 ";
        } else {
            // The search clause above leaves out unavailable articles: archives let them back in.
            wClause = wClause.replace(" AND articles.statut_dispo != 0 ", " ");
        }
        // Brand ids are copied to an array and joined with commas, so [3, 7] gives
        // articles.id_marque in (3,7); an empty list adds no brand condition.
        int cpt = listIdMarque.size();
        if (cpt != 0) {
            Long[] arrayIdMarque = new Long[cpt];
            for (int i = 0; i < cpt; i++) {
                arrayIdMarque[i] = listIdMarque.get(i);
            }
            wClause += " AND articles.id_marque in (" + StringUtils.join(arrayIdMarque, ",") + ")";

        }
        return wClause;
    }

    public static String initFilterWhereClause(LMBArticleFilter articleFilters) {
        return " WHERE " + articleFilters.getFilter().generateSqlitePart();
    }

    /**
     * Ids are joined as given, so ["4", "9"] gives IN (4,9).
     */
    public static String generateSearchIdArticleWhereClause(List<String> newIds) {
        return " WHERE articles.id_article IN (" + StringUtils.join(newIds, ",") + ")";
    }

    public static String initCategoryArticleWhereClause() {
        return " WHERE profondeur = '0'";
    }

    public static String initBrandArticleWhereClause() {
        return " WHERE actif = 1";
    }

    /**
     * String.valueOf runs before escaping, so a null brand becomes the quoted text 'null' rather
     * than failing.
     */
    public static String generateWhereClauseBrand(String brand) {
        return " WHERE articles.id_marque=" + DatabaseUtils.sqlEscapeString(String.valueOf(brand));
    }

    /**
     * Keeps articles with a promotion whose start is at or before now and whose end is at or after
     * now, comparing both sides through SQLite Datetime on the same formatted timestamp; the
     * variant rule is appended last when set.
     */
    public static String initPromoArticleWhereClause() {
        String request;
        Calendar cal = Calendar.getInstance();
        Date dateAct = cal.getTime();
        String dateActStr = LMBDateFormatters.getFormatterForRequest().format(dateAct);

        request = " WHERE articles.id_article IN (" +
                "SELECT id_article FROM articles_tarifs_promo WHERE Datetime(date_debut) <= Datetime('" + dateActStr + "') " +
                "AND  Datetime(date_fin) >= Datetime('" + dateActStr + "')) " +
                "AND statut_dispo != 0 AND systeme < '1' ";
        String declinaison = setWhereDeclinaison();
        if (StringUtils.isNotEmpty(declinaison)) {
            request += "AND " + declinaison;
        }

        return request;
    }

    /**
     * Exact match on any of four bar code columns, including code_barre_lmb, which the search
     * clauses do not test; a null value becomes the literal 'null'.
     */
    public static String initBarcodeArticleWhereClause(String value) {
        String request;
        String escapedValue = DatabaseUtils.sqlEscapeString(String.valueOf(value));
        request = " WHERE "
                + "articles.statut_dispo != 0 "
                + " AND articles.systeme<'1' "
                + " AND (articles.code_barre1=" + escapedValue + " "
                + " OR articles.code_barre2=" + escapedValue + " "
                + " OR articles.code_barre3=" + escapedValue + " "
                + " OR articles.code_barre_lmb=" + escapedValue + ") ";
        return request;
    }

    /**
     * Each constant carries the string resource id of its label, which getLib resolves through the
     * given Context.
     */
    public enum SortParam {
        NO_SORT(R.string.catalogue_tri_none),
        ALPHABETIQUE(R.string.catalogue_tri_A_Z),
        INVERSE_ALPHABETIQUE(R.string.catalogue_tri_Z_A),
        PRIX_CROISSANT(R.string.catalogue_tri_prix_croissant),
        PRIX_DECROISSANT(R.string.catalogue_tri_prix_decroissant),
        REF_CROISSANT(R.string.catalogue_tri_ref_croissant),
        REF_DECROISSANT(R.string.catalogue_tri_ref_decroissant),
        MIEUX_NOTES(R.string.catalogue_tri_mieux_notes);

        int idLibFilter;

        SortParam(int idLibFilter) {
            this.idLibFilter = idLibFilter;
        }

        public String getLib(Context ctx) {
            return ctx.getResources().getString(idLibFilter);
        }

    }

    /**
     * Nested-set bounds: a category lies under cat when its left bound is not below cat's and its
     * right bound is not above, so cat 4..11 takes 5..6 but not 2..13. The text starts with AND
     * because it extends the join condition that ends basicWithCategories.select.
     */
    public static String getCategoryCondition(LMBCategArticle cat) {
        return " AND arbre_gauche >= " + cat.getArbreGauche()
                + " AND arbre_droit <= " + cat.getArbreDroit();
    }

    /**
     * Same text as the GROUP BY that generateRequest appends, with a trailing space.
     */
    public static String getGroupBy() {
        return " GROUP BY articles.id_article ";
    }


    /**
     * The parent setting hides articles whose statut_declinaison is 1, the children setting hides
     * those at 2, and any other value yields an empty string that callers test before adding AND.
     * matches is a full regular-expression match, so the value must equal the setting name
     * exactly.
     */
    public static String setWhereDeclinaison() {
        String declinaison_article;
        String whereClause2 = "";

        declinaison_article = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AFFICHAGE_DECLINAISON_ARTICLE);

        if (declinaison_article.matches("rovercash_affichage_article_parent")) {
            whereClause2 = "articles.statut_declinaison != 1 ";
        } else if (declinaison_article.matches("rovercash_affichage_articles_enfants")) {
            whereClause2 = "articles.statut_declinaison != 2 ";
        }
        return whereClause2;
    }

    /**
     * sort must not be null, since equals is called on it. The price join, on the current tariff
     * at quantity 1, is added only for price sorts because getOrderClause orders those by
     * articles_tarifs.pu_ttc. The join text takes the defaultWhere slot, so it sits right after
     * the select's FROM, with joinPromo after it.
     */
    public static String generateRequestCatalog(String joinPromo, LMBCategArticle selectedCategory, SortParam sort) {
        String joinPriceSort = "";
        if (sort.equals(SortParam.PRIX_CROISSANT) || sort.equals(SortParam.PRIX_DECROISSANT)) {
            joinPriceSort =" LEFT JOIN articles_tarifs ON articles.id_article = articles_tarifs.id_article AND articles_tarifs.id_tarif = " + DocHolder.getInstance().getCurrentIdTarif() + " AND articles_tarifs.qte = 1";
        }
        if (joinPromo.contains("articles_tarifs_promo")) {
            joinPriceSort += PromotionFilter.getFromClause(DocHolder.getInstance().getCurrentIdTarif());
        }
        int max = -1;
        return generateRequest(joinPriceSort, joinPromo, max, selectedCategory, sort);
    }

    /**
     * NO_SORT gives an empty string; MIEUX_NOTES has no case of its own and falls to the default,
     * sharing the A to Z order.
     */
    public static String getOrderClause(SortParam sort) {
        String orderClause = "";
        if (!sort.equals(SortParam.NO_SORT)) {
            switch (sort) {
                case INVERSE_ALPHABETIQUE:
                    orderClause = " ORDER BY articles.lib COLLATE UNICODE DESC";
                    break;
                case PRIX_CROISSANT:
                    orderClause = " ORDER BY articles_tarifs.pu_ttc ASC";
                    break;
                case PRIX_DECROISSANT:
                    orderClause = " ORDER BY articles_tarifs.pu_ttc DESC";
                    break;
                case REF_CROISSANT:
                    orderClause = " ORDER BY articles.ref_erp ASC";
                    break;
                case REF_DECROISSANT:
                    orderClause = " ORDER BY articles.ref_erp DESC";
                    break;
                default:
                case ALPHABETIQUE:
                    orderClause = " ORDER BY articles.lib COLLATE UNICODE ASC";
                    break;
            }
        }
        return orderClause;
    }


    /**
     * Same joins as basicWithCategories.from but without FROM, for appending after an existing
     * FROM articles; only the principal category link counts, and only categories whose actif is
     * neither 'false' nor 0.
     */
    public static final String categsJoins = " INNER JOIN articles_categories"
            + " ON articles.id_article = articles_categories.id_article"
            + " AND articles_categories.principal != 0 " +
            " INNER JOIN catalogue_categories" +
            " ON articles_categories.id_catalogue_categorie = catalogue_categories.id_catalogue_categorie" +
            " AND ( catalogue_categories.actif != 'false' AND catalogue_categories.actif != 0)" +
            " ";
    /**
     * Base select used by the five-argument generateRequest.
     */
    public static final String fullArticleSelect = "SELECT DISTINCT articles.* FROM articles ";

    /**
     * requete simple FULL sur les articles uniquement
     */
    public static final class Articles {


        /**
         * La simple table articles
         */
        private static final String articles_table = "articles";
        private static final String articles_id = "id_article";

        /**
         * table de liaison articles / categories
         */
        private static final String articles_categories_table = "articles_categories";
        private static final String articles_categories_id_article = "id_article";
        private static final String articles_categories_id_categorie = "id_catalogue_categorie";
        private static final String articles_categories_principal = "principal";

        /**
         * table des categories du catalogue
         */
        private static final String catalogue_categories_table = "catalogue_categories";
        private static final String catalogue_categories_id = "id_catalogue_categorie";
        private static final String catalogue_categories_actif = "actif";


        /**
         * Select and count over the articles table alone, with no category joins.
         */
        public static final class basicWithoutCategories {

            /**
             * Select des principales infos articles, sans liaison avec les categories
             */
            public static final String select = "SELECT DISTINCT " +
                    articles_table + ".* " +
                    "FROM " + articles_table + " ";

            public static final String count = "SELECT COUNT(" + articles_table + "." + articles_id + ") " +
                    "FROM " + articles_table + " ";

        }

        /**
         * Version basique de la requete article mais ajout des liaisons avec categories
         */
        public static final class basicWithCategories {

            /**
             * Shared by select and count so both use the same joins; the trailing space keeps
             * appended text separate.
             */
            private static final String from =
                    "FROM " + articles_table +
                            " INNER JOIN " + articles_categories_table +
                            " ON " + articles_table + "." + articles_id + " = " + articles_categories_table + "." + articles_categories_id_article
                            + " AND " + articles_categories_table + "." + articles_categories_principal + " != 0" +
                            " INNER JOIN " + catalogue_categories_table +
                            " ON " + articles_categories_table + "." + articles_categories_id_categorie + " = " + catalogue_categories_table + "." + catalogue_categories_id +
                            " AND (" + catalogue_categories_table + "." + catalogue_categories_actif + " != 'false' AND " + catalogue_categories_table + "." + catalogue_categories_actif + " != 0)" +
                            " ";

            /**
             * Select des principales infos articles
             */
            public static final String select =
                    "SELECT DISTINCT " +
                            articles_table + ".* " +
                            from;

            /**
             * Counts joined rows, so an article is counted only if it has a principal link to an
             * active category.
             */
            public static final String count =
                    "SELECT COUNT(" + articles_table + "." + articles_id + ") " +
                            from;

        }


    }


}
