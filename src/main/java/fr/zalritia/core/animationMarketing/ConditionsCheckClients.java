/*
 * Decides, for one sales document and a list of animations_marketing ids, whether each
 * client-related condition of those animations passes, and records the client in per-condition
 * tables when asked. Each nested check extends AMConditionsCheck. Its needCheck says whether the
 * document can be judged. writeCondition builds one SELECT that yields 'ok' or 'ko' for every
 * matching am_conditions row and hands it to CheckActiveAMProcess.endConditionCheck.
 * getContentValues turns a condition's JSON into rows for its own table. onValidate and
 * manageConditionEvent then add or update rows for a client, such as membership rows, period rows
 * or trigger counters, which later writeCondition calls read back.
 */
package fr.zalritia.core.animationMarketing;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDoc;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.animationMarketing.CheckActiveAMProcess;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionsCheckClients {

    /**
     * Tests whether the document's client id is listed in am_conditions_types_clients for each
     * condition, or, when built with in set to false, that it is not listed.
     */
    public static class ConditionClient extends AMConditionsCheck {

        public static final String SQL_TABLE = "am_conditions_types_clients";
        static final String ID_CLIENT = "id_client";
        public static final String ID_CONTACT = "id_contact";

        /**
         * True means the client must appear among the condition's rows; false means it must be
         * absent from them.
         */
        private boolean in;

        ConditionClient(boolean in) {
            this.in = in;
        }

        @Override
        public boolean needCheck(LMDocument document) {
            // A "not in" condition is always evaluated; an "in" condition is evaluated only for a
            // positive client id. For example, with idClient 0 and in true, needCheck returns
            // false.
            return !in || document.getIdClient() > 0;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            // Correlated count: amctc rows for this client id that belong to the outer condition
            // amc. For example, client 42 with one row under condition 9 gives a count of 1 for
            // condition 9.
            String subQuery = "( SELECT count(*) FROM " + SQL_TABLE + " amctc WHERE amctc." + ID_CLIENT + " = " + document.getIdClient();
            subQuery = subQuery + " AND amctc.id_am_condition = amc.id_am_condition";
            // With in true a count of 1 or more passes; with in false only a count of 0 passes, so
            // the client 42 example passes "in" and fails "not in".
            subQuery = subQuery + (in ? ") > 0 " : ") = 0 ");

            String query = "SELECT CASE WHEN " + subQuery;
            // Each selected condition row gets the text 'ok' or 'ko' plus its id_am_condition,
            // which is the shape passed to endConditionCheck.
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            // Only conditions whose type reference equals refConditionType are selected, so
            // several condition types can share the same animations without mixing.
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            // List.toString gives a form such as "[3, 7]", and the two replaces turn it into the
            // SQL list "(3, 7)".
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        public void onValidate(LMDocument document, String condTypeRef, long idCondition) {
            // Only a document with a positive client id is recorded; otherwise nothing is written.
            if (document.getIdClient() > 0) {
                //On ajoute l'id_client si pas déjà dedans
                long countForClient = QueryExecutor.getCountOf(SQL_TABLE, ID_CLIENT + " = " + document.getIdClient() + " AND id_am_condition = " + idCondition);
                if (countForClient == 0) {
                    String sqlDelete = "INSERT INTO " + SQL_TABLE
                            + " ('id_am_condition','" + ID_CLIENT + "')"
                            + " VALUES (" + idCondition + ", " + document.getIdClient() + ")";
                    QueryExecutor.rawQuery(sqlDelete);
                }
            }
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            try {
                JSONArray idClientList = condition.getJSONArray(ID_CONTACT);
                for (int i = 0; i < idClientList.length(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(ID_CLIENT, GetterUtil.getLong(idClientList.get(i)));
                    toReturn.add(values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return toReturn;
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        public void manageConditionEvent(Long idCondition, JSONObject eventDatas) {
            // Same duplicate-guarded insert as onValidate, but the client id comes from the
            // event's id_client field. A value of 0 or below writes nothing.
            Long idClient = GetterUtil.getLong(eventDatas, ID_CLIENT);

            if (idClient > 0) {
                long countForClient = QueryExecutor.getCountOf(SQL_TABLE, ID_CLIENT + " = " + idClient + " AND id_am_condition = " + idCondition);
                if (countForClient == 0) {
                    String sqlDelete = "INSERT INTO " + SQL_TABLE
                            + " ('id_am_condition','" + ID_CLIENT + "')"
                            + " VALUES (" + idCondition + ", " + idClient + ")";
                    QueryExecutor.rawQuery(sqlDelete);
                }
            }

        }
    }

    /**
     * Tests the client's fidelity programme status. With isConditionAdherent true the client must
     * be an active member; for an LMBClient the main programme must also be among the condition's
     * programme rows. With it false, the client must not be an active member.
     */
    public static class ConditionProgrammeFidelite extends AMConditionsCheck {

        public static final String SQL_TABLE = "am_conditions_types_clients_programme_fidelite";
        public static final String ID_PROGRAMME = "id_fid_programme";

        /**
         * True when the condition asks for a member, false when it asks for a non-member.
         */
        boolean isConditionAdherent;

        public ConditionProgrammeFidelite(boolean isAdherentCondition) {
            this.isConditionAdherent = isAdherentCondition;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            String subQuery;

            // A null client is neither an LMBClient nor a GLClient, so it falls to the last branch
            // and gets " 0 ", which is 'ko' for every condition.
            Client client = document.getClient();
            boolean estFidelise = false;
            boolean isLMB = client instanceof LMBClient;
            if (isLMB) {
                // An LMB client counts as a member only with an active fidelity account and an
                // active main programme; either one missing leaves estFidelise false.
                if(client.hasActiveFidelityAccount()) {
                    LMBClient lmbClient = (LMBClient) client;
                    if (lmbClient.getMainFidelityProgram().isActif()) {
                        estFidelise = true;
                    }
                }
                if (estFidelise) {
                    // A member passes an adherent condition only when its main programme key
                    // appears in the programme rows of that condition.
                    if (isConditionAdherent) {
                        subQuery = ((LMBClient)document.getClient()).getMainFidelityProgram().getKeyValue() + " IN (SELECT " + ConditionProgrammeFidelite.ID_PROGRAMME + " FROM " + ConditionProgrammeFidelite.SQL_TABLE + " WHERE id_am_condition = amc.id_am_condition)";
                    } else {
                        // A member fails a non-member condition outright, whatever the condition's
                        // programme rows contain.
                        subQuery = " 0 ";
                    }
                } else {
                    // For a non-member, the outcome is fixed: an adherent condition fails (" 0 ")
                    // and a non-adherent condition passes (" 1 ").
                    if (isConditionAdherent) {
                        subQuery = " 0 ";
                    } else {
                        subQuery = " 1 ";
                    }
                }
            } else {
                // Outside LMB clients, only a GLClient can pass. Its result depends on the
                // membership flag alone, with no look at the programme table.
                boolean hasFidAccount = client instanceof GLClient;
                if (hasFidAccount) {
                    // The account's isActif is read only once hasActiveFidelityAccount has
                    // returned true, because && stops at the first false.
                    if (client.hasActiveFidelityAccount() && ((GLClient) client).getFideliteCompte().isActif()) {
                        estFidelise = true;
                    }
                    // The XOR is true when status and requirement differ. For example, member and
                    // adherent condition give false and then " 1 " ('ok'); member and non-adherent
                    // condition give true and then " 0 " ('ko').
                    if (estFidelise ^ isConditionAdherent) {
                        subQuery = " 0 ";
                    } else {
                        subQuery = " 1 ";
                    }
                } else {
                    // Any other client type, and a null client, fails every condition of this
                    // type.
                    subQuery = " 0 ";
                }
            }
            // Except for the LMB member case, subQuery is a constant, so every selected condition
            // row gets the same result.
            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            JSONArray typeRemise = GetterUtil.getJsonArray(condition, ID_PROGRAMME);
            for (int i = 0; i < typeRemise.length(); i++) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(ID_PROGRAMME, typeRemise.getString(i));
                    toReturn.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return toReturn;
        }
    }

    /**
     * Tests whether the client holds an active GL fidelity account, or, when
     * isConditionClientFidelise is false, that it does not.
     */
    public static class ConditionClientFideliseGL extends AMConditionsCheck {

        boolean isConditionClientFidelise;

        public ConditionClientFideliseGL(boolean isConditionClientFidelise) {
            this.isConditionClientFidelise = isConditionClientFidelise;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            String subQuery;

            Client client = document.getClient();
            boolean estFidelise = false;
            // Only a GLClient can count as fidelised; a null client or any other type stays at
            // false.
            if (client instanceof GLClient) {
                GLClient glClient = (GLClient) client;
                // The null check comes first, so a GLClient without a fidelity account counts as
                // not fidelised instead of failing on isActif.
                if (glClient.getFideliteCompte() != null && glClient.getFideliteCompte().isActif()) {
                    estFidelise = true;
                }
            }
            // For example, a fidelised client against a "fidelised" condition gives false XOR
            // false... more exactly true XOR true, which is false, so " 1 " and 'ok'. The same
            // client against a "not fidelised" condition gives true and " 0 ".
            if (estFidelise ^ isConditionClientFidelise) {
                subQuery = " 0 ";
            } else {
                subQuery = " 1 ";
            }
            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }
    }

    /**
     * Tests whether the document identifies a client at all, or, with the flag false, that it
     * identifies none.
     */
    public static class ConditionClientIdentification extends AMConditionsCheck {

        boolean isConditionClientIdentifie;

        ConditionClientIdentification(boolean isConditionClientIdentifie) {
            this.isConditionClientIdentifie = isConditionClientIdentifie;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            String subQuery;

            // Any one of three signs identifies the client: a client object, a positive client id,
            // or a non-empty internal contact reference. Evaluation stops at the first one that
            // holds, so the reference is read only when the first two are absent.
            boolean estIdentifie = document.getClient() != null || document.getIdClient() > 0
                    || !document.getContactRefInterne().isEmpty();
            // Same XOR pattern: for example, identified with a "must be identified" condition
            // gives false, so " 1 " and 'ok'.
            if (estIdentifie ^ isConditionClientIdentifie) {
                subQuery = " 0 ";
            } else {
                subQuery = " 1 ";
            }
            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }
    }

    /**
     * Tests whether the document's internal contact reference is listed for the condition in
     * am_conditions_types_clients_ref_interne.
     */
    public static class ConditionClientRefInterne extends AMConditionsCheck {

        static final String SQL_TABLE = "am_conditions_types_clients_ref_interne";
        static final String REF_INTERNE_CLIENT = "ref_interne_client";

        @Override
        public boolean needCheck(LMDocument document) {
            // Blank or missing references are not checked, so writeCondition always has a
            // non-blank value to escape.
            return StringUtils.isNotBlank(document.getContactRefInterne());
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {

            // Counts rows holding the document's escaped reference for conditions of the requested
            // type. At least one match turns the CASE to 'ok'.
            String subQuery = "( SELECT count(*) FROM "+SQL_TABLE+" amctc "
            + "JOIN am_conditions ON amctc.id_am_condition = amc.id_am_condition"
            + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type"
            + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType)
            + " WHERE amctc."+REF_INTERNE_CLIENT+" = " + DatabaseUtils.sqlEscapeString(document.getContactRefInterne())
            + ") > 0 ";

            String query = "SELECT CASE WHEN " + subQuery;
            query += " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query += " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            try {
                JSONArray refInterneList = condition.getJSONArray(ConditionClient.ID_CONTACT);
                for (int i = 0; i < refInterneList.length(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(REF_INTERNE_CLIENT, refInterneList.getString(i));
                    toReturn.add(values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return toReturn;
        }
    }

    /**
     * Tests whether the client's category is one of the categories listed for the condition.
     */
    public static class ConditionClientCategorie extends AMConditionsCheck {

        static final String SQL_TABLE = "am_conditions_types_client_categories";
        static final String ID_CLIENT_CATEGORIE = "id_client_categorie";

        @Override
        public boolean needCheck(LMDocument document) {
            // writeCondition calls getClient().getId_client_categorie() without a null check, so
            // documents without a client object are excluded here.
            return document.getClient() != null;
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            try {

                // The categories are read from the "id_client_categ" array and stored as longs in
                // id_client_categorie, one row per element.
                JSONArray date = condition.getJSONArray("id_client_categ");

                for (int i = 0; i < date.length(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(ID_CLIENT_CATEGORIE, date.getLong(i));
                    toReturn.add(values);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return toReturn;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            // Counts the condition's category rows that equal the client's category and also match
            // at least one clients row in that category. For example, category 5 against condition
            // rows 3 and 5 gives a count above 0 and 'ok'. Each clients row in category 5 raises
            // the count, but only "> 0" is tested.
            String subQuery = " (SELECT count(*) FROM " + SQL_TABLE + " amtcc JOIN clients c ON amtcc." + ID_CLIENT_CATEGORIE + " = c." + ID_CLIENT_CATEGORIE + " AND c." + ID_CLIENT_CATEGORIE+" = "+document.getClient().getId_client_categorie();
            subQuery += " WHERE amtcc.id_am_condition = amc.id_am_condition";
            subQuery += ") > 0";

            String query = "SELECT CASE WHEN " + subQuery;
            query += " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query += " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");


            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }
    }

    /**
     * Tests a client characteristic captured as a CLIENT_CARAC sale-header attribute against the
     * accepted values stored for the condition. The base class decides how the query and the id
     * and value fields are used.
     */
    public static class ConditionClientCarac extends AMConditionsCheckWithAttributVente {
        static final String SQL_TABLE = "am_conditions_types_client_caracs";
        static final String ID_CARAC = "id_carac";
        static final String VALUE = "value";

        @Override
        public boolean needCheck(LMDocument document) {
            // Documents without a client object are not evaluated.
            return document.getClient()!= null;
        }

        @Override
        protected AMDoc.Attribut getAttribut() {
            return AMDoc.Attribut.CLIENT_CARAC;
        }

        @Override
        protected String getRequestIn(LMDocument document, String refConditionType, List<Long> amList) {
            // Counts condition rows whose id_carac matches a CLIENT_CARAC header row of this
            // document, with the stored value compared to valeur without regard to case. For
            // example, "Red" matches "red".
            String subQuery = "(select count(*) from " + SQL_TABLE + " amtcc" + " JOIN am_vente_entete ave " + " ON amtcc." + ID_CARAC + " = ave.id" +
                    "  AND amtcc." + VALUE + " = valeur COLLATE NOCASE " +
                    " AND ave.attribut = '" + getAttribut() + "'" +
                    " AND ave.id_vente = " + document.getKeyValue();

            // The extra join requires the header's id_vente to exist in the document's own table
            // under its key column.
            subQuery = subQuery + " JOIN " + document.getSQLTable() + " cc" + " ON " + "ave.id_vente = cc."+document.getKeyName();
            subQuery = subQuery + " WHERE amtcc.id_am_condition = amc.id_am_condition";
            subQuery = subQuery + ") > 0";

            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return query;
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        protected String getIdField() {
            return ID_CARAC;
        }

        @Override
        protected String getValueField() {
            return VALUE;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            JSONArray date = GetterUtil.getJsonArray(condition, VALUE);
            for (int i = 0; i < date.length(); i++) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(ID_CARAC, GetterUtil.getString(condition, ID_CARAC));
                    values.put(VALUE, date.getString(i));
                    toReturn.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return toReturn;
        }

        @Override
        protected boolean isNot() {
            return false;
        }

        @Override
        protected boolean useId() {
            return false;
        }
    }

    public static class ConditionClientCaracBornes extends AMConditionsCheck {
        static final String SQL_TABLE = "am_conditions_types_client_caracs_bornes";
        static final String ID_CARAC = "id_carac";
        static final String MIN = "min";
        static final String MAX = "max";

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            // Valeur comprise entre min et max, ou supérieure à min quand max vaut 0
            String subQuery = "(select count(*) from " + SQL_TABLE + " amtcc" + " JOIN am_vente_entete ave" + " ON amtcc." + ID_CARAC + " = ave.id" +
                    " AND ((cast(valeur as float) BETWEEN cast(amtcc." + MIN + " as float) AND cast(amtcc." + MAX + " as float))" +
                    "  OR (cast(valeur as float) >= cast(amtcc." + MIN + " as float) AND cast(amtcc." + MAX + " as float) = cast(0 as float))" +
                    ") " +
                    " AND ave.attribut = '" + AMDoc.Attribut.CLIENT_CARAC + "'" +
                    " AND ave.id_vente = " + document.getKeyValue();

            subQuery = subQuery + " WHERE amtcc.id_am_condition = amc.id_am_condition";
            subQuery = subQuery + ") > 0";

            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");


            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        public boolean needCheck(LMDocument document) {
            // Documents without a client object are not evaluated.
            return document.getClient() != null;
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            return new ArrayList<>();
        }
    }

    /**
     * Shared logic for conditions that pass when the client has a row in the subclass table whose
     * period contains the current time. Subclasses supply the table, the identifier column and the
     * identifier value.
     */
    public abstract static class AbstractConditionClientPeriode extends AMConditionsCheck {
        static final String DATE_DEBUT = "date_debut";
        static final String DATE_FIN = "date_fin";

        @Override
        public boolean needCheck(LMDocument document) {
            return document.getClient()!= null;
        }

        /**
         * The column in getSqlTable() that holds the client identifier.
         */
        abstract String getIdColName();

        /**
         * The identifier value for the document; it is always written and compared as an escaped
         * string.
         */
        abstract String getId(LMDocument document);

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            // The current time is formatted once with the request formatter, so both bounds are
            // compared to the same instant.
            String date = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());

            // Both comparisons are strict and go through DATETIME. For example, a period from
            // 10:00 to 12:00 counts at 11:00 but not at exactly 10:00 or 12:00.
            String subQuery = "(SELECT count(*) FROM " + getSqlTable() + " amctcp WHERE DATETIME(amctcp." + DATE_DEBUT + ") < DATETIME('" + date + "')";
            subQuery += " AND DATETIME(amctcp." + DATE_FIN + ") > DATETIME('" + date + "')";

            subQuery = subQuery + " AND amctcp." + getIdColName() + " = " + DatabaseUtils.sqlEscapeString(getId(document));
            subQuery = subQuery + " AND amctcp.id_am_condition = amc.id_am_condition";
            subQuery = subQuery + " ) > 0";

            String query = "SELECT CASE WHEN " + subQuery;
            query = query + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query = query + " FROM am_conditions amc";
            query = query + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query = query + " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");


            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            JSONArray idClient = GetterUtil.getJsonArray(condition, ConditionClient.ID_CONTACT);
            for (int i = 0; i < idClient.length(); i++) {
                try {
                    JSONObject con = idClient.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    String colName = getIdColName();
                    if (con.has(ConditionClient.ID_CONTACT)) {
                        colName = ConditionClient.ID_CONTACT;
                    }
                    values.put(getIdColName(), GetterUtil.getString(con, colName));
                    values.put(DATE_DEBUT, GetterUtil.getString(con, DATE_DEBUT));
                    values.put(DATE_FIN, GetterUtil.getString(con, DATE_FIN));
                    toReturn.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return toReturn;
        }

        @Override
        public void onValidate(LMDocument document, String condTypeRef, long idCondition) {
            // Without a client object nothing is recorded.
            if (document.getClient() != null) {
                //On ajoute l'id_client si pas déjà dedans
                long countForClient = QueryExecutor.getCountOf(getSqlTable(), getIdColName() + " = " + DatabaseUtils.sqlEscapeString(getId(document)) + " AND id_am_condition = " + idCondition);
                if (countForClient == 0) {
                    // The new period runs from now to the end value that
                    // DateUtils.getDateAtLastSecondOfDay returns for now, both written with the
                    // request formatter.
                    String requestDate = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
                    String dateFin = LMBDateFormatters.getFormatterForRequest().format(DateUtils.getDateAtLastSecondOfDay(Calendar.getInstance().getTime()));
                    String sql = "INSERT INTO " + getSqlTable()
                            + " ('id_am_condition','" + getIdColName() + "','" + DATE_DEBUT + "','" + DATE_FIN + "') VALUES (";
                    sql += "" + idCondition;
                    sql += ", " + DatabaseUtils.sqlEscapeString(getId(document));
                    sql += ", " + DatabaseUtils.sqlEscapeString(requestDate);
                    sql += ", " + DatabaseUtils.sqlEscapeString(dateFin) + ")";
                    QueryExecutor.rawQuery(sql);
                }
            }
        }

        @Override
        public void manageConditionEvent(Long idCondition, JSONObject eventDatas) {
            // The id is read under the subclass column name and falls back to "ref_interne_client"
            // when blank. The event's dates are stored as given, with the same duplicate guard as
            // onValidate.
            String id = GetterUtil.getString(eventDatas, getIdColName());
            String dateDebut = GetterUtil.getString(eventDatas, DATE_DEBUT);
            String dateFin = GetterUtil.getString(eventDatas, DATE_FIN);
            if (StringUtils.isBlank(id)) {
                id = GetterUtil.getString(eventDatas, "ref_interne_client");
            }
            if (!StringUtils.isBlank(id)) {
                long countForClient = QueryExecutor.getCountOf(getSqlTable(), getIdColName() + " = " + DatabaseUtils.sqlEscapeString(id) + " AND id_am_condition = " + idCondition);
                if (countForClient == 0) {
                    String sql = "INSERT INTO " + getSqlTable()
                            + " ('id_am_condition','" + getIdColName() + "','" + DATE_DEBUT + "','" + DATE_FIN + "') VALUES (";
                    sql += "" + idCondition;
                    sql += ", " + DatabaseUtils.sqlEscapeString(id);
                    sql += ", " + DatabaseUtils.sqlEscapeString(dateDebut);
                    sql += ", " + DatabaseUtils.sqlEscapeString(dateFin) + ")";
                    QueryExecutor.rawQuery(sql);
                }
            }
        }
    }

    /**
     * Period condition keyed by the id_client column of am_conditions_types_clients_periode.
     */
    public static class ConditionClientPeriode extends AbstractConditionClientPeriode {

        public static final String SQL_TABLE = "am_conditions_types_clients_periode";
        static final String ID_CLIENT = "id_client";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        String getId(LMDocument document) {
            return document.getClientIdentifier();
        }

        @Override
        String getIdColName() {
            return ID_CLIENT;
        }
    }

    /**
     * Period condition keyed by the ref_interne column of
     * am_conditions_types_clients_periode_ref_interne.
     */
    public static class ConditionClientPeriodeRefInterne extends AbstractConditionClientPeriode {

        static final String SQL_TABLE = "am_conditions_types_clients_periode_ref_interne";
        static final String REF_INTERNE_CLIENT = "ref_interne";

        @Override
        String getIdColName() {
            return REF_INTERNE_CLIENT;
        }

        @Override
        String getId(LMDocument document) {
            return document.getClientIdentifier();
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }
    }

    /**
     * Shared logic for per-client trigger counters. A condition passes while the client's counter
     * is below the row's limit. onValidate adds one per validation, and manageConditionEvent sets
     * the counter to a given value.
     */
    public abstract static class AbstractConditionClientCompteur extends AMConditionsCheck {
        /**
         * Read from the condition JSON. It becomes both every row's limite and
         * am_conditions.params.
         */
        static final String COMPTEUR_MAX_KEY = "compteur_declenchement_client_max";
        static final String COMPTEUR = "compteur";
        static final String LIMITE = "limite";

        abstract String getIdColName();

        abstract String getId(LMDocument document);

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {
            String query = "SELECT CASE WHEN" +
                    " ( " + "amctcc." + COMPTEUR + " IS NULL OR amctcc." + LIMITE + " > amctcc." + COMPTEUR + ")" +
                    " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);

            // The identifier filter sits in the LEFT JOIN's ON clause rather than in WHERE, so
            // conditions with no row for this client are kept with NULL columns and pass.
            query += " LEFT JOIN " + getSqlTable() + " amctcc ON amctcc.id_am_condition = amc.id_am_condition AND " + getIdColName() + " = " + DatabaseUtils.sqlEscapeString(getId(document));
            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        public boolean needCheck(LMDocument document) {
            return document.getClient() != null;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();
            JSONArray idClient = GetterUtil.getJsonArray(condition, ConditionClient.ID_CONTACT);
            // Each element gives its own starting counter, while the limit comes from the
            // top-level key and is the same for every row.
            for (int i = 0; i < idClient.length(); i++) {
                ContentValues values = new ContentValues();
                try {
                    JSONObject con = idClient.getJSONObject(i);
                    values.put("id_am_condition", id);
                    String colName = getIdColName();
                    if (con.has(ConditionClient.ID_CONTACT)) {
                        colName = ConditionClient.ID_CONTACT;
                    }
                    // Ids are read as strings here, as writeCondition compares them as escaped
                    // strings.
                    values.put(getIdColName(), GetterUtil.getString(con, colName));
                    values.put(COMPTEUR, GetterUtil.getInt(con, COMPTEUR));
                    // If the top-level key is absent, GetterUtil.getInt decides the value stored
                    // as the limit.
                    values.put(LIMITE, GetterUtil.getInt(condition, COMPTEUR_MAX_KEY));
                    toReturn.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This writes the maximum into am_conditions.params as a side effect, even when the
            // array is empty. onValidate and manageConditionEvent read it back as the limit of the
            // rows they insert.
            QueryExecutor.rawQuery("UPDATE am_conditions SET params = " + DatabaseUtils.sqlEscapeString(GetterUtil.getString(condition, COMPTEUR_MAX_KEY)) + " WHERE id_am_condition = " + id);

            return toReturn;
        }

        @Override
        public void onValidate(LMDocument document, String condTypeRef, long idCondition) {
            // The stored counter comes back as text; null means there is no row yet for this
            // client and condition.
            String query = "SELECT " + COMPTEUR + " FROM " + getSqlTable() + " WHERE " + getIdColName() + " = " + DatabaseUtils.sqlEscapeString(getId(document));
            String stored = QueryExecutor.rawSelectValue(query + " AND id_am_condition =  " + idCondition);
            // A value that cannot be read becomes 0, so a stored row is updated to 1.
            int compteur = GetterUtil.getInt(stored, 0);


            // A stored counter is increased in place; for example, 2 becomes 3. Otherwise
            // a new row is inserted with compteur 1 and the limit taken from params.
            if (stored != null) {
                compteur++;
                // The update matches on both condition id and identifier, so other clients'
                // counters are untouched.
                String sql = "UPDATE " + getSqlTable() + " SET " + COMPTEUR + " = " + compteur;
                sql += " WHERE id_am_condition = " + idCondition;
                sql += " AND " + getIdColName() + " = " + DatabaseUtils.sqlEscapeString(getId(document));
                QueryExecutor.rawQuery(sql);
                Log_Dev.am.d(getClass(), "onValidate", "Incrémentation du compteur pour la condition : " + idCondition + ", nouvelle valeur : " + compteur);
            } else {
                // The limit for a new row is taken from am_conditions.params, which
                // getContentValues filled from the condition's maximum.
                String select = "SELECT params FROM am_conditions WHERE id_am_condition = " + idCondition;
                Integer limite = GetterUtil.getInt(QueryExecutor.rawSelectValue(select));
                compteur++;
                String sql = "INSERT INTO " + getSqlTable() + " ('id_am_condition','" + getIdColName() + "','" + LIMITE + "'," + "'" + COMPTEUR + "'" + ") VALUES";
                sql += " (" + idCondition;
                sql += ", " + DatabaseUtils.sqlEscapeString(getId(document));
                sql += ", " + limite;
                sql += ", " + compteur + ")";
                QueryExecutor.rawQuery(sql);
                Log_Dev.am.d(getClass(), "onValidate", "Incrémentation du compteur pour la condition : " + idCondition + ", nouvelle valeur : " + compteur + "limite " + limite);
            }
        }

        @Override
        public void manageConditionEvent(Long idCondition, JSONObject eventDatas) {
            // The counter is set to the event's value, not incremented. For example, an event with
            // compteur 5 leaves the row at 5 whatever it held before.
            String id = GetterUtil.getString(eventDatas, getIdColName());
            int compteur = GetterUtil.getInt(eventDatas, COMPTEUR);
            String query = "SELECT id FROM " + getSqlTable() + " WHERE " + getIdColName() + " = " + DatabaseUtils.sqlEscapeString(id) + " AND id_am_condition = " + idCondition;
            // A row id above 0 means a row exists, and it is updated by its primary key.
            Long idRow = QueryExecutor.rawSelectLong(query);
            if (idRow > 0) {
                String sql = "UPDATE " + getSqlTable() + " SET " + COMPTEUR + " = " + compteur;
                sql += " WHERE id = " + idRow;
                QueryExecutor.rawQuery(sql);
                Log_Dev.am.d(getClass(), "onValidate", "Incrémentation du compteur pour la condition : " + idCondition + ", nouvelle valeur : " + compteur);
            } else {
                // With no row, one is inserted with the limit from am_conditions.params and the
                // event's counter.
                String select = "SELECT params FROM am_conditions WHERE id_am_condition = " + idCondition;
                Integer limite = GetterUtil.getInt(QueryExecutor.rawSelectValue(select));
                String sql = "INSERT INTO " + getSqlTable() + " ('id_am_condition','" + getIdColName() + "','" + LIMITE + "'," + "'" + COMPTEUR + "'" + ") VALUES";
                sql += " (" + idCondition;
                sql += ", " + DatabaseUtils.sqlEscapeString(id);
                sql += ", " + limite;
                sql += ", " + compteur + ")";
                QueryExecutor.rawQuery(sql);
                Log_Dev.am.d(getClass(), "manageConditionEvent", "Incrémentation du compteur pour la condition : " + idCondition + ", nouvelle valeur : " + compteur + "limite " + limite);
            }
        }
    }

    /**
     * Counter keyed by id_client, with the client id passed as text. For example, 42 is compared
     * as '42'.
     */
    public static class ConditionClientCompteur extends ConditionsCheckClients.AbstractConditionClientCompteur {
        static final String SQL_TABLE = "am_conditions_types_clients_compteur";
        static final String ID_CLIENT = "id_client";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        String getIdColName() {
            return ID_CLIENT;
        }

        @Override
        String getId(LMDocument document) {
            return GetterUtil.getString(Long.valueOf(document.getIdClient()));
        }
    }

    /**
     * Counter keyed by the document's internal contact reference.
     */
    public static class ConditionClientCompteurRefInterne extends ConditionsCheckClients.AbstractConditionClientCompteur {
        static final String SQL_TABLE = "am_conditions_types_clients_compteur_ref_interne";
        static final String REF_INTERNE_CLIENT = "ref_interne_client";

        @Override
        String getIdColName() {
            return REF_INTERNE_CLIENT;
        }

        @Override
        String getId(LMDocument document) {
            return document.getContactRefInterne();
        }

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

    }

    /**
     * Per-reference counter in which each row carries its own limit, and a limite of 0 means no
     * limit applies.
     */
    public static class ConditionClientCompteurRefInterneIndividuel extends AMConditionsCheck {
        public static final String SQL_TABLE = "am_conditions_types_clients_compteur_individuel_ref_interne";
        static final String REF_INTERNE_CLIENT = "ref_interne_client";
        static final String COMPTEUR = "compteur";
        static final String LIMITE = "limite";

        @Override
        public String getSqlTable() {
            return SQL_TABLE;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String refConditionType, List<Long> amList) {

            String refInterne = document.getContactRefInterne();

            // For example, limite 0 with compteur 10 gives 'ok', and limite 2 with compteur 2
            // gives 'ko'.
            String query = "SELECT CASE WHEN ( " + COMPTEUR + " < " + LIMITE + " OR " + LIMITE + " = 0 ) ";
            query += " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(refConditionType);

            query += " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query += " JOIN animations_marketing am ON amcg.id_am = am.id_am";

            // This is an inner join, so a condition with no row for this reference produces no
            // result row at all. The LEFT JOIN counters above give 'ok' in that case instead.
            query += " JOIN " + SQL_TABLE + " amcci ON amcci.id_am_condition = amc.id_am_condition AND amcci." + REF_INTERNE_CLIENT + " = " + DatabaseUtils.sqlEscapeString(refInterne);
            query += " WHERE am.id_am IN " + amList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, refConditionType);
        }

        @Override
        public boolean needCheck(LMDocument document) {
            return document.getClient() != null;
        }

        @Override
        List<ContentValues> getContentValues(long id, JSONObject condition) {
            List<ContentValues> toReturn = new ArrayList<>();

            // Each object in the "clients" array gives its own reference, starting counter and
            // limit. An unreadable element is skipped and the others are kept.
            JSONArray jsonArray = GetterUtil.getJsonArray(condition, "clients");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", id);
                    values.put(REF_INTERNE_CLIENT, GetterUtil.getString(obj, REF_INTERNE_CLIENT));
                    values.put(COMPTEUR, GetterUtil.getInt(obj, COMPTEUR));
                    values.put(LIMITE, GetterUtil.getInt(obj, LIMITE));
                    toReturn.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return toReturn;
        }

        @Override
        public void onValidate(LMDocument doc, String type, long idCondition) {
            String refInterne = doc.getContactRefInterne();

            Log_Dev.am.d(AMConditionsCheck.ConditionAmCompteurIndividuel.class, "onValidate", "id am : " + idCondition);

            String query = "SELECT " + COMPTEUR + " , " + LIMITE + " FROM " + SQL_TABLE + " WHERE id_am_condition =  " + idCondition + " AND " + REF_INTERNE_CLIENT + " = " + DatabaseUtils.sqlEscapeString(refInterne);

            // When no row exists, the map lookups fall back to the given default of 0, so the
            // first validation writes compteur 1 and limite 0, which means unlimited.
            HashMap<String, Object> mapQuery = QueryExecutor.rawSelectOne(query);

            int compteur = GetterUtil.getInt(mapQuery, COMPTEUR, 0);
            int limite = GetterUtil.getInt(mapQuery, LIMITE, 0);

            compteur++;

            ContentValues values = new ContentValues();
            values.put("id_am_condition", idCondition);
            values.put(COMPTEUR, compteur);
            values.put(REF_INTERNE_CLIENT, refInterne);
            values.put(LIMITE, limite);
            // CONFLICT_REPLACE makes SQLite delete the conflicting row and insert this one when a
            // unique key of the table matches. That is how a repeated validation replaces the row
            // and does not add another.
            DatabaseMaster.getInstance().insert(SQL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void manageConditionEvent(Long idCondition, JSONObject jsonObject) {
            String refInterne = GetterUtil.getString(jsonObject, REF_INTERNE_CLIENT);
            String sql = "SELECT " + LIMITE + " FROM " + SQL_TABLE + " WHERE id_am_condition = " + idCondition + " AND " + REF_INTERNE_CLIENT + " = " + DatabaseUtils.sqlEscapeString(refInterne);
            // The current limit is read first, so setting the counter from an event keeps the
            // limit; a blank or missing limit is written as "0", which writeCondition treats as
            // unlimited.
            String limite = QueryExecutor.rawSelectValue(sql);

            ContentValues values = new ContentValues();
            values.put("id_am_condition", idCondition);
            values.put(COMPTEUR, GetterUtil.getInt(jsonObject, COMPTEUR));
            values.put(REF_INTERNE_CLIENT, refInterne);
            values.put(LIMITE, StringUtils.isBlank(limite) ? "0" : limite);
            DatabaseMaster.getInstance().insert(SQL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static class ConditionChampsIncomplet extends AMConditionsCheck {
        /**
         * Which contact field this instance checks; it is fixed at construction.
         */
        private Field field;

        @Override
        public boolean needCheck(LMDocument document) {
            // writeCondition reads the client object without a null check, so documents without
            // one, or with no positive id and no internal reference, are skipped.
            return document.getClient() != null && (document.getIdClient() > 0
                    || !StringUtils.isBlank(document.getContactRefInterne()));
        }

        enum Field {
            ADRESSE,
            TELEPHONE,
            MAIL
        }

        ConditionChampsIncomplet(Field field) {
            this.field = field;
        }

        @Override
        public CheckActiveAMProcess.ConditionResult writeCondition(LMDocument document, String condTypeRef, List<Long> amIdList) {

            // The condition passes ('ok') when the chosen field is incomplete, and fails when it
            // is filled.
            Client client = document.getClient();
            // " 0 " is the default, so a field that is present, or a case not in the switch, gives
            // 'ko'.
            String subQuery = " 0 ";
            switch (field) {
                case MAIL:
                    if (StringUtils.isBlank(client.getMail())) {
                        subQuery = " 1 ";
                    }
                    break;
                case ADRESSE:
                    // An address is incomplete if any of street, postcode or town is blank or if
                    // id_pays is below 0. For example, all three filled with id_pays 0 counts as
                    // complete and gives 'ko'.
                    if (StringUtils.isBlank(client.getAdresse()) || StringUtils.isBlank(client.getCp()) || StringUtils.isBlank(client.getVille()) || client.getId_pays() < 0) {
                        subQuery = " 1 ";
                    }
                    break;
                case TELEPHONE:
                    if (StringUtils.isBlank(client.getTel1())) {
                        subQuery = " 1 ";
                    }
                    break;
            }
            String query = "SELECT CASE WHEN " + subQuery + " THEN " + DatabaseUtils.sqlEscapeString("ok") + " ELSE " + DatabaseUtils.sqlEscapeString("ko") + " END AS result, amc.id_am_condition";
            query += " FROM am_conditions amc";
            query += " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type";
            query += " AND amct.ref_am_condition_type = " + DatabaseUtils.sqlEscapeString(condTypeRef);

            query = query + " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe";
            query = query + " JOIN animations_marketing am ON amcg.id_am = am.id_am";
            query = query + " WHERE am.id_am IN " + amIdList.toString().replace("[", "(").replace("]", ")");

            return CheckActiveAMProcess.endConditionCheck(query, condTypeRef);
        }
    }

    /**
     * Supplies the base class with the document's sale-header entries that carry the subclass's
     * attribute, such as CLIENT_CARAC for ConditionClientCarac.
     */
    public abstract static class AMConditionsCheckWithAttributVente
            extends AMConditionsCheck.AMConditionsCheckWithAttribut<AMVenteEntete> {
        @Override
        public List<AMVenteEntete> getListFromVente(LMDocument document) {
            return AMVenteEntete.getListFromVente(document, getAttribut());
        }
    }
}
