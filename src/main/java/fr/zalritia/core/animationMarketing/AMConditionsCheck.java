/*
 * Evaluates the conditions of marketing animations for a sales document. Each nested subclass
 * turns one condition type into an SQL query that gives an 'ok' or 'ko' result per condition row,
 * and passes it with the type reference to CheckActiveAMProcess.endConditionCheck. Most queries
 * share one join chain: am_conditions, then am_conditions_types filtered on the type reference,
 * then am_conditions_groupes, then animations_marketing limited to the given animation ids.
 * Subclasses that own a table turn JSON params into ContentValues rows, which the base wraps into
 * insert, update or delete objects keyed on id_am_condition. The payment subclasses keep a list
 * between calls that writeCondition reads and then resets, the counter subclasses write their
 * tables on validation and on events, and the amount subclasses check amounts in Java through
 * isOk.
 */
package fr.zalritia.core.animationMarketing;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDoc;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.core.process.animationMarketing.CheckActiveAMProcess;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every condition type. The defaults give an empty table name, no rows to store, a check
 * that is always needed and hooks that do nothing, so a subclass overrides only what its type
 * stores and checks.
 */
public abstract class AMConditionsCheck {

    private static final String TABLE = "table";
    private static final String NBR_ELEMENTS = "nbr_elements";
    private static final String METHOD = "method";
    private static final String CSV_FILENAME = "csv_filename";

    /**
     * Folder path with a trailing slash, built once when the class is loaded.
     */
    private static final String tempPath = AppFileStorage.getAppExternalFolderPath() + "/";

    /**
     * Empty by default. getExtraInsert, getExtraUpdates and getExtraDelete all build their SQL
     * objects on this name, so a subclass that stores rows must return its own table here.
     */
    String getSqlTable() {
        return "";
    }

    /**
     * Turns the params JSON into one ContentValues per row to store for the condition. The default
     * gives no rows, so the insert and update lists stay empty for types without a table. An
     * override may also write to the database from here, as ConditionAmCompteur does.
     */
    @Deprecated
    List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
        return new ArrayList<>();
    }

    /**
     * When params carry a "filename" key, no rows are built and the list is empty. Example:
     * ConditionTarif params {"id_tarif":[3,5]} give two inserts, each holding id_am_condition and
     * one id_tarif.
     */
    public final List<LMBExtraInsert> getExtraInsert(long idAmCondition, JSONObject params) {
        List<LMBExtraInsert> list = new ArrayList<>();
        if (!params.has("filename")) {
            for (ContentValues values : getContentValues(idAmCondition, params)) {
                list.add(new LMBExtraInsert(getSqlTable(), values));
            }
        }
        return list;
    }

    /**
     * Like getExtraInsert, nothing is built or deleted when params carry a "filename" key.
     */
    public final List<LMBExtraUpdate> getExtraUpdates(long idAmCondition, JSONObject params) {
        List<LMBExtraUpdate> list = new ArrayList<>();
        // Each row becomes an update keyed on id_am_condition, not on a row id. The rows are read
        // from params first, then the stored ones are deleted at once, so the updates write the
        // new rows in their place.
        if (!params.has("filename")) {
            for (ContentValues values : getContentValues(idAmCondition, params)) {
                list.add(new LMBExtraUpdate(getSqlTable(), values, "id_am_condition", idAmCondition));
            }
            // The DELETE runs as soon as this method is called, before the caller receives the
            // list. The rows were already read from params above, so the delete does not lose
            // them.
            QueryExecutor.rawQuery("DELETE FROM " + getSqlTable() + " WHERE id_am_condition = ?", new Object[]{idAmCondition});
        }
        return list;
    }

    /**
     * Always returns exactly one delete, which covers every row of getSqlTable for this condition,
     * whatever the type stores.
     */
    public final List<LMBExtraDelete> getExtraDelete(long idAmCondition) {
        List<LMBExtraDelete> list = new ArrayList<>();
        list.add(new LMBExtraDelete(getSqlTable(), "id_am_condition", idAmCondition));
        return list;
    }

    /**
     * Builds a correlated subquery that reads the params text of the outer row and casts it. For
     * example castParamsAs("INTEGER") gives " CAST ((SELECT params FROM am_conditions am2 WHERE
     * am2.id_am_condition = amc.id_am_condition) AS INTEGER)". It only works inside a query that
     * aliases am_conditions as amc.
     */
    String castParamsAs(String type) {
        return " CAST (" +
                "(SELECT params" +
                " FROM am_conditions" +
                " am2 WHERE am2.id_am_condition = amc.id_am_condition)" +
                " AS " + type + ")";
    }

    /**
     * Receives an event for one condition, with the new state in params. The default ignores it.
     * The counter, coupon and promo-code subclasses write their tables from it.
     */
    public void manageConditionEvent(Long idAmCondition, JSONObject params) {
    }

    /**
     * Returns the params text unchanged. A subclass can override it to rewrite the params before
     * they are used.
     */
    public String manageParams(String params) {
        return params;
    }

    /**
     * Tells whether the condition must be evaluated for this document. The default is true.
     * ConditionTarif returns false when there is no client or the client has no special tarif.
     */
    public boolean needCheck(LMDocument document) {
        return true;
    }

    /**
     * Called for one condition once the document is validated. The default does nothing. The two
     * counter subclasses increment their stored counter here.
     */
    public void onValidate(LMDocument vente, String refType, long idAmCondition) {
    }

    /**
     * Matches items taken from the document against values stored in getSqlTable. isNot chooses
     * the inclusion query built by getRequestIn or the exclusion query that getRequestOut
     * supplies.
     */
    public abstract static class AMConditionsCheckWithAttribut<T extends AMDoc> extends AMConditionsCheck {
        /**
         * Items of the document to match. Each item gives a quantity, a value and an id to
         * getConditionIn.
         */
        public abstract List<T> getListFromVente(LMDocument vente);

        protected abstract AMDoc.Attribut getAttribut();

        /**
         * When true, a stored row matches an item only if both the getValueField column and the
         * getIdField column equal the item's value and id.
         */
        protected abstract boolean useId();

        /**
         * True sends writeCondition to getRequestOut. That method returns an empty string unless a
         * subclass overrides it.
         */
        protected abstract boolean isNot();

        /**
         * Column of the condition table that is compared with each item's value.
         */
        protected abstract String getValueField();

        /**
         * Column compared with the item id when useId is true. It is empty by default, so a
         * subclass that uses ids must override it.
         */
        protected String getIdField() {
            return "";
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            if (isNot()) {
                return writeOutCondition(vente, refType, idsAm);
            } else {
                return writeInCondition(vente, refType, idsAm);
            }
        }

        /**
         * Builds an SQL sum over the LEFT JOIN rows aliased amcpc, adding one CASE term per item.
         * Example with useId false and items 'A' (qty 2) and 'B' (qty 1): " sum ( 0  + ( CASE
         * amcpc.col WHEN 'A' THEN 2 ELSE 0 END) + ( CASE amcpc.col WHEN 'B' THEN 1 ELSE 0 END) )
         * ". Items with a blank value add no term. An empty item list leaves sum(0), which is 0.
         */
        protected String getConditionIn(LMDocument vente) {
            // Sum of the quantities of the document lines matching the condition values
            String condition = " sum ( 0 ";

            for (T doc : getListFromVente(vente)) {
                BigDecimal qte = doc.getQte();
                String valeur = doc.getValeur();
                Long id = doc.getId();

                if (useId()) {
                    // Both the id, tested on its string form, and the value must be non-blank,
                    // otherwise the item adds no term.
                    if (StringUtils.isNotBlank(id.toString()) && StringUtils.isNotBlank(valeur)) {
                        condition += " + ( CASE WHEN amcpc." + getValueField() + " =  " + SQLUtils.sqlEscapeString(valeur)
                                + " AND amcpc." + getIdField() + " = " + id
                                + " THEN " + qte + " ELSE 0 END ) ";
                    }
                } else {
                    if (StringUtils.isNotBlank(valeur)) {
                        condition += " + ( CASE amcpc." + getValueField() + " WHEN " + SQLUtils.sqlEscapeString(valeur)
                                + " THEN " + qte + " ELSE 0 END)";
                    }
                }
            }
            // Closes the sum opened with " sum ( 0 ".
            condition += " ) ";
            return condition;
        }

        /**
         * Uses the sum from getConditionIn as the CASE WHEN test, where any nonzero total gives
         * 'ok' and zero gives 'ko'. The LEFT JOIN on getSqlTable, aliased amcpc as the sum terms
         * expect, keeps condition rows that have no stored values.
         */
        protected String getRequestIn(LMDocument vente, String refType, List<Long> idsAm) {
            String request = "SELECT CASE WHEN " + getConditionIn(vente) + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " LEFT JOIN " + getSqlTable() + " amcpc ON amc.id_am_condition = amcpc.id_am_condition";
            // The list's toString gives "[1, 2]", and swapping the brackets gives "(1, 2)" for the
            // IN clause. An empty list gives "()".
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return request;
        }

        /**
         * Both private helpers pass the built SQL and refType to endConditionCheck, which produces
         * the ConditionResult that writeCondition returns.
         */
        private CheckActiveAMProcess.ConditionResult writeInCondition(LMDocument vente, String refType, List<Long> idsAm) {
            return CheckActiveAMProcess.endConditionCheck(getRequestIn(vente, refType, idsAm), refType);
        }

        protected String getRequestOut(LMDocument vente, String refType, List<Long> idsAm) {
            return "";
        }

        private CheckActiveAMProcess.ConditionResult writeOutCondition(LMDocument vente, String refType, List<Long> idsAm) {
            return CheckActiveAMProcess.endConditionCheck(getRequestOut(vente, refType, idsAm), refType);
        }
    }

    /**
     * Each subclass builds its own SQL and returns the result of
     * CheckActiveAMProcess.endConditionCheck. Every query built in this file selects a result
     * column holding 'ok' or 'ko' together with amc.id_am_condition.
     */
    public abstract CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm);

    /**
     * Reuses the constant-true query, so every condition row of this type gets 'ok'.
     */
    public static class NoCondition extends ConditionAlwaysTrue {

    }

    /**
     * Global trigger counter. The maximum is kept in am_conditions.params, and the current count
     * is kept in SQL_TABLE under the column COMPTEUR.
     */
    public static class ConditionAmCompteur extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_am_compteur";
        static final String COMPTEUR = "compteur";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // True when the maximum read from params is above the stored counter. Example: params
            // "5" and compteur 3 give 5 > 3, so the test holds.
            String compteurAbove = castParamsAs("INTEGER") + " > CAST (";
            compteurAbove += "(SELECT amctcc." + ConditionAmCompteur.COMPTEUR + " FROM " + ConditionAmCompteur.SQL_TABLE + " amctcc";
            compteurAbove += " WHERE amctcc.id_am_condition = amc.id_am_condition) AS INTEGER) ";

            // A maximum of 0 means there is no limit.
            String paramsZero = castParamsAs("INTEGER") + " = 0 ";

            // Any one of three cases gives 'ok': the counter is below the maximum, the maximum is
            // 0, or no counter row exists yet. Example with a maximum of 5: no row gives ok. A
            // counter of 5 gives 5 > 5 false, 5 = 0 false and a count of 1, so the result is ko.
            String compteur = "( " + compteurAbove + " OR " + paramsZero + " OR (SELECT count(*)";
            compteur += " FROM " + ConditionAmCompteur.SQL_TABLE + " amctcc";
            compteur += " WHERE amctcc.id_am_condition = amc.id_am_condition) = 0)";

            String request = "SELECT CASE WHEN " + compteur + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            ContentValues cv = new ContentValues();
            cv.put("id_am_condition", idAmCondition);
            cv.put(COMPTEUR, GetterUtil.getInt(params, COMPTEUR));
            String sql = "UPDATE am_conditions SET params = " + DatabaseUtils.sqlEscapeString(String.valueOf(GetterUtil.getString(params, ConditionAmCompteur.COMPTEUR_MAX_KEY))) +
                    " WHERE id_am_condition = " + idAmCondition;
            QueryExecutor.rawQuery(sql);
            return Collections.singletonList(cv);
        }

        @Override
        public void onValidate(LMDocument vente, String refType, long idAmCondition) {
            String sql;
            String compteur = QueryExecutor.rawSelectValue("SELECT " + COMPTEUR + " FROM " + SQL_TABLE + " WHERE id_am_condition =  " + idAmCondition);

            if (compteur != null) {
                sql = "UPDATE " + SQL_TABLE + " SET " + COMPTEUR + " = " + COMPTEUR + " + 1 WHERE id_am_condition = " + idAmCondition;
            } else {
                sql = "INSERT INTO " + SQL_TABLE + " ('id_am_condition','" + COMPTEUR + "') VALUES (" + idAmCondition + ", 1)";
            }

            QueryExecutor.rawQuery(sql);
        }

        /**
         * Key in the incoming params that holds the maximum count, which getContentValues copies
         * into am_conditions.params.
         */
        static final String COMPTEUR_MAX_KEY = "compteur_declenchement_am_max";

        @Override
        public void manageConditionEvent(Long idAmCondition, JSONObject params) {
            String sql;
            int compteur = GetterUtil.getInt(params, COMPTEUR);

            Long id = QueryExecutor.rawSelectLong("SELECT id FROM " + SQL_TABLE + " WHERE id_am_condition = " + idAmCondition);

            if (id > 0) {
                sql = "UPDATE " + SQL_TABLE + " SET " + COMPTEUR + " = " + compteur + " WHERE id = " + id;
            } else {
                sql = "INSERT INTO " + SQL_TABLE + " ('id_am_condition','" + COMPTEUR + "') VALUES (" + idAmCondition + ", " + compteur + ")";
            }
            QueryExecutor.rawQuery(sql);
        }
    }

    /**
     * Reuses the constant-true query, so this condition always gives 'ok'.
     */
    public static class ConditionAccordClient extends ConditionAlwaysTrue {

    }

    /**
     * Passes when the client's tarif id is one of the ids stored for the condition.
     */
    public static class ConditionTarif extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_tarif";
        static final String ID_TARIF = "id_tarif";

        @Override
        public boolean needCheck(LMDocument vente) {
            Client client = vente.getClient();
            return client != null && client.hasSpecialTarif();
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // LIMIT 1 returns at most one matching id, and IS NOT NULL turns that into a true or
            // false test. Example: stored ids 3 and 5 with a client tarif of 5 give ok, and a
            // tarif of 4 gives ko.
            String condition = "( SELECT id FROM " + SQL_TABLE + " amctt WHERE amctt." + ID_TARIF + " = " + vente.getClient().getId_tarif() + " AND amctt.id_am_condition = amc.id_am_condition LIMIT 1 ) IS NOT NULL";

            String request = "SELECT CASE WHEN " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();
            try {
                JSONArray array = params.getJSONArray(ID_TARIF);
                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(ID_TARIF, array.getLong(i));
                    list.add(cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }
    }

    /**
     * Per-client counter. Each row holds the client's internal reference, a counter and a limit.
     */
    public static class ConditionAmCompteurIndividuel extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_clients_compteur_individuel_ref_interne";
        static final String REF_INTERNE_CLIENT = "ref_interne_client";
        static final String COMPTEUR = "compteur";
        static final String LIMITE = "limite";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            Log_Dev.am.d(ConditionAmCompteurIndividuel.class, "getContentValues", "id am : " + idAmCondition + " params : " + params.toString());
            ContentValues cv = new ContentValues();
            cv.put("id_am_condition", idAmCondition);
            cv.put(REF_INTERNE_CLIENT, GetterUtil.getString(params, REF_INTERNE_CLIENT));
            cv.put(COMPTEUR, GetterUtil.getInt(params, COMPTEUR));
            cv.put(LIMITE, GetterUtil.getInt(params, LIMITE));
            return Collections.singletonList(cv);
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // A null reference becomes SQL NULL in the join below. NULL = NULL is not true, so no
            // row joins and the query gives no result row for this type.
            String refCLient = vente.getContactRefInterne();

            // The closing parenthesis matches the "( " opened in the CASE WHEN below. Example:
            // counter 2 with limit 3 gives ok, and 3 with 3 gives ko. Unlike the global counter, a
            // limit of 0 gives ko.
            String condition = COMPTEUR + " < " + LIMITE + ")";

            String request = "SELECT CASE WHEN ( " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            // This JOIN is inner, so a condition with no row for this client produces no result
            // row at all, neither ok nor ko.
            request += " JOIN " + SQL_TABLE + " amcci ON amcci.id_am_condition = amc.id_am_condition AND amcci." + REF_INTERNE_CLIENT + " = " + (refCLient == null ? "NULL" : DatabaseUtils.sqlEscapeString(refCLient));
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public void onValidate(LMDocument vente, String refType, long idAmCondition) {
            Log_Dev.am.d(ConditionAmCompteurIndividuel.class, "onValidate", "id am : " + idAmCondition);
            int compteur = GetterUtil.getInt(QueryExecutor.rawSelectValue("SELECT " + COMPTEUR + " FROM " + SQL_TABLE + " WHERE id_am_condition =  " + idAmCondition));
            compteur++;

            ContentValues cv = new ContentValues();
            cv.put("id_am_condition", idAmCondition);
            cv.put(COMPTEUR, compteur);
            for (HashMap<String, Object> stored : QueryExecutor.rawSelect("SELECT " + REF_INTERNE_CLIENT + ", " + LIMITE + " FROM " + SQL_TABLE + " WHERE id_am_condition = ?", new String[]{String.valueOf(idAmCondition)})) {
                cv.put(REF_INTERNE_CLIENT, GetterUtil.getString(stored.get(REF_INTERNE_CLIENT), null));
                cv.put(LIMITE, GetterUtil.getInt(stored, LIMITE));
            }
            // With CONFLICT_REPLACE, SQLite deletes any conflicting row before inserting. The
            // stored client reference and limit are written back with the incremented counter.
            DatabaseMaster.getInstance().insert(SQL_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void manageConditionEvent(Long idAmCondition, JSONObject params) {
            Log_Dev.am.d(ConditionAmCompteurIndividuel.class, "manageConditionEvent", "id am : " + idAmCondition + " params : " + params.toString());
            String sql;
            int compteur = GetterUtil.getInt(params, COMPTEUR);

            Long id = QueryExecutor.rawSelectLong("SELECT id FROM " + SQL_TABLE + " WHERE id_am_condition = " + idAmCondition);

            if (id > 0) {
                sql = "UPDATE " + SQL_TABLE + " SET " + COMPTEUR + " = " + compteur + " WHERE id = " + id;
                QueryExecutor.rawQuery(sql);
            } else {
                sql = "INSERT INTO " + SQL_TABLE + " ('id_am_condition','" + COMPTEUR + "') VALUES (" + idAmCondition + ", " + compteur + ")";
                QueryExecutor.rawQuery(sql);
            }
        }
    }

    /**
     * Happy hour. The current time, as "HH:mm" text, is compared with the begin and end text
     * stored for each condition.
     */
    public static class ConditionHappyHour extends AMConditionsCheck {
        public static final String SQL_TABLE = "am_conditions_types_happy_hour";
        public static final String FROM = "from";
        public static final String TO = "to";
        public static final String BEGIN = "begin";
        public static final String END = "end";

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Hour and minute are zero-padded so that text order matches time order, for example
            // '09:05' falls between '09:00' and '12:00'. BETWEEN needs begin to be less than or
            // equal to end, so a range stored as '22:00' to '02:00' matches no time.
            String dateNow = DatabaseUtils.sqlEscapeString(String.format(Locale.FRANCE, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
                    + ":"
                    + String.format(Locale.FRANCE, "%02d", Calendar.getInstance().get(Calendar.MINUTE)));

            // The count is used as the truth value, so any one stored range that holds the current
            // time gives ok.
            String condition = "( select count (*) from " + SQL_TABLE + " amcthh WHERE " + dateNow + " " +
                    "BETWEEN amcthh." + BEGIN + " AND amcthh." + END + " AND amcthh.id_am_condition = amc.id_am_condition" + ")";

            String request = "SELECT CASE WHEN " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            String begin = GetterUtil.getString(params, FROM);
            String end = GetterUtil.getString(params, TO);

            ContentValues cv = new ContentValues();
            cv.put("id_am_condition", idAmCondition);
            cv.put(BEGIN, begin);
            cv.put(END, end);

            return Collections.singletonList(cv);
        }
    }

    /**
     * Happy days. The current day of the week is matched against the days stored for the
     * condition.
     */
    public static class ConditionHappyDay extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_happy_days";
        static final String DAY = "day";

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The value is passed
            // as quoted text, for example '2' on a Monday.
            String dayOfTheWeek = DatabaseUtils.sqlEscapeString(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)));
            String condition = " ( SELECT count (*) FROM " + SQL_TABLE + " amcthd WHERE amcthd." + DAY + " = " + dayOfTheWeek
                    + " AND amcthd.id_am_condition = amc.id_am_condition ) > 0";

            String request = "SELECT CASE WHEN " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();
            try {
                JSONArray array = params.getJSONArray("days");
                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(DAY, array.getLong(i));
                    list.add(cv);
                }
            } catch (JSONException e) {
                Log_Dev.am.w(ConditionHappyDay.class, "getContentValues", "Erreur lors du traitement du json : " + params.toString());
                Log_Dev.am.w(ConditionHappyDay.class, "getContentValues", e.getMessage());
                e.printStackTrace();
            }
            return list;
        }
    }

    /**
     * Passes when one of the coupon codes carried by the document is stored for the condition.
     */
    public static class ConditionCoupon extends AMConditionsCheck implements IConditions.ConditionWithCoupon {
        public static final String SQL_TABLE = "am_conditions_types_coupons";
        public static final String CODE = "code";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();

            try {
                JSONArray array = params.getJSONArray("codes");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject arrayObject = array.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(CODE, GetterUtil.getString(arrayObject, "code_coupon"));
                    String dateBurn = GetterUtil.getString(arrayObject, "date_burn");
                    if (StringUtils.isBlank(dateBurn) || dateBurn.equals("null")) {
                        list.add(cv);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Documents that are not LMDocumentWithCarac keep an empty array, so the IN list
            // matches nothing, the count is 0 and the result is ko.
            JSONArray ja_coupons = new JSONArray();
            if (vente instanceof LMDocumentWithCarac) {
                ja_coupons = ((LMDocumentWithCarac) vente).getAMCoupon();
            }

            // The count runs over the coupon rows joined for each condition. Example: the document
            // carries A and C and the condition stores A and B, so the count is 1 and the result
            // is ok.
            String condition = "count(amctc." + CODE + ") > 0 ";

            String request = "SELECT CASE WHEN " +
                    " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition, am.id_am";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " LEFT JOIN " + getSqlTable() + " amctc ON amctc.id_am_condition = amc.id_am_condition" +
                    " AND amctc." + CODE + " IN " + SQLUtils.format(ja_coupons);
            request += " WHERE am.id_am IN " + SQLUtils.format(idsAm);
            // Groups the rows so that each condition gives one result, with the count taken over
            // its own matched coupons.
            request += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public void manageConditionEvent(Long idAmCondition, JSONObject params) {
            Log_Dev.am.d(ConditionCodePromoMultiple.class, "manageConditionEvent", "id am : " + idAmCondition + " params : " + params.toString());

            String coupon = GetterUtil.getString(params, "coupon");
            boolean burned = GetterUtil.getBoolean(params, "burned", false);
            boolean created = GetterUtil.getBoolean(params, "created", false);

            if (burned) {
                String delete = "DELETE FROM " + SQL_TABLE + " WHERE " + ConditionCoupon.CODE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(coupon)) + " AND id_am_condition = " + idAmCondition;
                QueryExecutor.rawQuery(delete);
                Log_Dev.am.d(getClass(), "manageConditionEvent", "Suppression du coupon " + coupon + " de la condition " + idAmCondition);
            }

            if (created) {
                String delete = "INSERT INTO " + SQL_TABLE + " ('id_am_condition','" + ConditionCoupon.CODE + "') VALUES (" + idAmCondition + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(coupon)) + ")";
                QueryExecutor.rawQuery(delete);
                Log_Dev.am.d(getClass(), "manageConditionEvent", "Creation du coupon " + coupon + " de la condition " + idAmCondition);
            }
        }

        @Override
        public String getCoupon(LMDocument vente, long id) {
            JSONArray ja = new JSONArray();
           return QueryExecutor.rawSelectValue("SELECT " + CODE + " FROM " + SQL_TABLE + " WHERE id_am_condition = " + id + " AND " + ConditionCoupon.CODE + " IN " + SQLUtils.format((vente instanceof LMDocumentWithCarac)?((LMDocumentWithCarac) vente).getAMCoupon():ja));
        }
    }

    /**
     * Promo codes, each stored with a usage count and a limit.
     */
    public static class ConditionCodePromoMultiple extends AMConditionsCheck implements IConditions.ConditionWithCoupon {
        public static final String SQL_TABLE = "am_conditions_types_codes";
        public static final String NB_UTILISATIONS = "nb_utilisations";
        public static final String LIMITE = "limite";
        public static final String CODE_PROMO = "code_promo";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();

            try {
                JSONArray array = params.getJSONArray("code_promos");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject arrayObject = array.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(CODE_PROMO, GetterUtil.getString(arrayObject, "code_promo"));
                    cv.put(NB_UTILISATIONS, GetterUtil.getString(arrayObject, NB_UTILISATIONS));
                    cv.put(LIMITE, GetterUtil.getString(arrayObject, "limite"));
                    list.add(cv);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            JSONArray ja_promo_codes = new JSONArray();
            if (vente instanceof LMDocumentWithCarac) {
                ja_promo_codes = ((LMDocumentWithCarac) vente).getAMCodesPromo();
            }

            // Gives ok when a code was matched and its usage count is below the limit, or the
            // limit is 0 or empty. Example: 2 uses with limit 5 give ok, 5 with 5 give ko, and
            // limit 0 gives ok at any count.
            String condition = " (( amctc." + CODE_PROMO + " IS NOT NULL) AND " +
                    "( amctc." + NB_UTILISATIONS + " < amctc." + LIMITE + " OR " +
                    "amctc." + LIMITE + " = 0 OR " +
                    "amctc." + LIMITE + " = '' )) ";

            String request = "SELECT CASE WHEN " +
                    " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition, am.id_am";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            // Without GROUP BY, each matched code gives its own result row. A condition with no
            // matched code gives one row with NULL columns, which is ko.
            request += " LEFT JOIN " + getSqlTable() + " amctc ON amctc.id_am_condition = amc.id_am_condition" +
                    " AND amctc." + CODE_PROMO + " IN " + SQLUtils.format(ja_promo_codes);
            request += " WHERE am.id_am IN " + SQLUtils.format(idsAm);

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public void manageConditionEvent(Long idAmCondition, JSONObject params) {
            Log_Dev.am.d(ConditionCodePromoMultiple.class, "manageConditionEvent", "id am : " + idAmCondition + " params : " + params.toString());
            String sql;
            String code = GetterUtil.getString(params, CODE_PROMO);
            int nb_utilisations = GetterUtil.getInt(params, NB_UTILISATIONS);

            Long id = QueryExecutor.rawSelectLong("SELECT id FROM " + SQL_TABLE + " WHERE id_am_condition = " + idAmCondition + " AND " + CODE_PROMO + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(code)));

            if (id > 0) {
                sql = "UPDATE " + SQL_TABLE + " SET " + NB_UTILISATIONS + " = " + nb_utilisations + " WHERE id = " + id;
                QueryExecutor.rawQuery(sql);
            } else {
                sql = "INSERT INTO " + SQL_TABLE + " ('id_am_condition','" + CODE_PROMO + "','" + NB_UTILISATIONS + "') VALUES (" + idAmCondition + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(code)) + ", " + nb_utilisations + ")";
                QueryExecutor.rawQuery(sql);
            }
        }

        @Override
        public String getCoupon(LMDocument vente, long idAmCondition) {
            JSONArray promo_codes = new JSONArray();
            return QueryExecutor.rawSelectValue("SELECT " + CODE_PROMO + " FROM " + SQL_TABLE + " WHERE id_am_condition = " + idAmCondition + " AND " + CODE_PROMO + " IN " + SQLUtils.format((vente instanceof LMDocumentWithCarac) ? ((LMDocumentWithCarac) vente).getAMCodesPromo() : promo_codes));
        }
    }

    /**
     * Passes when the document is paid with a card type stored for the condition. The types come
     * from card payments, plus any added with putTypeCard.
     */
    public static class ConditionPaymentCardType extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_card_type";
        static final String CARD_TYPE = "payment_card_type";

        /**
         * Kept between calls: putTypeCard adds quoted entries, and writeCondition adds the
         * document's card types, uses the whole list and then resets it. Values put before a
         * writeCondition call count only for that call.
         */
        private List<String> cardTypes = new ArrayList<>();

        /**
         * Utiliser pour passer un type de carte
         *
         * @param cardType type de la carte
         */
        public void putTypeCard(String cardType) {
            // The type is quoted once here, so the entry can go straight into the IN list.
            cardTypes.add(DatabaseUtils.sqlEscapeString(cardType));
        }

        public void clearTypeList() {
            // Replaces the list with a new empty one, which later calls see as cleared.
            cardTypes = new ArrayList<>();
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();

            try {
                JSONArray array = params.getJSONArray(CARD_TYPE);

                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(CARD_TYPE, array.getString(i));
                    list.add(cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Only ReglementCard payments add a type, using the enum constant name, quoted.
            for (Reglement reglement : vente.getReglements().getList()) {
                if (reglement instanceof ReglementCard) {
                    cardTypes.add(DatabaseUtils.sqlEscapeString(((ReglementCard) reglement).getTypeCard().name()));
                }
            }

            // The list's toString gives "['A', 'B']", and swapping the brackets gives "('A',
            // 'B')".
            String condition = " ( SELECT count(*) FROM " + SQL_TABLE + " amtct where amtct." + CARD_TYPE + " IN " + cardTypes.toString().replace("[", "(").replace("]", ")");

            condition += " AND amtct.id_am_condition = amc.id_am_condition";
            condition += " ) > 0 ";

            // An empty list would give "IN ()", so the test becomes the constant 0 and every
            // condition gets ko.
            if (cardTypes.isEmpty()) {
                condition = " 0 ";
            }

            // Reset after use, so the next call starts from an empty list.
            cardTypes = new ArrayList<>();

            String request = "SELECT CASE WHEN " +
                    " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public boolean needCheck(LMDocument document) {
            return true;
        }
    }

    /**
     * Passes when a payment mode id of the document is stored for the condition. The id list is
     * kept between calls like the card types.
     */
    public static class ConditionPaymentMethod extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_payment_method";
        static final String ID_REGLEMENT_TYPE = "id_reglement_type";

        private List<Long> idReglementsTypes = new ArrayList<>();

        /**
         * Utiliser pour passer un id_reglement_type
         *
         * @param idReglementType id_reglement_type
         */
        public void putIdReglementType(Long idReglementType) {
            idReglementsTypes.add(idReglementType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();

            try {
                JSONArray array = params.getJSONArray(ID_REGLEMENT_TYPE);

                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(ID_REGLEMENT_TYPE, array.getLong(i));
                    list.add(cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Payments without a mode add nothing. Ids added with putIdReglementType before this
            // call are used along with the document's ids.
            for (Reglement reglement : vente.getReglements().getList()) {
                ReglementMode reglementMode = reglement.getReglementMode();
                if (reglementMode != null) {
                    idReglementsTypes.add(reglementMode.getKeyValue());
                }
            }

            String condition = " ( SELECT count(*) FROM " + SQL_TABLE + " amtpm where amtpm." + ID_REGLEMENT_TYPE + " IN " + idReglementsTypes.toString().replace("[", "(").replace("]", ")");

            condition += " AND amtpm.id_am_condition = amc.id_am_condition";
            condition += " ) > 0 ";

            // An empty list would give "IN ()", so the test becomes 0 and every condition gets ko.
            if (idReglementsTypes.isEmpty()) {
                condition = " 0 ";
            }

            // Reset after use, so ids from one call do not carry into the next.
            idReglementsTypes = new ArrayList<>();

            String request = "SELECT CASE WHEN " +
                    " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public boolean needCheck(LMDocument document) {
            return true;
        }
    }

    /**
     * Passes when the document's kind, vente or commande, is stored for the condition.
     */
    public static class ConditionTypeVente extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_type_vente";
        static final String TYPE_VENTE = "type_vente";

        enum TypeVente {
            vente, commande
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // An LMBVente gives "vente", and any other document gives "commande".
            String docType = (vente instanceof LMBVente) ? TypeVente.vente.name() : TypeVente.commande.name();

            String condition = " ( SELECT count(*) FROM " + SQL_TABLE + " amctv WHERE amctv." + TYPE_VENTE + " = '" + docType + "'";

            condition += " AND amctv.id_am_condition = amc.id_am_condition";
            condition += ") > 0 ";

            String request = "SELECT CASE WHEN " +
                    "(" + condition + ") THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();
            try {
                JSONArray array = params.getJSONArray(TYPE_VENTE);
                for (int i = 0; i < array.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(TYPE_VENTE, array.getString(i));
                    list.add(cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }
    }

    /**
     * Base for amount conditions. The TTC flag is passed to every amount and discount call, and
     * isOk performs the real amount check in Java.
     */
    public abstract static class ConditionMontant extends AMConditionsCheck implements IConditions.ConditionMontant {
        protected boolean TTC;

        ConditionMontant(boolean TTC) {
            this.TTC = TTC;
        }

        /**
         * Sets which discounts are added back to the amount. fort adds promo, code and animation
         * discounts, promo adds code and animation discounts, and remise adds only animation
         * discounts.
         */
        public enum TarifCalcul {
            fort, promo, remise
        }

        @Override
        public boolean isOk(LMDocument vente, long idAmCondition, long idCondition) {
            Log_Dev.am.d(getClass(), "isOk", "Check de la condition " + idCondition + " de l'AM " + idAmCondition);
            String paramsString = QueryExecutor.rawSelectValue("SELECT params FROM am_conditions WHERE id_am_condition = " + idCondition);

            try {
                JSONObject params = new JSONObject(paramsString);
                TarifCalcul tarifCalcul = getTarifCalcul(params);
                Boolean AMIncluded = isWithRemise(params);
                RemiseInstanceType[] remiseInstanceTypes = {RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};

                // The base getTarifCalcul never returns null, since it falls back to remise.
                if(tarifCalcul != null) {

                    vente.forceUpdatePrice();
                    List<LMBDocLineStandard> docLineList = getListDocLine(vente, idCondition);

                    BigDecimal price = vente.getMontantTTC(docLineList, TTC);

                    BigDecimal remisesToRemove = BigDecimal.ZERO;

                    // Lines are read in list order. A line whose quantity is zero or negative
                    // is skipped, so its discounts are not added back.
                    for (LMBDocLineStandard contentEntry : docLineList) {
                        if (contentEntry.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        switch (tarifCalcul) {
                            case fort:
                                remisesToRemove = remisesToRemove
                                        .add(contentEntry.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), remiseInstanceTypes));
                                // When animation discounts are included, only getTotalRemiseAm for
                                // idAmCondition is added. Otherwise every REMISE_AM discount of
                                // the line is added.
                                if (AMIncluded) {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemiseAm(TTC, true, idAmCondition));
                                } else {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), remiseInstanceTypes));
                                }
                                break;
                            case promo:
                                remisesToRemove = remisesToRemove
                                        .add(contentEntry.getTotalRemises(TTC, Arrays.asList(Remise.Origine.CODE_REMISE), remiseInstanceTypes));
                                if (AMIncluded) {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemiseAm(TTC, true, idAmCondition));
                                } else {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), remiseInstanceTypes));
                                }
                                break;
                            case remise:
                            default:
                                if (AMIncluded) {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemiseAm(TTC, true, idAmCondition));
                                } else {
                                    remisesToRemove = remisesToRemove
                                            .add(contentEntry.getTotalRemises(TTC, Arrays.asList(Remise.Origine.REMISE_AM), remiseInstanceTypes));
                                }
                                break;
                        }
                    }

                    // The amount checked is the document amount plus the discounts collected
                    // above.
                    BigDecimal rightValue = price.add(remisesToRemove);

                    BigDecimal amtMin = getMontantMin(params);
                    BigDecimal amtMax = getMontantMax(params);

                    Log_Dev.am.d(getClass(), "isOk", "Montant de la vente " + price + "\n " +
                            "Tarif prix en compte pour la condition " + tarifCalcul.name() + "\n " +
                            "Avec AM ? " + AMIncluded + "\n " +
                            "Montant des remises a supprimer " + remisesToRemove + "\n " +
                            "Montant utilisé pour la condition " + rightValue + "\n " +
                            "Montant min " + amtMin + "\n " +
                            "Montant max " + amtMax + "\n");

                    // The minimum is inclusive, and so is the maximum. A maximum of 0 removes the
                    // upper bound. Example: 150 with min 100 and max 0 gives true.
                    if (rightValue.compareTo(amtMin) >= 0) {
                        if (rightValue.compareTo(amtMax) <= 0 || amtMax.compareTo(BigDecimal.ZERO) == 0) {
                            return true;
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * A missing or unknown "tarif_calcul" falls back to remise. Enum valueOf is
         * case-sensitive, so "promo" gives promo but "PROMO" gives remise.
         */
        protected TarifCalcul getTarifCalcul(JSONObject params) {
            TarifCalcul tarifCalcul;
            try {
                tarifCalcul = TarifCalcul.valueOf(GetterUtil.getString(params, "tarif_calcul"));
            } catch (Exception e) {
                tarifCalcul = TarifCalcul.remise;
            }
            return tarifCalcul;
        }

        /**
         * Defaults to true when "calcul_avec_remises_am" is absent.
         */
        protected Boolean isWithRemise(JSONObject params) {
            return GetterUtil.getBoolean(params, "calcul_avec_remises_am", true);
        }

        protected BigDecimal getMontantMin(JSONObject params) {
            return GetterUtil.getBigDecimal(params, "amt_min");
        }

        protected BigDecimal getMontantMax(JSONObject params) {
            return GetterUtil.getBigDecimal(params, "amt_max");
        }

        /**
         * By default the check uses a copy of the whole document content. ConditionArticleMontant
         * narrows it to matching lines.
         */
        protected List<LMBDocLineStandard> getListDocLine(LMDocument vente, long idAmCondition){
            return vente.getContentListCopy();
        }
    }

    /**
     * The WHEN test is the constant 1, so every condition row of the type gets 'ok'.
     */
    public abstract static class ConditionAlwaysTrue extends AMConditionsCheck {
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            String request = "SELECT CASE WHEN 1 THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }
    }

    /**
     * Basket amount. The SQL test compares the undiscounted total with each condition's amt_min,
     * and isOk in the parent class remains available for the full check.
     */
    public static class ConditionMontantPanier extends ConditionMontant {

        ConditionMontantPanier(boolean TTC) {
            super(TTC);
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            // Amount before any discount, with the TTC flag passed along.
            BigDecimal totalAmount = vente.getMontantNonRemise(TTC);

            // First query: reads the params of each condition of this type, so that each
            // condition's minimum can be written into the second query.
            String request = "SELECT amc.params, amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + SQLUtils.format(idsAm);

            List<HashMap<String, Object>> res0 = QueryExecutor.rawSelect(request);

            Log_Dev.am.d(ConditionMontantPanier.class, "writeCondition", "Montant du panier : " + totalAmount + "€");

            // In SQLite || joins text, so the terms form a string of 0 and 1 digits such as
            // '0010'. Read as a number in the WHEN test, it is nonzero only when some term is 1.
            String condition = " ( 0 ";

            if (!res0.isEmpty()) {
                for (HashMap<String, Object> r0 : res0) {
                    String amParams = GetterUtil.getString(r0, "params");
                    try {
                        JSONObject jsonObject = new JSONObject(amParams);
                        String amt_min = GetterUtil.getString(jsonObject, "amt_min", "0");
                        long idAmCondition = GetterUtil.getLong(r0, "id_am_condition");
                        // Each term can be 1 only on its own condition's row, when the total
                        // reaches amt_min (default "0"). Example: a total of 45.50 with amt_min
                        // "30" gives 1 for that id.
                        condition += " || ( CASE WHEN amc.id_am_condition = " + idAmCondition + " AND " + totalAmount +
                                " >= CAST(" + DatabaseUtils.sqlEscapeString(String.valueOf(amt_min)) + " AS FLOAT) THEN 1 ELSE 0 END ) ";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            condition += " ) ";

            String request2 = "SELECT CASE WHEN " +
                    " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request2 += " FROM am_conditions amc";
            request2 += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request2 += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request2 += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request2 += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request2 += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");
            // Groups the rows so that each condition gives one result row.
            request2 += " GROUP BY amc.id_am_condition";

            return CheckActiveAMProcess.endConditionCheck(request2, refType);
        }
    }

    /**
     * Article amount. The SQL always gives ok, and the amount is checked in isOk over only the
     * lines matched by the condition's group.
     */
    public static class ConditionArticleMontant extends ConditionMontant {
        ConditionArticleMontant(boolean TTC) {
            super(TTC);
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            String request = "SELECT CASE WHEN " +
                    " " + 1 + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        protected List<LMBDocLineStandard> getListDocLine(LMDocument document, long idAmCondition) {
            long idAmConditionGroupe = QueryExecutor.rawSelectLong("SELECT id_am_condition_groupe FROM am_conditions WHERE id_am_condition = " + idAmCondition);

            HashMap<Long, List<Long>> list = AMEffetType.AMEffectOnLinesApplication.getMatchingLinesInGroupe(idAmConditionGroupe, document);
            List<Long> al = new ArrayList<>();

            for(Map.Entry<Long, List<Long>> entry : list.entrySet()){
                al.addAll(entry.getValue());
            }

            List<LMBDocLineStandard> listReturn = new ArrayList<>();

            for (LMBDocLineStandard line : (List<LMBDocLineStandard>) document.getContentList()) {
                if(al.contains(line.getKeyValue())){
                    listReturn.add(line);
                }
            }

            return listReturn;
        }
    }

    /**
     * Store condition. This query always gives ok.
     */
    public static class ConditionMagasin extends AMConditionsCheck {
        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            String request = "SELECT CASE WHEN (1) THEN " +
                    DatabaseUtils.sqlEscapeString("ok") +
                    " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                    "amc.id_am_condition";

            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }
    }

    /**
     * Passes when the document carries a characteristic value stored for the condition.
     */
    public static class AMConditionsVenteCarac extends AMConditionsCheck {
        public static final String SQL_TABLE = "am_conditions_types_vente_carac";
        public static final String ID_CARAC = "id_carac";
        public static final String VALUE = "value";
        public static final String VALEUR = "valeur";

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument vente, String refType, List<Long> idsAm) {
            String request;

            // Documents without characteristics keep "0", so every condition gets ko.
            String condition = "0";

            if (vente instanceof HasCarac) {
                String caracTableName = ((HasCarac) vente).getCaracTableName();
                // Counts the stored pairs of id_carac and value that appear in the document's
                // characteristic table for this document's key. The WHERE on a vc column drops
                // unmatched LEFT JOIN rows, so only real matches count. Example: stored
                // (4,'rouge') and the document has carac 4 with valeur 'rouge', giving 1, so ok.
                condition = "(select count(*) " +
                                     "from " + SQL_TABLE + " amcvc " +
                                     "LEFT JOIN " + caracTableName + " vc " +
                                     "ON amcvc.id_carac = vc.id_carac " +
                                     "AND amcvc.value = vc.valeur " +
                                     "WHERE amcvc.id_am_condition = amc.id_am_condition" +
                                     " AND ( vc." + vente.getKeyName() + " = " + vente.getKeyValue() + ")" +
                                     ") > 0";
            }

            request = "SELECT CASE WHEN " +
                              " " + condition + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, " +
                              "amc.id_am_condition";
            request += " FROM am_conditions amc";
            request += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            request += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refType);
            request += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            request += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            request += " WHERE am.id_am IN " + idsAm.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(request, refType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long idAmCondition, JSONObject params) {
            List<ContentValues> list = new ArrayList<>();
            JSONArray array = GetterUtil.getJsonArray(params, VALUE);
            for (int i = 0; i < array.length(); i++) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("id_am_condition", idAmCondition);
                    cv.put(ID_CARAC, GetterUtil.getString(params, ID_CARAC));
                    cv.put(VALUE, GetterUtil.getString(array.getString(i), VALUE));
                    list.add(cv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return list;
        }
    }
}
