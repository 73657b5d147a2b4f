/*
 * Builds raw SQL queries over inventory lines and runs them through QueryExecutor.rawSelect. The
 * queries join each line to its article, inventory, brand and categories. Each returned row map
 * becomes an LMBInventaireLine holding a partly filled LMBArticle. SELECT gives every column an
 * alias from the key constants, and mapToInventaireLine reads the rows back by those same keys, so
 * an alias changed in one place must change in the other. There are two query families: the lines
 * of one inventory in a chosen order, and the lines whose counted quantity differs from the
 * quantity before, optionally limited to brand or category ids and a date window on the inventory.
 */
package fr.zalritia.core.model.utils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InventaireLinesQueryUtils {

    /**
     * Picks the ORDER BY clause in generateSortedInvLinesRequest; noOrder, or any value not
     * matched there, adds no ordering.
     */
    public enum SortedInvLineParam {
        noOrder, brand, categ, date;
    }

    /**
     * Picks which inventory date column the DateFilter applies to; a null value adds no date
     * condition.
     */
    public enum DateEcartParam {
        dateCreation, DateValidation
    }

    /**
     * Says whether the ids list holds brand ids or category ids; noParam and null both make the
     * list ignored.
     */
    public enum EcartInventaireFor {
        noParam, forCategs, forBrands
    }

    /**
     * SQL fragments carry their own surrounding spaces so plain concatenation yields separate
     * tokens.
     */
    private static final String dot = ".";
    private static final String on = " ON ";
    private static final String as = " AS ";
    private static final String from = " FROM ";
    private static final String leftJoin = " LEFT JOIN ";
    /**
     * Row-map keys: each one is the AS alias written in SELECT and the key read back in
     * mapToInventaireLine; refKey through brandIdKey exist only as aliases.
     */
    private static final String primaryKey = "id_inv_line";
    private static final String idInventaireKey = "id_inventaire";
    private static final String idArticleKey = "id_article";
    private static final String qteBeforeKey = "qte_before";
    private static final String qteInventaireKey = "qte_inventaire";
    private static final String emplacementKey = "emplacement";
    private static final String dateAjoutKey = "date_ajout";
    private static final String dateMajKey = "date_maj_qte";
    private static final String barCodeKey = "barCode";
    private static final String idZoneKey = "id_zone";
    private static final String idUserKey = "id_user";
    private static final String refKey = "refKey";
    private static final String libKey = "libKey";
    private static final String priceKey = "priceKey";
    private static final String categIdKey = "categIdKey";
    private static final String brandIdKey = "brandKey";

    /**
     * Left joins keep an inventory line even when its article, brand or category rows are missing.
     * An article with several rows in articles_categories yields several joined rows per line, and
     * the GROUP BY in each generated query folds these back together.
     */
    private static final String FROM = from + "inv_lines" +
            leftJoin + "articles"
            + on + "inv_lines.id_article = articles.id_article" +
            leftJoin + "inventaires"
            + on + "inv_lines.id_inventaire = inventaires.id_inventaire" +
            leftJoin + "catalogue_marques"
            + on + "articles.id_marque = catalogue_marques.id_marque" +
            leftJoin + "articles_categories"
            + on + "articles.id_article = articles_categories.id_article" +
            leftJoin + "catalogue_categories"
            + on + "articles_categories.id_catalogue_categorie = catalogue_categories.id_catalogue_categorie";

    private static final String SELECT = "select inv_lines." + primaryKey + as + primaryKey
            + ",inv_lines." + idInventaireKey + as + idInventaireKey
            + ",inv_lines." + idArticleKey + as + idArticleKey
            + ",inv_lines." + qteBeforeKey + as + qteBeforeKey
            + ",inv_lines." + qteInventaireKey + as + qteInventaireKey
            + ",inv_lines." + emplacementKey + as + emplacementKey
            + ",inv_lines." + dateAjoutKey + as + dateAjoutKey
            + ",inv_lines." + dateMajKey + as + dateMajKey
            + ",inv_lines.code_barre" + as + barCodeKey
            + ",inv_lines." + idUserKey + as + idUserKey
            + ",inv_lines." + idZoneKey + as + idZoneKey
            + ",articles.ref_erp" + as + refKey
            + ",articles.lib" + as + libKey
            + ",articles.id_marque" + as + brandIdKey
            + ",catalogue_categories.id_catalogue_categorie" + as + categIdKey;

    /**
     * Rows are mapped in the order the database returns them, so the list keeps the ORDER BY
     * chosen by param.
     */
    public static List<LMBInventaireLine> getSortedInvLines(LMBInventaire inventaire, SortedInvLineParam param) {
        List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(generateSortedInvLinesRequest(inventaire, param));
        List<LMBInventaireLine> res = new ArrayList<>();
        for (HashMap<String, Object> data : datas) {
            res.add(mapToInventaireLine(data));
        }
        return res;
    }

    /**
     * A null date parameter and a null ecartFor add no WHERE clause, so lines with a gap from
     * every inventory are returned.
     */
    public static List<LMBInventaireLine> getAllEcartInventaireLines() {
        return getEcartInventaireLinesBetween(null, null, null, null, new ArrayList<>());
    }

    public static List<LMBInventaireLine> getEcartInventaireLinesBetween(Date dateDebut, Date dateFin, DateEcartParam dateEcartParam) {
        return getEcartInventaireLinesBetween(dateDebut, dateFin, dateEcartParam, EcartInventaireFor.noParam, new ArrayList<>());
    }

    /**
     * ids is only read when ecartFor is forBrands or forCategs; an empty list with either value
     * adds no id condition.
     */
    public static List<LMBInventaireLine> getEcartInventaireLinesBetween(Date dateDebut, Date dateFin, DateEcartParam dateEcartParam, EcartInventaireFor ecartFor, List<Long> ids) {
        String request = generateEcartInventaireLinesRequest(dateDebut, dateFin, dateEcartParam, ecartFor, ids);
        List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(request);
        List<LMBInventaireLine> res = new ArrayList<>();
        for (HashMap<String, Object> map : datas) {
            res.add(mapToInventaireLine(map));
        }
        return res;
    }

    /**
     * Rows from other queries map correctly only if they use the same aliases as SELECT.
     */
    public static List<LMBInventaireLine> getInventaireLinesFromHashMaps(List<HashMap<String, Object>> datas) {
        List<LMBInventaireLine> res = new ArrayList<>();
        for (HashMap<String, Object> data : datas) {
            res.add(mapToInventaireLine(data));
        }
        return res;
    }

    /**
     * A missing zone or user becomes -1 through the explicit default, while the other ids use
     * GetterUtil's own default. The article only gets its id, label, ref, barcode, brand and
     * category, and loadTarifs runs for every mapped row after the key value is set.
     */
    private static LMBInventaireLine mapToInventaireLine(HashMap map) {
        long idZoneInv = GetterUtil.getLong(map.get(idZoneKey), -1L);
        long userID = GetterUtil.getLong(map.get(idUserKey), -1L);
        long idCateg = GetterUtil.getLong(map.get(categIdKey));
        long idBrand = GetterUtil.getLong(map.get(brandIdKey));

        long idLine = GetterUtil.getLong(map.get(primaryKey));
        long idArticle = GetterUtil.getLong(map.get(idArticleKey));
        long idInv = GetterUtil.getLong(map.get(idInventaireKey));
        String date = GetterUtil.getString(map.get(dateMajKey));
        String ref = GetterUtil.getString(map.get(refKey));
        String lib = GetterUtil.getString(map.get(libKey));
        String dateAjout = GetterUtil.getString(map.get(dateAjoutKey));
        String codeBarre = GetterUtil.getString(map.get(barCodeKey));
        String emplacement = GetterUtil.getString(map.get(emplacementKey));
        BigDecimal qteBefore = GetterUtil.getBigDecimal(map.get(qteBeforeKey));
        BigDecimal qteInventoriee = GetterUtil.getBigDecimal(map.get(qteInventaireKey));

        LMBArticle article = new LMBArticle();
        article.setKeyValue(idArticle);
        article.setLibelle(lib);
        article.setData("ref_erp", ref);
        article.loadTarifs();
        article.setCodeBarre1(codeBarre);
        article.setData("id_marque", idBrand);
        article.setData("id_catalogue_categorie", idCateg);

        // The constructor takes the add date before the quantity update date.
        LMBInventaireLine invL = new LMBInventaireLine(idInv, article, qteBefore, qteInventoriee, emplacement, dateAjout, date, idZoneInv, userID);
        invL.setKeyValue(idLine);
        return invL;
    }

    /**
     * Example: inventory key 12 with param brand gives "... WHERE inv_lines.id_inventaire = 12
     * GROUP BY articles.id_article, inv_lines.id_zone  ORDER BY catalogue_marques.lib_marque ASC".
     * Rows for the same article in the same zone come back as one row.
     */
    private static String generateSortedInvLinesRequest(LMBInventaire inventaire, SortedInvLineParam param) {
        String orderPart = "";
        if (param == SortedInvLineParam.brand) {
            orderPart = " ORDER BY catalogue_marques.lib_marque ASC";
        } else if (param == SortedInvLineParam.categ) {
            orderPart = " ORDER BY catalogue_categories.lib ASC";
        } else if (param == SortedInvLineParam.date) {
            orderPart = " ORDER BY inv_lines.date_ajout ASC";
        }
        // inventaire must not be null, because its key value is read here.
        String wherePart = " WHERE inv_lines." + idInventaireKey + " = " + inventaire.getKeyValue();
        return SELECT + FROM + wherePart + " GROUP BY articles.id_article, inv_lines.id_zone " + orderPart;
    }

    /**
     * Builds the WHERE clause by joining the ids with OR, then adding the date filter with AND.
     */
    private static String generateEcartInventaireLinesRequest(Date dateDebut, Date dateFin, DateEcartParam dateEcartParam, EcartInventaireFor ecartInventaireFor, List<Long> ids) {
        String whereEcartCategories = "";
        if (ecartInventaireFor == EcartInventaireFor.forBrands) {
            // Example: forBrands with ids [3, 7] gives "articles.id_marque = 3 OR
            // articles.id_marque = 7".
            for (long idMarque : ids) {
                if (StringUtils.isNotBlank(whereEcartCategories)) {
                    whereEcartCategories += " OR ";
                }
                whereEcartCategories += "articles.id_marque = " + idMarque;
            }
        } else if (ecartInventaireFor == EcartInventaireFor.forCategs) {
            for (long idCateg : ids) {
                if (StringUtils.isNotBlank(whereEcartCategories)) {
                    whereEcartCategories += " OR ";
                }
                whereEcartCategories += "catalogue_categories.id_catalogue_categorie = " + idCateg;
            }
        }

        // The parentheses keep the OR group together before the AND, as in "(articles.id_marque =
        // 3 OR articles.id_marque = 7) AND <date filter>". Without them the AND would bind only to
        // the last id.
        if (dateEcartParam == DateEcartParam.dateCreation) {
            if (StringUtils.isNotBlank(whereEcartCategories)) {
                whereEcartCategories = "(" + whereEcartCategories + ") AND ";
            }
            whereEcartCategories += new DateFilter("inventaires", "date_creation", dateDebut, dateFin).generateSqlitePart();

        } else if (dateEcartParam == DateEcartParam.DateValidation) {
            if (StringUtils.isNotBlank(whereEcartCategories)) {
                whereEcartCategories = "(" + whereEcartCategories + ") AND ";
            }
            whereEcartCategories += new DateFilter("inventaires", "date_validation", dateDebut, dateFin).generateSqlitePart();
        }

        // With no ids and no date parameter, whereEcartCategories stays blank and the query has no
        // WHERE.
        String wherePart = "";
        if (StringUtils.isNotBlank(whereEcartCategories)) {
            wherePart = " WHERE " + whereEcartCategories;
        }
        // Grouping by the line key folds rows repeated by the category join, and HAVING keeps only
        // lines whose counted quantity differs from qte_before.
        return SELECT + FROM + wherePart + " GROUP BY inv_lines." + primaryKey + " HAVING inv_lines.qte_before != inv_lines.qte_inventaire";
    }
}
