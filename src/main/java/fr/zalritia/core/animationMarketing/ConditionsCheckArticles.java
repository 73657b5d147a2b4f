/*
 * Condition checks over the articles of a document for the active animations (animations_marketing
 * rows). Each nested checker turns a JSON condition definition into rows of its detail table,
 * builds SQL that gives an 'ok' or 'ko' result per condition, and lists the content lines that
 * satisfy one condition. Queries are concatenated from the document's content table name, key name
 * and key value. Article and brand checkers hand their query to
 * CheckActiveAMProcess.endConditionCheck. Attribute checkers instead supply getConditionIn,
 * getRequestIn and getRequestOut to the inherited AMConditionsCheckWithAttribut. Every row of a
 * condition gets the same qte_min and qte_max, which lets grouped queries read the bounds from any
 * row.
 */
package fr.zalritia.core.animationMarketing;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDoc;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.animationMarketing.CheckActiveAMProcess;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static nested checkers and keeps no state of its own.
 */
public class ConditionsCheckArticles {

    /**
     * Matches lines whose REF_INTERNE_ARTICLE entry in am_vente_contenu equals one of the listed
     * internal references, with the inherited condition expression bounded by qte_min and qte_max.
     * isNot is false, so getMatchinLineIds returns the lines that carry a matching value.
     */
    public static class ConditionsArticleRefInterne extends AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        /**
         * Detail table for this condition type, with one row per listed reference tied to its
         * condition by id_am_condition.
         */
        public static final String SQL_TABLE = "am_conditions_types_articles_ref_interne";
        public static final String REF_INTERNE_ARTICLE = "ref_interne_article";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        /**
         * Fallback key for the minimum, used when qte_min is absent or negative.
         */
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * Builds one row per entry of the ref_interne_article array, and every row shares the same
         * bounds. A qte_max of 0 becomes AMEffetType.MAX_NUMBER, so 0 means no upper limit.
         * Example: {"ref_interne_article":["R1","R2"],"qte":2} gives two rows, each with qte_min
         * "2" and qte_max MAX_NUMBER. An entry that throws JSONException is printed and skipped,
         * and the rest are still returned.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {
            List<ContentValues> values = new ArrayList<>();
            JSONArray refs = GetterUtil.getJsonArray(conditionDef, REF_INTERNE_ARTICLE);
            // -1 is passed as the default so an absent qte_min can be told apart from an explicit
            // 0. An explicit 0 is kept, while -1 or any other negative value switches to the qte
            // key with default 0.
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE, BigDecimal.ZERO) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < refs.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    // Every row carries the parent condition id, which the check queries join on.
                    value.put("id_am_condition", id);
                    value.put(REF_INTERNE_ARTICLE, GetterUtil.getString(refs.get(i)));
                    // toPlainString keeps exponent notation out of the stored bounds.
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        /**
         * Chooses which am_vente_contenu attribute the inherited queries and getListFromVente read
         * for each line.
         */
        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.REF_INTERNE_ARTICLE;
        }

        @Override
        protected String getValueField() {
            return REF_INTERNE_ARTICLE;
        }

        @Override
        protected String getQteMinField() {
            return QTE_MIN;
        }

        @Override
        protected String getQteMaxField() {
            return QTE_MAX;
        }

        @Override
        protected boolean isNot() {
            return false;
        }

        /**
         * There is no id column to pair with adc.id, so the joins match on the value column alone.
         */
        @Override
        protected boolean useId() {
            return false;
        }
    }

    /**
     * Satisfied by positive-quantity lines whose article is not in the condition's
     * am_conditions_types_articles rows. Those rows come from
     * AMConditionsArticle.getContentValues.
     */
    public static class ConditionNotArticle extends ConditionsCheckArticles.AMConditionsArticle implements IConditions.effectOnLines {

        /**
         * Counts, per condition, the positive-quantity lines of this document whose id_article is
         * absent from that condition's list, and reports 'ok' when the count is above zero.
         * Because the content table is inner-joined, a condition whose list covers every line
         * yields no row at all rather than a 'ko' row.
         */
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "SELECT " + "CASE WHEN count(*) > 0 THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, ";
            query += "amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            // The join filters only on the document key, so each content line of the document
            // pairs with each candidate condition. The NOT IN subquery is correlated on
            // amc.id_am_condition.
            query += " JOIN " + doc.getContentTableName() + " vc  ON vc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND vc.qte > 0 AND vc.id_article NOT IN( SELECT id_article FROM am_conditions_types_articles WHERE id_am_condition = amc.id_am_condition)";
            // List.toString gives "[4, 7]", which becomes the SQL list "(4, 7)". The same rewrite
            // builds the animation id list in every query of this class.
            query += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            query += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(query, amConditionType);
        }

        /**
         * Returns the content keys of positive-quantity lines whose article is not listed in the
         * condition, with no quantity bounds applied. With an empty list, every positive line is
         * returned.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "SELECT cc." + doc.getContentKeyName() + "";
            query += " FROM " + doc.getContentTableName() + " cc";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND cc.id_article NOT IN (SELECT amcta.id_article FROM am_conditions_types_articles amcta";
            query += " WHERE amcta.id_am_condition = " + amConditionId + ")";
            List<String> conIds = QueryExecutor.rawSelectValues(query);
            List<Long> result = new ArrayList<>();
            for (String id : conIds) {
                result.add(GetterUtil.getLong(id));
            }
            return result;
        }
    }

    /**
     * Pools the quantities of all listed articles: the condition holds when their combined
     * quantity on the document lies between qte_min and qte_max.
     */
    public static class ConditionArticle extends ConditionsCheckArticles.AMConditionsArticle implements IConditions.effectOnLines {

        /**
         * Works in two steps. It first reads the document's quantity per article in Java, then
         * inlines those sums as CASE terms, so the condition query totals them per condition
         * without joining the content table.
         */
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "select id_article, SUM(qte) as sum FROM " + doc.getContentTableName();
            query += " WHERE " + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND qte > 0";
            query += " GROUP BY id_article";

            List<HashMap<String, Object>> listArticle = QueryExecutor.rawSelect(query);
            // Builds SUM(0 + CASE amcta.id_article WHEN a THEN qa ELSE 0 END + ...), evaluated
            // over the condition's article rows. Example: the document holds 2 of article 5 and 1
            // of article 9, and the condition lists 5, 9 and 12. Those rows add 2, 1 and 0, for a
            // total of 3. With no lines, the expression is SUM(0), which is 0.
            query = " SUM ( 0 ";
            if (!listArticle.isEmpty()) {
                for (HashMap<String, Object> data : listArticle) {
                    Long idArticle = GetterUtil.getLong(data, "id_article");
                    BigDecimal qte = GetterUtil.getBigDecimal(data, "sum");
                    query += " + ( CASE amcta.id_article WHEN " + idArticle + " THEN " + qte + " ELSE 0 END ) ";
                }
            }
            query += " ) ";
            // qte_min and qte_max are read inside a grouped query, so their value comes from one
            // of the condition's rows; this relies on every row holding the same bounds. A stored
            // qte_max of 0 counts as MAX_NUMBER. Continuing the example, a qte_min of 3 gives
            // 'ok'.
            query = " ( " + query + " BETWEEN amcta.qte_min AND CASE WHEN amcta.qte_max = 0 THEN " + AMEffetType.MAX_NUMBER + " ELSE amcta.qte_max END)";

            String result = "SELECT ";
            result += "CASE WHEN " + query + " THEN ";
            result += DatabaseUtils.sqlEscapeString("ok");
            result += " ELSE ";
            result += DatabaseUtils.sqlEscapeString("ko");
            result += " END ";
            result += "AS result, amc.id_am_condition";
            result += " FROM am_conditions amc";
            result += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            result += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            result += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            result += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            // Joining the detail table gives one row per listed article, and the GROUP BY below
            // folds them back into one result per condition.
            result += " JOIN " + getSqlTable() + " amcta ON amc.id_am_condition = amcta.id_am_condition";
            result += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            result += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(result, amConditionType);
        }

        /**
         * All-or-nothing. If the total quantity of the condition's articles is within bounds,
         * every positive-quantity line with one of those articles is returned; otherwise the list
         * is empty.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            // An article listed twice in the condition joins each of its lines twice, so its
            // quantity is counted twice here and its line keys appear twice in the result.
            String query = "SELECT SUM(cc.qte) FROM " + doc.getContentTableName() + " cc";
            query += " JOIN am_conditions_types_articles amcta ON cc.id_article = amcta.id_article";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND amcta.id_am_condition = " + amConditionId;
            BigDecimal somme = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            // Bounds are read from the first row only (LIMIT 1), relying on every row of the
            // condition holding the same values.
            query = "SELECT amcta.qte_min FROM am_conditions_types_articles amcta ";
            query += " WHERE  amcta.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal min = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            query = "SELECT amcta.qte_max FROM am_conditions_types_articles amcta ";
            query += " WHERE  amcta.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal max = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));
            // A negative minimum is clamped to 0, and a maximum of 0 means no upper limit, as in
            // the CASE used by writeCondition.
            min = (min.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : min;
            max = (max.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : max;

            List<Long> result = new ArrayList<>();
            // Both bounds are inclusive, like SQL BETWEEN. Example: a total of 4 with min 3 and a
            // stored max of 0 (unbounded) matches.
            if (somme.compareTo(min) >= 0 && somme.compareTo(max) <= 0) {
                query = "select cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
                query += " JOIN am_conditions_types_articles amcta ON cc.id_article = amcta.id_article";
                query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
                query += " AND cc.qte > 0";
                query += " AND amcta.id_am_condition = " + amConditionId;
                List<String> conIds = QueryExecutor.rawSelectValues(query);
                for (String id : conIds) {
                    result.add(GetterUtil.getLong(id));
                }
            }
            return result;
        }
    }

    /**
     * Holds only when every article listed in the condition appears on the document with a
     * positive quantity. Quantities and bounds play no part.
     */
    public static class ConditionAllArticles extends ConditionsCheckArticles.AMConditionsArticle implements IConditions.effectOnLines {

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            // Joining articles drops lines whose id_article has no row in that table, so such
            // lines never count toward the condition.
            String query = "select a.id_article, SUM(cc.qte) as sum FROM " + doc.getContentTableName() + " cc";
            query += " JOIN articles a ON cc.id_article = a.id_article";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " GROUP BY a.id_article";

            List<HashMap<String, Object>> listArticle = QueryExecutor.rawSelect(query);

            // Each condition row adds 1 when its article is among the document's distinct
            // articles, so the SUM counts how many listed articles are present. Example: the
            // condition lists 3, 4 and 8 and the document holds 3, 8 and 10. The sum is 2 against
            // count(amcta.id_article) of 3, so the result is 'ko'.
            query = " SUM ( 0 ";
            if (!listArticle.isEmpty()) {
                for (HashMap<String, Object> data : listArticle) {
                    Long idArticle = GetterUtil.getLong(data, "id_article");
                    query += " + ( CASE amcta.id_article WHEN " + idArticle + " THEN 1 ELSE 0 END ) ";
                }
            }
            query += " ) ";
            query = " ( " + query + " = count(amcta.id_article) ) ";

            String result = "SELECT ";
            result += "CASE WHEN " + query + " THEN ";
            result += DatabaseUtils.sqlEscapeString("ok");
            result += " ELSE ";
            result += DatabaseUtils.sqlEscapeString("ko");
            result += " END ";
            result += "AS result, amc.id_am_condition";
            result += " FROM am_conditions amc";
            result += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            result += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            result += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            result += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            result += " JOIN " + getSqlTable() + " amcta ON amc.id_am_condition = amcta.id_am_condition";
            result += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            result += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(result, amConditionType);
        }

        /**
         * Returns every positive-quantity line whose article is listed, whether or not the whole
         * list is present; the completeness test exists only in writeCondition.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "select cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
            query += " JOIN am_conditions_types_articles amcta ON cc.id_article = amcta.id_article";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND amcta.id_am_condition = " + amConditionId;
            List<String> conIds = QueryExecutor.rawSelectValues(query);
            List<Long> result = new ArrayList<>();
            for (String id : conIds) {
                result.add(GetterUtil.getLong(id));
            }
            return result;
        }
    }

    /**
     * Unlike ConditionArticle, quantities are not pooled. The condition holds when at least one
     * listed article, taken alone, has a document quantity within qte_min and qte_max.
     */
    public static class ConditionArticlesSame extends ConditionsCheckArticles.AMConditionsArticle implements IConditions.effectOnLines {

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "select SUM(cc.qte) as somme, cc.id_article as id FROM " + doc.getContentTableName() + " cc";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";

            // The GROUP BY is appended only to the executed copy, giving one quantity total per
            // article of the document.
            List<HashMap<String, Object>> listArticle = QueryExecutor.rawSelect(query + " group by cc.id_article");

            // Builds sum(0 OR (amcta.id_article = a AND qa BETWEEN min AND max) OR ...) > 0. Each
            // condition row contributes 1 when it names an article whose own total is in range, so
            // the sum counts qualifying articles. Example with min 3: 2 of article 5 and 2 of
            // article 9 give 0 and 'ko', where ConditionArticle would pool them to 4 and answer
            // 'ok'.
            query = "sum( 0 ";

            if (!listArticle.isEmpty()) {
                for (HashMap<String, Object> data : listArticle) {
                    BigDecimal somme = GetterUtil.getBigDecimal(data, "somme", BigDecimal.ZERO);
                    Long idArticle = GetterUtil.getLong(data, "id");
                    // Only article ids above zero get a term in the expression.
                    if (idArticle > 0) {
                        query += " OR ( ";
                        query += " amcta.id_article = " + idArticle;
                        query += " AND ( " + somme + " BETWEEN amcta.qte_min AND CASE WHEN amcta.qte_max = 0 THEN " + AMEffetType.MAX_NUMBER + " ELSE amcta.qte_max END) ";
                        query += " ) ";
                    }
                }
            }
            query += ") > 0";

            String result = "SELECT ";
            result += "CASE WHEN " + query + " THEN ";
            result += DatabaseUtils.sqlEscapeString("ok");
            result += " ELSE ";
            result += DatabaseUtils.sqlEscapeString("ko");
            result += " END ";
            result += "AS result, amc.id_am_condition";
            result += " FROM am_conditions amc";
            result += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            result += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            result += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            result += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            result += " JOIN " + getSqlTable() + " amcta ON amc.id_am_condition = amcta.id_am_condition";
            result += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            result += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(result, amConditionType);
        }

        /**
         * Groups the document's matching lines by article and keeps the lines of each article
         * whose own quantity total is within the bounds read from the condition's first row.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "SELECT amtca.qte_min FROM am_conditions_types_articles amtca ";
            query += " WHERE  amtca.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal min = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            query = "SELECT amtca.qte_max FROM am_conditions_types_articles amtca ";
            query += " WHERE  amtca.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal max = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            // Same bound normalization as ConditionArticle: a negative min becomes 0, and a max of
            // 0 becomes MAX_NUMBER.
            min = (min.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : min;
            max = (max.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : max;

            query = "SELECT SUM(vc.qte) AS sum, GROUP_CONCAT(vc." + doc.getContentKeyName() + ") AS lines";
            query += " FROM " + doc.getContentTableName() + " vc";
            query += " JOIN am_conditions_types_articles amtca ON vc.id_article = amtca.id_article AND amtca.id_am_condition = " + amConditionId;
            query += " WHERE vc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND vc.qte > 0";
            query += " GROUP BY vc.id_article";
            List<HashMap<String, Object>> result = QueryExecutor.rawSelect(query);

            List<Long> idFinal = new ArrayList<>();
            for (HashMap<String, Object> data : result) {
                // An article whose total falls outside the bounds contributes none of its lines.
                BigDecimal sum = GetterUtil.getBigDecimal(data.get("sum"));
                if (sum.compareTo(min) >= 0 && sum.compareTo(max) <= 0) {
                    for (String id : GetterUtil.getString(data.get("lines")).split(",")) {
                        idFinal.add(GetterUtil.getLong(id));
                    }
                }
            }
            return idFinal;
        }
    }

    /**
     * Characteristic condition on the 'in' side: getMatchinLineIds returns the lines whose CARAC
     * entry matches one of the listed id and value pairs.
     */
    public static class ConditionArticleCarac extends ConditionsCheckArticles.AMConditionsArticleCarac {
        @Override
        protected boolean isNot() {
            return false;
        }
    }

    /**
     * Inverse of ConditionArticleCarac. isNot true makes getMatchinLineIds return the
     * positive-quantity lines outside the matching set.
     */
    public static class ConditionArticleNotCarac extends ConditionsCheckArticles.AMConditionsArticleCarac {
        @Override
        protected boolean isNot() {
            return true;
        }
    }

    /**
     * Same pattern for OPTION_PERSO entries, returning the lines that carry a listed value.
     */
    public static class ConditionArticleOption extends ConditionsCheckArticles.AMConditionsArticleOption {

        @Override
        protected boolean isNot() {
            return false;
        }
    }

    /**
     * Returns the positive-quantity lines that carry none of the listed option values.
     */
    public static class ConditionArticleNotOption extends ConditionsCheckArticles.AMConditionsArticleOption {

        @Override
        protected boolean isNot() {
            return true;
        }
    }

    /**
     * Promotion condition matching lines whose PROMOTION entry equals one of the listed
     * id_tarif_promotion values.
     */
    public static class ConditionArticlePromo extends ConditionsCheckArticles.AMConditionArticlePromo {

        @Override
        protected boolean isNot() {
            return false;
        }
    }

    /**
     * Holds when the document has a positive-quantity line with no non-null PROMOTION entry at
     * all. Unlike the inherited 'out' query, it does not look at which promotions the condition
     * lists.
     */
    public static class ConditionNotPromo extends ConditionsCheckArticles.AMConditionArticlePromo {

        @Override
        protected boolean isNot() {
            return true;
        }

        /**
         * The LEFT JOIN keeps one row per condition even when no line qualifies; sum(vc.qte) is
         * then NULL, the CASE test is not true, and the row reads 'ko'. A line is excluded as soon
         * as am_vente_contenu holds any non-null PROMOTION value for its content key.
         */
        @Override
        protected String getRequestOut(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "SELECT " + "CASE WHEN sum(vc.qte) > 0 THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, ";
            query += "amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query += " LEFT JOIN " + doc.getContentTableName() + " vc  ON vc." + doc.getKeyName() + " = " + doc.getKeyValue() + " AND vc.qte > 0 ";
            query += " AND vc." + doc.getContentKeyName() + " NOT IN ( ";
            query += " SELECT id_vente_contenu FROM am_vente_contenu";
            query += " WHERE attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString()) + " AND valeur IS NOT NULL";
            query += " ) ";
            query += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            query += " GROUP BY amc.id_am_condition";

            return query;
        }

        /**
         * Same test as getRequestOut for this document: positive-quantity lines with no non-null
         * PROMOTION entry. The result does not depend on the promotions listed in the condition.
         */
        @Override
        public List<Long> getOutMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "select cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND cc." + doc.getContentKeyName() + " NOT IN ";
            query += " ( ";
            query += " SELECT id_vente_contenu FROM am_vente_contenu";
            query += " WHERE attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString()) + " AND valeur IS NOT NULL";
            query += " ) ";
            return QueryExecutor.rawSelectLongs(query);
        }
    }

    /**
     * Category condition on the 'in' side, over ART_CATEG entries matched against
     * am_conditions_types_categ_article.
     */
    public static class ConditionProduitCategorie extends ConditionsCheckArticles.AMConditionChekProduitCategorie {

        @Override
        protected boolean isNot() {
            return false;
        }
    }

    /**
     * Category condition whose rows carry a validity window instead of quantity bounds. A line
     * qualifies when its ART_CATEG value matches a row of am_conditions_types_ekat whose
     * start_date is before now and whose end_date is after now or empty.
     */
    public static class AMConditionCheckEKAT extends ConditionsCheckArticles.AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        public static final String SQL_TABLE = "am_conditions_types_ekat";
        public static final String ID_CATEG = "id_art_categ";
        public static final String DATE_DEBUT = "start_date";
        public static final String DATE_FIN = "end_date";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.ART_CATEG;
        }

        /**
         * Replaces the quantity BETWEEN expression of AMConditionsCheckWithAttributLine entirely.
         * It adds 1 for each pair of line value and condition row that matches and is in date, and
         * the condition holds when the sum is above zero. The expression refers to the alias
         * amcpc, which the request it is placed in must define. Blank values add no term, so with
         * none of them the test is sum(0) > 0, which is never true.
         */
        @Override
        protected String getConditionIn(LMDocument doc) {
            // The current time is formatted once per call and inlined as a quoted literal, so
            // every term compares against the same instant.
            String currentDate = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
            String query = " sum ( 0 ";
            List<AMDocContenu> ventesCaracs = getListFromVente(doc);
            for (AMDocContenu vc : ventesCaracs) {
                String valeurCarac = vc.getValeur();
                if (StringUtils.isNotBlank(valeurCarac)) {
                    query += " + ( CASE WHEN amcpc." + getValueField() + " = " + SQLUtils.sqlEscapeString(valeurCarac);
                    // Both ends are strict: a row starting exactly now, or ending exactly now,
                    // does not count.
                    query += " AND DATETIME(amcpc.start_date) < DATETIME('" + currentDate + "')";
                    query += " AND (DATETIME(amcpc.end_date) > DATETIME('" + currentDate + "') OR amcpc.end_date = '')";
                    query += " THEN 1 ELSE 0 END)";
                }
            }
            query += " ) > 0";
            return query;
        }

        @Override
        protected boolean useId() {
            return false;
        }

        @Override
        protected boolean isNot() {
            return false;
        }

        @Override
        protected String getValueField() {
            return ID_CATEG;
        }

        @Override
        protected String getQteMinField() {
            return DATE_DEBUT;
        }

        @Override
        protected String getQteMaxField() {
            return DATE_FIN;
        }

        /**
         * Returns positive-quantity lines whose ART_CATEG value equals the category of an in-date
         * row of this condition. A line matching several rows is returned once per row, and the
         * same strict date rules as getConditionIn apply.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            String currentDate = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
            String query = "SELECT cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
            query += " JOIN am_vente_contenu adc ON adc.id_vente_contenu = cc." + doc.getContentKeyName();
            query += " JOIN " + getSqlTable() + " amtca ON amtca." + getValueField() + " = adc.valeur";
            query += " AND DATETIME(amtca.start_date) < DATETIME('" + currentDate + "')";
            query += " AND (DATETIME(amtca.end_date) > DATETIME('" + currentDate + "') OR amtca.end_date = '')";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND adc.attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString());
            query += " AND amtca.id_am_condition = " + amConditionId;

            return QueryExecutor.rawSelectLongs(query);
        }
    }

    /**
     * Inverse of ConditionProduitCategorie: returns the positive-quantity lines outside the
     * categories listed in the condition.
     */
    public static class ConditionProduitNotCateg extends ConditionsCheckArticles.AMConditionChekProduitCategorie {

        @Override
        protected boolean isNot() {
            return true;
        }
    }

    /**
     * Brand condition resolved through the articles table: the total quantity of lines whose
     * article's id_marque is listed must lie between the bounds. It extends AMConditionsCheck
     * directly and never reads am_vente_contenu.
     */
    public static class ConditionProduitMarque extends AMConditionsCheck implements IConditions.effectOnLines {

        public static final String SQL_TABLE = "am_conditions_types_marques";
        public static final String ID_MARQUE = "id_marque";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * Same bound rules as ConditionsArticleRefInterne.getContentValues, but brand ids are read
         * with getInt. A non-numeric entry therefore throws JSONException, and only that entry is
         * skipped.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {
            List<ContentValues> values = new ArrayList<>();
            JSONArray markIds = GetterUtil.getJsonArray(conditionDef, ID_MARQUE);
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE, BigDecimal.ZERO) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < markIds.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    value.put(ID_MARQUE, markIds.getInt(i));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        /**
         * Built from correlated subqueries on amc.id_am_condition, with no join to the detail
         * table and no GROUP BY, so each condition yields one row. When no line has a listed
         * brand, the SUM is NULL, BETWEEN is not true and the row reads 'ko', even with a minimum
         * of 0.
         */
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "(select SUM(cc.qte) FROM " + doc.getContentTableName() + " cc";
            query += " JOIN articles a ON cc.id_article = a. id_article";
            query += " JOIN " + SQL_TABLE + " amctm ON a.id_marque = amctm.id_marque";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND amctm.id_am_condition = amc.id_am_condition)";

            // The upper bound comes from the condition's first row, with 0 mapped to MAX_NUMBER.
            // The lower bound below is used exactly as stored.
            String qteMax = "(select CASE WHEN amcta.qte_max= 0 THEN " + AMEffetType.MAX_NUMBER + " ELSE amcta.qte_max END";
            qteMax += " FROM " + SQL_TABLE + " amcta ";
            qteMax += " WHERE  amcta.id_am_condition = amc.id_am_condition LIMIT 1)";

            query = " ( " + query + " BETWEEN (select amcta.qte_min FROM " + SQL_TABLE + " amcta ";
            query += " WHERE  amcta.id_am_condition = amc.id_am_condition LIMIT 1) AND ";
            query += qteMax + " ) ";

            String result = "SELECT ";
            result += "CASE WHEN " + query + " THEN ";
            result += DatabaseUtils.sqlEscapeString("ok");
            result += " ELSE ";
            result += DatabaseUtils.sqlEscapeString("ko");
            result += " END ";
            result += "AS result, amc.id_am_condition";
            result += " FROM am_conditions amc";
            result += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            result += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            result += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            result += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            result += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(result, amConditionType);
        }

        /**
         * Mirrors ConditionArticle.getMatchinLineIds with brands. It is all-or-nothing on the
         * pooled quantity, then returns every positive-quantity line of a listed brand; a brand
         * listed twice doubles both the sum and the keys.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "SELECT SUM(cc.qte) FROM " + doc.getContentTableName() + " cc";
            query += " JOIN articles a ON cc.id_article = a. id_article";
            query += " JOIN " + SQL_TABLE + " amctm ON a.id_marque = amctm.id_marque";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND amctm.id_am_condition = " + amConditionId;
            BigDecimal somme = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            query = "SELECT amctm.qte_min FROM " + SQL_TABLE + " amctm ";
            query += " WHERE  amctm.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal min = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));

            query = "SELECT amctm.qte_max FROM " + SQL_TABLE + " amctm ";
            query += " WHERE  amctm.id_am_condition = " + amConditionId + " LIMIT 1";
            BigDecimal max = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(query));
            min = (min.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : min;
            max = (max.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : max;

            List<Long> result = new ArrayList<>();
            if (somme.compareTo(min) >= 0 && somme.compareTo(max) <= 0) {
                query = "SELECT cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
                query += " JOIN articles a ON cc.id_article = a. id_article";
                query += " JOIN " + SQL_TABLE + " amctm ON a.id_marque = amctm.id_marque";
                query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
                query += " AND cc.qte > 0";
                query += " AND amctm.id_am_condition = " + amConditionId;
                List<String> conIds = QueryExecutor.rawSelectValues(query);
                for (String id : conIds) {
                    result.add(GetterUtil.getLong(id));
                }
            }
            return result;
        }
    }


    /**
     * Unit-amount condition: a line qualifies when its amount per unit, HT or TTC depending on the
     * TTC flag, reaches the 'montant' value stored in the condition's params.
     */
    public static class ConditionLigneArticleTotal extends AMConditionsCheck.ConditionMontant implements IConditions.effectOnLines {

        /**
         * Package-private. The flag selects pu_ttc and getMontantTtc over their HT counterparts in
         * every method below.
         */
        ConditionLigneArticleTotal(boolean TTC) {
            super(TTC);
        }

        /**
         * SQL form of the test: 'ok' when at least one positive-quantity line has a stored unit
         * price at or above the value produced by castParamsAs("REAL"). It reads the pu_ht or
         * pu_ttc column directly and leaves out the discount adjustments applied in isOk and
         * getMatchinLineIds. No detail table is joined, so there is one row per condition.
         */
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String result;
            String montantCompare = " ( SELECT count(*) FROM " + doc.getContentTableName() + " cc";
            String montantColumn = "pu_ht";
            if (TTC) montantColumn = "pu_ttc";
            montantCompare += " WHERE cc." + montantColumn + " >= " + castParamsAs("REAL");
            montantCompare += " AND cc.qte > 0";
            montantCompare += " AND cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            montantCompare += ") > 0";

            result = "SELECT ";
            result += "CASE WHEN " + montantCompare + " THEN ";
            result += DatabaseUtils.sqlEscapeString("ok");
            result += " ELSE ";
            result += DatabaseUtils.sqlEscapeString("ko");
            result += " END ";
            result += "AS result, amc.id_am_condition";
            result += " FROM am_conditions amc";
            result += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            result += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            result += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            result += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            result += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(result, amConditionType);
        }

        /**
         * Reads the condition's params JSON and the id_am of its group, calls forceUpdatePrice,
         * then keeps each line whose adjusted unit amount is at least the minimum. When
         * getTarifCalcul returns null, or anything throws, the list built so far is returned,
         * possibly empty.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            List<Long> result = new ArrayList<>();

            //on recupere les donnees de la condition
            String params = QueryExecutor.rawSelectValue("SELECT params FROM am_conditions WHERE id_am_condition = " + amConditionId);
            // id_am comes from the condition's group and is passed to getTotalRemiseAm in the
            // withAm branches.
            Long idAm = QueryExecutor.rawSelectLong("SELECT id_am FROM am_conditions_groupes amcg JOIN am_conditions amc ON amc.id_am_condition = " + amConditionId + " AND amc.id_am_condition_groupe = amcg.id_am_condition_groupe");
            try {
                JSONObject data = new JSONObject(params);
                TarifCalcul tarifCalcul = getTarifCalcul(data);
                Boolean withAm = isWithRemise(data);
                // The same four instance types are passed to every getTotalRemises call in the
                // switch.
                RemiseInstanceType[] types = new RemiseInstanceType[]{RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};
                BigDecimal montantCompare = getMontantMin(data);
                if (tarifCalcul != null) {
                    // The price refresh runs before getListDocLine, so the line amounts and
                    // discount totals below are read after it.
                    doc.forceUpdatePrice();
                    List<LMBDocLineStandard> lines = getListDocLine(doc, amConditionId);
                    for (LMBDocLineStandard line : lines) {
                        // The loop stops at the first line with a zero or negative quantity, and
                        // lines after it are not examined. This also keeps the division below from
                        // ever dividing by zero.
                        if (line.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                        BigDecimal montantLigne = (TTC) ? line.getMontantTtc() : line.getMontantHt();
                        BigDecimal montanRemises = BigDecimal.ZERO;

                        // The tariff mode decides which discount totals are added to the line
                        // amount. fort adds REMISE_PROMO and CODE_REMISE totals, promo adds
                        // CODE_REMISE only, and any other mode adds neither. Every mode then adds
                        // either getTotalRemiseAm for this animation (withAm) or the REMISE_AM
                        // totals.
                        switch (tarifCalcul) {
                            case fort:
                                montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), types));
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                            case promo:
                                montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.CODE_REMISE), types));
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                            default:
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                        }
                        BigDecimal montantFinal = montantLigne.add(montanRemises);
                        // Per-unit amount at 4 decimals, rounded toward positive infinity.
                        // Example: 10.00 over 3 units gives 3.3334, which meets a minimum of
                        // 3.3334, where rounding down to 3.3333 would not.
                        montantFinal = montantFinal.divide(line.getQuantity(), 4, BigDecimal.ROUND_CEILING);
                        if (montantFinal.compareTo(montantCompare) >= 0) {
                            result.add(line.getKeyValue());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log_Dev.am.d(getClass(), "getMatchinLineIds", "Lignes qui match avec la condition " + amConditionId + " : " + result.toString());
            return result;
        }

        /**
         * The threshold is the 'montant' key of the params JSON.
         */
        @Override
        protected BigDecimal getMontantMin(JSONObject jsonObject) {
            return GetterUtil.getBigDecimal(jsonObject, "montant");
        }

        /**
         * This condition has only a minimum amount, so the maximum is zero.
         */
        @Override
        protected BigDecimal getMontantMax(JSONObject jsonObject) {
            return BigDecimal.ZERO;
        }

        /**
         * Same per-line amount calculation as getMatchinLineIds, but it answers yes or no. It
         * returns true at the first line whose per-unit amount reaches the minimum. It returns
         * false at the first line with quantity 0 or less, when no line reaches the minimum, when
         * getTarifCalcul returns null, or on any exception. Here idAm is the caller's value rather
         * than one read from the group.
         */
        @Override
        public boolean isOk(LMDocument document, long idAm, long amConditionId) {
            Log_Dev.am.d(getClass(), "isOk", "Check de la condition " + amConditionId + " de l'AM " + idAm);
            String params = QueryExecutor.rawSelectValue("SELECT params FROM am_conditions WHERE id_am_condition = " + amConditionId);

            try {
                JSONObject data = new JSONObject(params);
                TarifCalcul tarifCalcul = getTarifCalcul(data);
                Boolean withAm = isWithRemise(data);
                RemiseInstanceType[] types = new RemiseInstanceType[]{RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};
                BigDecimal montantCompare = getMontantMin(data);
                if (tarifCalcul != null) {
                    document.forceUpdatePrice();
                    List<LMBDocLineStandard> lines = getListDocLine(document, amConditionId);
                    for (LMBDocLineStandard line : lines) {
                        if (line.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                            return false; //pas de lignes avec une qte = 0
                        }
                        BigDecimal montantLigne = (TTC) ? line.getMontantTtc() : line.getMontantHt();
                        BigDecimal montanRemises = BigDecimal.ZERO;

                        switch (tarifCalcul) {
                            case fort:
                                montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), types));
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                            case promo:
                                montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.CODE_REMISE), types));
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                            default:
                                if (withAm) {
                                    montanRemises = montanRemises.add(line.getTotalRemiseAm(TTC, true, idAm));
                                } else {
                                    montanRemises = montanRemises.add(line.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), types));
                                }
                                break;
                        }
                        BigDecimal montantFinal = montantLigne.add(montanRemises);
                        montantFinal = montantFinal.divide(line.getQuantity(), 4, BigDecimal.ROUND_CEILING);
                        // Logs, for each examined line, the raw amount, tariff mode, discount
                        // total, per-unit amount and threshold.
                        Log_Dev.am.d(getClass(), "isOk", "Montant de la ligne " + line.getLibelle() + " : " + montantLigne + "" +
                                "\n Tarif prix en compte pour la condition " + tarifCalcul.name() +
                                "\n Avec AM ? " + withAm +
                                "\n Montant des remises a supprimer " + montanRemises +
                                "\n Montant utilis\u00e9 pour la condition " + montantFinal +
                                "\n Montant min " + montantCompare +
                                "\n");
                        if (montantFinal.compareTo(montantCompare) >= 0) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * CLasses :
     * - Destinees a etre utilisees pour la verification des condition
     * - brique de base meme parfois elles ne sont pas utilisees en temps que tel
     */
    private static abstract class AMConditionArticlePromo extends AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        /**
         * Detail table holding one row per listed promotion id with the condition's bounds; its
         * value column is id_tarif_promotion.
         */
        public static final String SQL_TABLE = "am_conditions_types_article_promo";
        public static final String ID_TARIF_PROMO = "id_tarif_promotion";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * Unlike the other builders, a negative or absent qte_min is stored as it stands, so a
         * definition without qte_min yields rows with qte_min "-1". A qte_max of 0 still becomes
         * MAX_NUMBER, and promotion ids are stored as strings via GetterUtil.getString.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {
            List<ContentValues> values = new ArrayList<>();
            JSONArray promoIds = GetterUtil.getJsonArray(conditionDef, ID_TARIF_PROMO);
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < promoIds.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    value.put(ID_TARIF_PROMO, GetterUtil.getString(promoIds.get(i)));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        /**
         * PROMOTION is also the attribute that ConditionNotPromo tests in its own queries.
         */
        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.PROMOTION;
        }

        @Override
        protected String getValueField() {
            return ID_TARIF_PROMO;
        }


        @Override
        protected String getQteMinField() {
            return QTE_MIN;
        }

        @Override
        protected String getQteMaxField() {
            return QTE_MAX;
        }

        @Override
        protected boolean useId() {
            return false;
        }
    }

    /**
     * Shared base for the category conditions. Values are category ids matched against ART_CATEG
     * entries of am_vente_contenu and bounded by qte_min and qte_max.
     */
    public static abstract class AMConditionChekProduitCategorie extends AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        public static final String SQL_TABLE = "am_conditions_types_categ_article";
        public static final String ID_CATEG = "id_categ_article";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * The ids are read from the JSON key id_art_categ but written to the column
         * id_categ_article. A negative qte_min is replaced by the qte key, which is read here
         * without a default.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {
            List<ContentValues> values = new ArrayList<>();
            JSONArray categIds = GetterUtil.getJsonArray(conditionDef, "id_art_categ");
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < categIds.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    // Each entry is converted with GetterUtil.getLong before it is stored.
                    value.put(ID_CATEG, GetterUtil.getLong(categIds.get(i)));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.ART_CATEG;
        }

        @Override
        protected String getValueField() {
            return ID_CATEG;
        }

        @Override
        protected String getQteMinField() {
            return QTE_MIN;
        }

        @Override
        protected String getQteMaxField() {
            return QTE_MAX;
        }

        @Override
        protected boolean useId() {
            return false;
        }
    }

    /**
     * Base for characteristic conditions. A condition names one characteristic id and several
     * accepted values, and because useId is true the joins match adc.valeur to value and id_carac
     * to adc.id.
     */
    public static abstract class AMConditionsArticleCarac extends AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        public static final String SQL_TABLE = "am_conditions_types_article_carac";
        public static final String ID_CARAC = "id_carac";
        public static final String VALUE = "value";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * One row per entry of the value array, each repeating the single id_carac and the shared
         * bounds. Example: {"id_carac":4,"value":["A","B"],"qte":1} gives rows (4, "A") and (4,
         * "B"), each with qte_min "1".
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {

            List<ContentValues> values = new ArrayList<>();
            Long idCarac = GetterUtil.getLong(conditionDef, ID_CARAC);
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            JSONArray carVals = GetterUtil.getJsonArray(conditionDef, VALUE);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < carVals.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    value.put(ID_CARAC, idCarac);
                    value.put(VALUE, carVals.getString(i));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.CARAC;
        }

        @Override
        protected String getValueField() {
            return VALUE;
        }

        @Override
        protected String getQteMinField() {
            return QTE_MIN;
        }

        @Override
        protected String getQteMaxField() {
            return QTE_MAX;
        }

        @Override
        protected boolean useId() {
            return true;
        }

        /**
         * Column compared with adc.id in the joins; it is written there without a table alias.
         */
        @Override
        protected String getIdField() {
            return ID_CARAC;
        }
    }

    /**
     * Same layout as AMConditionsArticleCarac, but for OPTION_PERSO entries, with its own detail
     * table.
     */
    public static abstract class AMConditionsArticleOption extends AMConditionsCheckWithAttributLine implements IConditions.effectOnLines {

        public static final String SQL_TABLE = "am_conditions_types_article_option";
        public static final String ID_CARAC = "id_carac";
        public static final String VALUE = "value";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * Same row building as AMConditionsArticleCarac.getContentValues: one row per value, with
         * the single id_carac repeated.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {

            List<ContentValues> values = new ArrayList<>();
            Long idCarac = GetterUtil.getLong(conditionDef, ID_CARAC);
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            JSONArray carVals = GetterUtil.getJsonArray(conditionDef, VALUE);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < carVals.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    value.put(ID_CARAC, idCarac);
                    value.put(VALUE, carVals.getString(i));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }

        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.OPTION_PERSO;
        }

        @Override
        protected String getValueField() {
            return VALUE;
        }

        @Override
        protected String getQteMinField() {
            return QTE_MIN;
        }

        @Override
        protected String getQteMaxField() {
            return QTE_MAX;
        }

        @Override
        protected boolean useId() {
            return true;
        }

        @Override
        protected String getIdField() {
            return ID_CARAC;
        }

        protected List<HashMap<String, Object>> selectVenteCaracs(LMDocument doc) {
            String query = "SELECT codec_personnalisation, qte, " + doc.getContentKeyName();
            query += " FROM " + doc.getContentTableName();
            query += " WHERE " + doc.getKeyName() + " = " + doc.getKeyValue();
            List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(query);
            List<HashMap<String, Object>> venteCaracs = new ArrayList<>();
            for (HashMap<String, Object> data : datas) {
                JSONArray caracs = GetterUtil.getJsonArray(data.get("codec_personnalisation"));
                BigDecimal qte = GetterUtil.getBigDecimal(data, "qte");
                Long idConten = GetterUtil.getLong(data, doc.getContentKeyName());
                for (int i = 0; i < caracs.length(); i++) {
                    // A malformed element skips only the remaining values of that element; other
                    // elements and other lines are still read.
                    try {
                        JSONObject currentCarac = caracs.getJSONObject(i);
                        String valeurs = currentCarac.getString("valeurs");
                        JSONArray valeursConditions = new JSONArray(valeurs);
                        for (int j = 0; j < valeursConditions.length(); j++) {
                            String valMatch = valeursConditions.getString(j);
                            if (StringUtils.isNotBlank(valMatch)) {
                                HashMap<String, Object> venteCarManip = new HashMap<>();
                                venteCarManip.put(ID_CARAC, currentCarac.getLong(ID_CARAC));
                                venteCarManip.put("valeur", valMatch);
                                venteCarManip.put("qte", qte);
                                venteCarManip.put(doc.getContentKeyName(), idConten);
                                venteCaracs.add(venteCarManip);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return venteCaracs;
        }
    }

    /**
     * Base for the article-id conditions: ConditionNotArticle, ConditionArticle,
     * ConditionAllArticles and ConditionArticlesSame share the am_conditions_types_articles table
     * and the row format built here.
     */
    public static abstract class AMConditionsArticle extends AMConditionsCheck {

        public static final String SQL_TABLE = "am_conditions_types_articles";
        public static final String ID_ARTICLE = "id_article";
        public static final String QTE_MIN = "qte_min";
        public static final String QTE_MAX = "qte_max";
        public static final String QTE = "qte";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        /**
         * One row per entry of id_article, converted with GetterUtil.getLong, with the same
         * qte_min, qte and qte_max rules as ConditionsArticleRefInterne.getContentValues.
         */
        @Override
        List<ContentValues> getContentValues(long id, JSONObject conditionDef) {
            List<ContentValues> values = new ArrayList<>();
            JSONArray artIds = GetterUtil.getJsonArray(conditionDef, ID_ARTICLE);
            BigDecimal qteMin = GetterUtil.getBigDecimal(conditionDef, QTE_MIN, BigDecimal.ONE.negate());
            BigDecimal qteMax = GetterUtil.getBigDecimal(conditionDef, QTE_MAX, AMEffetType.MAX_NUMBER);
            qteMin = (qteMin.compareTo(BigDecimal.ZERO) < 0) ? GetterUtil.getBigDecimal(conditionDef, QTE, BigDecimal.ZERO) : qteMin;
            qteMax = (qteMax.compareTo(BigDecimal.ZERO) == 0) ? AMEffetType.MAX_NUMBER : qteMax;
            for (int i = 0; i < artIds.length(); i++) {
                try {
                    ContentValues value = new ContentValues();
                    value.put("id_am_condition", id);
                    value.put(ID_ARTICLE, GetterUtil.getLong(artIds.get(i)));
                    value.put(QTE_MIN, qteMin.toPlainString());
                    value.put(QTE_MAX, qteMax.toPlainString());
                    values.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return values;
        }
    }

    /**
     * Common base for conditions tested against the am_vente_contenu attribute entries of the
     * document's lines. Subclasses supply the attribute, detail table, value column, optional id
     * column and bound columns. This class builds the 'in' bound expression, the 'out' request and
     * both matching line lists, and isNot picks the side.
     */
    public static abstract class AMConditionsCheckWithAttributLine extends AMConditionsCheck.AMConditionsCheckWithAttribut<AMDocContenu> implements IConditions.effectOnLines {

        /**
         * Entries of the document for getAttribut, as loaded by AMDocContenu.getListFromVente.
         */
        @Override
        public List<AMDocContenu> getListFromVente(LMDocument doc) {
            return AMDocContenu.getListFromVente(doc, getAttribut());
        }

        /**
         * Collects the values of those entries in load order, keeping blanks and duplicates.
         */
        public List<String> getValues(LMDocument doc) {
            List<AMDocContenu> lines = getListFromVente(doc);
            List<String> values = new ArrayList<>();
            for (AMDoc line : lines) {
                values.add(line.getValeur());
            }
            return values;
        }

        /**
         * Wraps the inherited expression in BETWEEN min AND max on the alias amcpc, reading a
         * stored max of 0 as MAX_NUMBER. The min is used as stored, so a qte_min of -1 sets no
         * lower limit on non-negative values. The amcpc alias must be the one defined by the
         * inherited request.
         */
        @Override
        protected String getConditionIn(LMDocument doc) {
            String qteMax = " CASE WHEN amcpc." + getQteMaxField() + " = 0 THEN " + AMEffetType.MAX_NUMBER + " ELSE amcpc." + getQteMaxField() + " END ";
            return " ( " + super.getConditionIn(doc) + " BETWEEN amcpc." + getQteMinField() + " AND " + qteMax + " ) ";
        }

        //Ces methodes renvoient les colonnes des quantites min et max de la condition
        protected abstract String getQteMinField();

        protected abstract String getQteMaxField();

        /**
         * Appends GROUP BY so the joined detail rows fold into one result per condition.
         */
        @Override
        protected String getRequestIn(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = super.getRequestIn(doc, amConditionType, arrayActiveAMIds);
            query += " GROUP BY amc.id_am_condition";
            return query;
        }

        /**
         * Gives 'ok' when the document has positive-quantity lines whose content key has no
         * am_vente_contenu entry matching this condition's values for the attribute. The subquery
         * is correlated on amc.id_am_condition, so each condition excludes only its own matches.
         * With no remaining lines, the LEFT JOIN leaves sum(vc.qte) NULL and the row reads 'ko'.
         */
        @Override
        protected String getRequestOut(LMDocument doc, String amConditionType, List<Long> arrayActiveAMIds) {
            String query = "SELECT " + "CASE WHEN sum(vc.qte) > 0 THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, ";
            query += "amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(amConditionType);
            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query += " LEFT JOIN " + doc.getContentTableName() + " vc  ON vc." + doc.getKeyName() + " = " + doc.getKeyValue() + " AND vc.qte > 0 ";
            query += " AND vc." + doc.getContentKeyName() + " NOT IN ( ";
            query += " SELECT adc.id_vente_contenu FROM am_vente_contenu adc ";
            // With useId, a match also requires the detail row's id column to equal adc.id, so the
            // same value under another characteristic does not match.
            if (useId())
                query += " JOIN " + getSqlTable() + " amtca ON amtca." + getValueField() + " = adc.valeur AND " + getIdField() + " = adc.id";
            else
                query += " JOIN " + getSqlTable() + " amtca ON amtca." + getValueField() + " = adc.valeur";
            query += " WHERE adc.attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString());
            query += " AND amc.id_am_condition = amtca.id_am_condition";
            query += " ) ";
            //Pas dans les lignes matchants la caracteristique
            query += " WHERE am.id_am IN " + arrayActiveAMIds.toString().replace("[", "(").replace("]", ")");
            query += " GROUP BY amc.id_am_condition";
            return query;
        }

        /**
         * Dispatches on isNot: getOutMatchinLineIds for the negated subclasses and
         * getInMatchinLineIds otherwise. Neither list applies the qte_min and qte_max bounds.
         */
        @Override
        public List<Long> getMatchinLineIds(LMDocument doc, long amConditionId) {
            if (isNot()) {
                return getOutMatchinLineIds(doc, amConditionId);
            } else {
                return getInMatchinLineIds(doc, amConditionId);
            }
        }

        /**
         * Returns positive-quantity lines with an entry for the attribute whose value (and id,
         * with useId) matches a row of this condition. A line matching several rows appears more
         * than once.
         */
        public List<Long> getInMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "SELECT cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
            query += " JOIN am_vente_contenu adc ON adc.id_vente_contenu = cc." + doc.getContentKeyName();
            if (useId())
                query += " JOIN " + getSqlTable() + " amtca ON amtca." + getValueField() + " = adc.valeur AND " + getIdField() + " = adc.id";
            else
                query += " JOIN " + getSqlTable() + " amtca ON amtca." + getValueField() + " = adc.valeur";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND adc.attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString());

            query += " AND amtca.id_am_condition = " + amConditionId;
            return QueryExecutor.rawSelectLongs(query);
        }

        /**
         * Complement of the 'in' set among positive-quantity lines. The NOT IN subquery collects
         * every content key with a matching entry for this condition, so lines with no entry for
         * the attribute at all are included.
         */
        public List<Long> getOutMatchinLineIds(LMDocument doc, long amConditionId) {
            String query = "select cc." + doc.getContentKeyName() + " FROM " + doc.getContentTableName() + " cc";
            query += " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue();
            query += " AND cc.qte > 0";
            query += " AND cc." + doc.getContentKeyName() + " NOT IN ";
            query += " ( ";
            query += " SELECT adc.id_vente_contenu FROM " + getSqlTable() + " amtc";
            query += " JOIN am_vente_contenu adc ON ";
            if (useId()) {
                query += " adc.valeur = amtc." + getValueField();
                query += " AND " + getIdField() + " = adc.id";
            } else
                query += " adc.valeur = amtc." + getValueField();
            query += " WHERE adc.attribut = " + SQLUtils.sqlEscapeString(getAttribut().toString());
            query += " AND amtc.id_am_condition = " + amConditionId;
            query += " ) ";
            return QueryExecutor.rawSelectLongs(query);
        }
    }
}
