/*
 * Stores seller login identifiers in vendeurs_logins, one per seller and login type, and looks
 * sellers up by them. The static helpers build raw SQL for QueryExecutor. getLogin reads a login,
 * and setLogin reads before it inserts or updates. getVendeurID does the reverse lookup,
 * hasVendeurWith counts logins of one type, and getLogins dumps all of a seller's rows as JSON.
 * Except in getLogins, errors are caught and turned into "" , -1 or false. RefType names are
 * written literally into the type column, and RefType can reshape a piste_gl login according to a
 * mapping variable.
 */
package fr.zalritia.core.model;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LMBVendeurLogin extends LMBMetaModel {

    public static final String SQL_TABLE = "vendeurs_logins";
    public static final String PRIMARY = "id_vendeur_login";

    public static final String ID_VENDEUR = "id_vendeur";
    public static final String REF_VENDEUR_LOGIN_TYPE = "ref_vendeur_login_type";
    public static final String IDENTIFIANT = "identifiant";
    public static final String PARAMS = "params";
    public static final String ACTIF = "actif";

    public LMBVendeurLogin(){

    }

    /**
     * Missing keys fall back to -1 for the seller, "" for the texts and 0 for actif.
     */
    public LMBVendeurLogin(JSONObject jsonObject){
        this.setData(ID_VENDEUR, GetterUtil.getLong(jsonObject, ID_VENDEUR, -1L));
        this.setData(REF_VENDEUR_LOGIN_TYPE, GetterUtil.getString(jsonObject, REF_VENDEUR_LOGIN_TYPE, ""));
        this.setData(IDENTIFIANT, GetterUtil.getString(jsonObject,IDENTIFIANT, ""));
        this.setData(PARAMS, GetterUtil.getString(jsonObject,PARAMS, ""));
        this.setData(ACTIF, GetterUtil.getInt(jsonObject,ACTIF,0));
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
            ID_VENDEUR, REF_VENDEUR_LOGIN_TYPE, IDENTIFIANT, PARAMS, ACTIF
        };
    }

    /**
     * Caches the NFC login on the seller under "login_rapide", so the table is only queried while
     * that entry reads as null.
     */
    public static String getLoginNFC(LMBVendeur vendeur){
        String login = GetterUtil.getString(vendeur.getData("login_rapide"));
        if(login == null){
            login = getLogin(vendeur.getKeyValue(), RefType.nfc);
            vendeur.setData("login_rapide", login);
        }
        return login;
    }

    /**
     * Returns "" for no row, a blank identifier or an error; it does not return null.
     */
    public static String getLogin(long idVendeur, RefType refType){
        try {
            String identifiant = QueryExecutor.rawSelectValue("SELECT " + IDENTIFIANT + " FROM " + SQL_TABLE + " WHERE " + ID_VENDEUR + " = " + idVendeur + " AND " + REF_VENDEUR_LOGIN_TYPE + " = '" + refType.name() + "'");
            if(StringUtils.isBlank(identifiant)){
                return "";
            }
            return identifiant;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Acts as an upsert keyed on seller and type. A blank existing identifier counts as absent, so
     * an INSERT is issued with actif 1. The UPDATE leaves actif unchanged. The identifier is
     * escaped with sqlEscapeString.
     */
    public static void setLogin(long idVendeur, RefType refType, String identifiant){
        try {
            String log = getLogin(idVendeur, refType);
            String query;
            if(StringUtils.isBlank(log)){
                query = "INSERT INTO " +
                        SQL_TABLE +
                        " (" + ID_VENDEUR + ", " + REF_VENDEUR_LOGIN_TYPE + ", " + IDENTIFIANT + ", " + ACTIF + ")" +
                        " VALUES " +
                        "(" + idVendeur + ", '" + refType.name() + "', " + DatabaseUtils.sqlEscapeString(identifiant) + ", 1)";
            } else {
                query = "UPDATE " + SQL_TABLE + " SET " + IDENTIFIANT + " = " + DatabaseUtils.sqlEscapeString(identifiant) + " WHERE " + ID_VENDEUR + " = " + idVendeur + " AND " + REF_VENDEUR_LOGIN_TYPE + " = '" + refType.name() + "'";
            }
            QueryExecutor.rawQuery(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when nothing matches, the value does not parse as a long, or the query fails.
     */
    public static long getVendeurID(RefType refType, String identifiant){
        try {
            String query = "SELECT " + ID_VENDEUR + " FROM " + SQL_TABLE + " WHERE " + REF_VENDEUR_LOGIN_TYPE + " = '" + refType.name() + "' AND " + IDENTIFIANT + " = " + DatabaseUtils.sqlEscapeString(identifiant);
            String id = QueryExecutor.rawSelectValue(query);
            return GetterUtil.getLong(id, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Rows with a null or empty identifier are not counted.
     */
    public static boolean hasVendeurWith(RefType refType){
        try {
            long nb = QueryExecutor.getCountOf(SQL_TABLE, REF_VENDEUR_LOGIN_TYPE + " = '" + refType.name() + "' AND " + IDENTIFIANT + " IS NOT NULL AND " + IDENTIFIANT + " != ''");
            return nb > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each row's columns become one JSON object. This helper has no try/catch, so query errors
     * reach the caller.
     */
    public static JSONArray getLogins(long idVendeur){
        JSONArray output = new JSONArray();
        List<HashMap<String, Object>> data = QueryExecutor.rawSelect("SELECT * FROM " + SQL_TABLE + " WHERE " + ID_VENDEUR + " = " + idVendeur);
        for(HashMap<String, Object> lineData : data){
            output.put(JsonUtils.mapToJSON(lineData));
        }
        return output;
    }

    public enum RefType {
        nfc,
        piste,
        piste_gl;

        /**
         * Only piste_gl is changed. If the trim throws, the exception is logged and the login
         * comes back unchanged, because the reassignment never happens.
         */
        public String applyConfig(String login){
            try {
                switch (this){
                    case piste_gl :
                        login = applyConfigPisteGL(login);
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
                Log_Dev.vendeur.w(LMBVendeurLogin.class, "applyConfig", e);
            }
            return login;
        }

        /**
         * starting_position is 1-based and defaults to 1; length defaults to the whole login. For
         * example, position 3 and length 4 on "ABCDEFGHIJ" give the indexes 2 to min(10, 6) = 6,
         * that is "CDEF". A start beyond the end throws, which applyConfig catches.
         */
        private static String applyConfigPisteGL(String login){
            JSONObject config = piste_gl.getConfig();
            if(config != null){
                int startingPosition = Utils.JSONUtils.getInt(config, "starting_position", 1) - 1;
                int length = Utils.JSONUtils.getInt(config, "length", login.length());
                login = login.substring(startingPosition, Math.min(login.length(), startingPosition + length));
            }
            return login;
        }

        /**
         * Reads the mapping variable "login_" plus the constant name and converts it to JSON; on
         * error it logs and returns null, and the login is then left as is.
         */
        private JSONObject getConfig(){
            try {
                String varName = "login_" + this.name();
                Object value = MappingManager.getInstance().getVariableValue(varName);
                return GetterUtil.getJson(value);
            } catch (Exception e){
                Log_Dev.vendeur.w(getClass(), "getConfig", e);
            }
            return null;
        }

    }

}
