/*
 * Brings a company's local data up to the latest version by running numbered steps that rewrite
 * SQLite tables, device records and files. The base execute reads the stored number from
 * ENTREPRISE_UPDATES and calls migrate with the next one. The switch then falls through, running
 * that step and every later one up to 13. Steps call setVersion as they finish, which stores and
 * logs the number reached, so the stored value advances step by step. Starting points 6 and 7 go
 * straight into migration8.
 */
package fr.zalritia.core.migration;

import android.content.ContentValues;
import android.os.Environment;

import fr.zalritia.core.RCCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonsMigrationManager extends MigrationManager {

    /**
     * Switch labels in migrate; most steps also pass their own constant to setVersion when they
     * finish.
     */
    private final static int VERSION_1 = 1;
    private final static int VERSION_2 = 2;
    private final static int VERSION_3 = 3;
    private final static int VERSION_4 = 4;
    private final static int VERSION_5 = 5;
    private final static int VERSION_6 = 6;
    private final static int VERSION_7 = 7;
    private final static int VERSION_8 = 8;
    private final static int VERSION_9 = 9;
    private final static int VERSION_10 = 10;
    private final static int VERSION_11 = 11;
    private final static int VERSION_12 = 12;
    private final static int VERSION_13 = 13;

    /**
     * Highest version: execute stops once the stored value equals it, and a first installation
     * (stored value below zero) is stamped with it directly.
     */
    public final static int MAX = 13;

    @Override
    protected int getVersionMax() {
        return MAX;
    }

    @Override
    protected int getCurrentVersion() {
        // A negative stored value is treated by execute as a first installation rather than as a
        // version to migrate from.
        return RoverCashVariableInstance.ENTREPRISE_UPDATES.get().intValue();
    }

    @Override
    protected void setVersion(int version) {
        // Because each finished step stores its number here, a later execute starts from the step
        // after the last one recorded.
        RoverCashVariableInstance.ENTREPRISE_UPDATES.set(version);
        Log_Dev.general.i(CommonsMigrationManager.class, "migrate", "migration " + version);
    }

    @Override
    protected void migrate(int version) {
        // No case breaks before VERSION_13, so migrate(11) runs migration11, migration12 and
        // migration13 and leaves 13 stored; a value outside 1..13 matches no case and changes
        // nothing.
        switch (version){
            case VERSION_1:
                migration1();
            case VERSION_2:
                migration2();
            case VERSION_3:
                migration3();
            case VERSION_4:
                migration4();
            case VERSION_5:
                migration5();
            // Entering at 6 or 7 falls straight into migration8.
            case VERSION_6:
            case VERSION_7:
            case VERSION_8:
                migration8();
            case VERSION_9:
                migration9();
            case VERSION_10:
                Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Regrouppement des espèce dans le contenu du tiroir caisse");
                migration10();
            case VERSION_11:
                Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Regrouppement des espèce dans le contenu du tiroir caisse");
                migration11();
            case VERSION_12:
                Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Regrouppement des espèce dans le contenu du tiroir caisse");
                migration12();
            case VERSION_13:
                Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Suppression des compte fid sans programme fid");
                migration13();
                break;
        }
    }
    /**
     * Deletes accounts whose id_fid_programme matches no row of fidelite_programmes; the inner
     * join also leaves out accounts with a null programme id, so those are deleted too.
     */
    private void migration13() {
        QueryExecutor.rawQuery("DELETE FROM fidelite_comptes WHERE id_fid_compte NOT IN  (SELECT fcc.id_fid_compte " +
                "FROM fidelite_comptes fcc JOIN fidelite_programmes fp ON fp.id_fid_programme = fcc.id_fid_programme )");
        setVersion(VERSION_13);
    }


    private void migration12() {
        // The KPI entry is closed and version 12 recorded whether the move succeeds or fails.
        Log_Kpi logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.MIGRATION);
        try {
            Log_Dev.general.i(AppFileStorage.class, "migrationAndroid11FichierExterne", "Debut migration des fihciers externe réussie");
            // Old location is a folder named after the app key at the root of shared external
            // storage; its whole content is moved into the app's own external folder, then the old
            // folder is removed.
            String oldPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    RCCore.getAppKeyName();
            FileUtils.moveFolderAndContent(oldPath, AppFileStorage.getAppExternalFolderPath());
            FileUtils.removeFolderAndContent(oldPath);
            Log_Dev.general.i(AppFileStorage.class, "migrationAndroid11FichierExterne", "Migration des fihciers externe réussie");
        } catch (Exception e) {
            Log_Dev.general.e(AppFileStorage.class, "migrationAndroid11FichierExterne", "Migration des fihciers externe KO : "+e.getMessage());
            // On any failure during the move, the statut of every row in articles_photos is
            // emptied.
            QueryExecutor.rawQuery("UPDATE articles_photos SET statut = ''");
        }
        logKpi.addInfoSupp("numéro", "5");
        logKpi.addInfoSupp("type", "commons");
        logKpi.addInfoSupp("info", "transfert des fichiers externes pour passage en Android 11");
        logKpi.end();
        setVersion(VERSION_12);
    }

    private void migration11() {
        ArticleComposition.rewordCompoOnError();
        setVersion(VERSION_11);
    }

    private void migration10() {
        // Only rows of this one payment type, the incoming cash type, are merged.
        final long idReglement = ReglementType.getEspeceEntrantID();
        try{
            regroupTiroirCaisseContenu(idReglement);
        } catch (TerminalCaisseHolder.NoTiroirCaisseException e){
            Log_Dev.general.w(CommonsMigrationManager.class, "migration9", e.getMessage());
        }
        setVersion(VERSION_10);
    }

    /**
     * For the current drawer and the given payment type, merges all content rows of the same
     * currency into one row holding their totals.
     */
    private void regroupTiroirCaisseContenu(final long idReglement) throws TerminalCaisseHolder.NoTiroirCaisseException{
        String whereBase = "id_reglement_type = " + idReglement;
        final long idTiroir = TerminalCaisseHolder.getInstance().getTiroirId();
        // SELECT * beside the sums makes SQLite fill the plain columns, including
        // id_tiroir_caisse_contenu, from one row of each id_devise group; that row is the one
        // kept.
        String select = " SELECT *, sum(montant) as sum_montant, sum(montant_devise) as sum_montant_devise ";
        String from = " FROM tiroir_caisses_contenu";
        final String where = whereBase + " AND id_tiroir_caisse = " + idTiroir;

        Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Nbr de contenu avant regroupement : " + QueryExecutor.getCountOf("tiroir_caisses_contenu", where) + " pour l'id_reglement : " + idReglement);

        List<HashMap<String, Object>> objectHashMap = QueryExecutor.rawSelect(select + from + " WHERE " + where + " GROUP BY id_devise");
        for(HashMap<String, Object> map : objectHashMap){
            final Long idDevise = GetterUtil.getLong(map, "id_devise");
            Long idContenu = GetterUtil.getLong(map, "id_tiroir_caisse_contenu");
            BigDecimal montant = GetterUtil.getBigDecimal(map, "sum_montant");
            BigDecimal montantDevise = GetterUtil.getBigDecimal(map, "sum_montant_devise");

            String update = " UPDATE tiroir_caisses_contenu";
            // Example: three rows of currency 1 holding 10, 5 and 2.5 leave the kept row holding
            // 17.5 and the other two deleted; the sums are written as quoted text of the
            // BigDecimal values.
            update += " SET montant = '"+montant +"', montant_devise = '"+montantDevise +"'";
            update += " WHERE id_tiroir_caisse_contenu = " + idContenu;
            QueryExecutor.rawQuery(update);

            String delete = " DELETE FROM tiroir_caisses_contenu";
            // The delete is narrowed to the same currency and to the shared where clause, so rows
            // of other drawers or payment types stay untouched.
            delete += " WHERE id_tiroir_caisse_contenu != " + idContenu;
            delete += " AND id_devise == " + idDevise;
            QueryExecutor.rawQuery(delete + " AND " + where);
        }
        Log_Dev.general.i(CommonsMigrationManager.class, "migration9", "Nbr de contenu après regroupement : " + QueryExecutor.getCountOf("tiroir_caisses_contenu", where) + " pour l'id_reglement : " + idReglement);
    }

    /**
     * Step 9 changes no data; it only records its number.
     */
    protected void migration9() {
        setVersion(VERSION_9);
    }

    /**
     * The log directory is removed only when ApplicationTemplate.isGL() holds; other templates
     * just record version 8.
     */
    protected void migration8() {
        if(ApplicationTemplate.isGL()){
            FileUtils.removeFolderAndContent(AppFileStorage.getLogDir());
        }
        setVersion(VERSION_8);
    }

    protected void migration7() {
        setVersion(VERSION_9);
    }

    protected void migration6() {
        // Builds one nested REPLACE expression over lib_ascii for each character code from 0 to
        // 300 that StringUtils.stripAccents changes, for example 'é' to 'e', and applies it to all
        // articles. The local MAX of 25 shadows the class constant and caps how many REPLACE calls
        // are nested in one UPDATE.
        String subSql = "";
        int MAX = 25;
        int i = 0;
        int count = 0;
        try{
            for (i = 0; i <= 300; i++) {
                String cte = String.valueOf((char) i);
                String replaced = StringUtils.stripAccents(cte);

                boolean areSame = cte.equals(replaced);
                if (!areSame) {
                    if (subSql.isEmpty()) {
                        subSql = "REPLACE(lib_ascii, '" + cte + "', '" + replaced + "')";
                    }
                    else {
                        subSql = "REPLACE(" + subSql + ", '" + cte + "', '" + replaced + "')";
                    }
                    count++;
                    // Flush the nested REPLACE chain every MAX characters
                    if (count >= MAX) {
                        QueryExecutor.rawQuery("UPDATE articles SET lib_ascii = " + subSql);
                        subSql = "";
                        count = 0;
                    }
                }
            }
            if (!subSql.isEmpty()) {
                QueryExecutor.rawQuery("UPDATE articles SET lib_ascii = " + subSql);
            }
        }catch(Exception e){
        }
    }

    protected void migration5(){
        // Empties imprime on every row of impressions whose content contains "bitmap" anywhere.
        String sql = "update impressions set imprime = '' where imprime like '%bitmap%'";
        QueryExecutor.rawQuery(sql);
        setVersion(VERSION_5);
    }

    private void migration4() {
        // Removes rows of peripheriques_tpe whose json contains VIRTUAL; SQLite LIKE ignores ASCII
        // case, so "virtual" matches as well.
        String sql = "DELETE FROM peripheriques_tpe where json like '%VIRTUAL%'";
        QueryExecutor.rawQuery(sql);
        setVersion(VERSION_4);
    }


    protected void migration3() {
        // Rewrites each printer and payment device so that the identification type and value,
        // stored together as one JSON object, are set as two separate fields and saved.
        List<PrinterModel> lstModels = UIFront.getListOf(PrinterModel.class);
        for(PrinterModel printerModel : lstModels){
            JSONObject jsonObject = GetterUtil.getJson(printerModel.getDeviceIdentificationValue());
            DeviceIdentification.DeviceIdentificationType identificationType;
            try{
                identificationType = DeviceIdentification.DeviceIdentificationType.valueOf(GetterUtil.getString(jsonObject, "identification_type"));
            } catch (Exception e) {
                identificationType = DeviceIdentification.DeviceIdentificationType.QR_CODE;
            }
            String idValue = GetterUtil.getString(jsonObject, "value");
            printerModel.setDeviceIdentificationType(identificationType);
            printerModel.setIdentification(new DeviceIdentification(idValue));
            printerModel.saveAndSend();
        }

        for (RCPaymentDevice paymentDevice : RCPaymentDevice.Utils.getPaymentDevices()) {
            try {
                // Here org.json is used directly: invalid JSON or a missing "value" key throws, so
                // that device is skipped with a warning and not saved.
                JSONObject jsonObject = new JSONObject(paymentDevice.getIdentificationValue());
                DeviceIdentification.DeviceIdentificationType identificationType;
                try{
                    identificationType = DeviceIdentification.DeviceIdentificationType.valueOf(jsonObject.getString("identification_type"));
                } catch (Exception e) {
                    identificationType = DeviceIdentification.DeviceIdentificationType.QR_CODE;
                }
                String idValue = jsonObject.getString("value");
                paymentDevice.setIdentificationType(identificationType);
                paymentDevice.setIdentification(new DeviceIdentification(idValue));
                paymentDevice.saveDevice();
            } catch(Exception e){
                Log_Dev.printers.w(CommonsMigrationManager.class, "maj_5_7_0_5", "Erreur lors de la maj de l'identification json vers deux champs distincts");
            }

        }

        setVersion(VERSION_3);
    }

    /**
     * Step 2 changes no data; it only records its number.
     */
    protected void migration2() {
        setVersion(VERSION_2);
    }

    protected void migration1() {
        majAMCaracTable();
        majAMOptionTable();
        setVersion(VERSION_1);
    }

    /**
     * Expands each row whose value is JSON array text into one row per element. Example: a row
     * with id_am_condition 7 and value ["A","B"] becomes two rows with values "A" and "B", keeping
     * id_carac, qte_max and qte_min.
     */
    private void majAMCaracTable(){
        List<HashMap<String, Object>> mapList = QueryExecutor.rawSelect("SELECT * FROM am_conditions_types_article_carac WHERE value like '[%' AND  value like '%]' ");
        List<ContentValues> conditionTypesArticleCaracteristiqueList = new ArrayList<>();
        for(HashMap<String, Object> map :mapList){
            JSONArray jsonArray = GetterUtil.getJsonArray(map.get("value"));
            Long amCondition = GetterUtil.getLong(map.get("id_am_condition"));
            Long lIdCarac = GetterUtil.getLong(map.get("id_carac"));
            Float qteMax = GetterUtil.getFloat(map.get("qte_max"));
            Float qteMin = GetterUtil.getFloat(map.get("qte_min"));
            // Deletes every array-valued row of this condition before its replacements are queued.
            // Elements that getString rejects are dropped.
            DatabaseMaster.getInstance().delete("am_conditions_types_article_carac", "id_am_condition = " + amCondition + " AND value like '[%' AND  value like '%]'");
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", amCondition);
                    values.put("id_carac", lIdCarac);
                    values.put("value", jsonArray.getString(i));
                    values.put("qte_max", qteMax);
                    values.put("qte_min", qteMin);
                    conditionTypesArticleCaracteristiqueList.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // All new rows are inserted in one call after every delete has run; getColumn returns null
        // and setKeyValue ignores the new ids, so nothing is written back into the ContentValues.
        DatabaseMaster.getInstance().insert(conditionTypesArticleCaracteristiqueList, new DatabaseMaster.InsertAllInterface<ContentValues>() {
            @Override
            public String getTable(ContentValues contentValue) {
                return "am_conditions_types_article_carac";
            }

            @Override
            public String getColumn(ContentValues contentValue) {
                return null;
            }

            @Override
            public ContentValues getContentValues(ContentValues contentValue) {
                return contentValue;
            }

            @Override
            public void setKeyValue(ContentValues contentValue, Long newId) {

            }
        }, 5);
    }
    /**
     * Same expansion as majAMCaracTable, applied to am_conditions_types_article_option and reading
     * the same id_carac, qte_max and qte_min columns.
     */
    private void majAMOptionTable(){
        List<HashMap<String, Object>> mapList = QueryExecutor.rawSelect("SELECT * FROM am_conditions_types_article_option WHERE value like '[%' AND  value like '%]' ");
        List<ContentValues> conditionTypesArticleOptionList = new ArrayList<>();
        for(HashMap<String, Object> map :mapList){
            JSONArray jsonArray = GetterUtil.getJsonArray(map.get("value"));
            Long amCondition = GetterUtil.getLong(map.get("id_am_condition"));
            Long lIdCarac = GetterUtil.getLong(map.get("id_carac"));
            Float qteMax = GetterUtil.getFloat(map.get("qte_max"));
            Float qteMin = GetterUtil.getFloat(map.get("qte_min"));
            // When a condition has several array-valued rows, the first iteration deletes them
            // all; later iterations find nothing left to delete but still queue their elements,
            // since mapList was read beforehand.
            DatabaseMaster.getInstance().delete("am_conditions_types_article_option", "id_am_condition = " + amCondition + " AND value like '[%' AND  value like '%]'");
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    ContentValues values = new ContentValues();
                    values.put("id_am_condition", amCondition);
                    values.put("id_carac", lIdCarac);
                    values.put("value", jsonArray.getString(i));
                    values.put("qte_max", qteMax);
                    values.put("qte_min", qteMin);
                    conditionTypesArticleOptionList.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        DatabaseMaster.getInstance().insert(conditionTypesArticleOptionList, new DatabaseMaster.InsertAllInterface<ContentValues>() {
            @Override
            public String getTable(ContentValues contentValue) {
                return "am_conditions_types_article_option";
            }

            @Override
            public String getColumn(ContentValues contentValue) {
                return null;
            }

            @Override
            public ContentValues getContentValues(ContentValues contentValue) {
                return contentValue;
            }

            @Override
            public void setKeyValue(ContentValues contentValue, Long newId) {

            }
        }, 5);
    }
}
