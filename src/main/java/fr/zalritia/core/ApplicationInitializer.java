/*
 * Runs start-up work when a profile is launched, and purges old local data. onProfileLaunched
 * initialises the document holder, clears ESB messages, deletes old sales, orders, delivery notes
 * and quotes, then deletes seller history. A DeleteInfos subclass per document kind gives the
 * retention variable, tables, key columns and ESB event name that deleteDocuments uses. Rows whose
 * id still appears in an unsent esb_emission_queue message are kept, so nothing is deleted before
 * it has been transmitted. Subclasses supply the connector manager, and get obtains the active
 * initializer through CoreInjector.
 */
package fr.zalritia.core;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.ClearMessagesProcess;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBHistoSysteme;
import fr.zalritia.core.model.LMBHistoVendeur;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApplicationInitializer {

    public static ApplicationInitializer get(){
        return CoreInjector.get().getApplicationInitialiser();
    }
    
    public void onProfileLaunched(Context context, RoverCashProfile currentProfile){
        Log_Dev.init.i(getClass(), "onProfileLaunched");
        // The document holder is initialised and queue messages cleared before any purge, and all
        // purges run before connectors start.
        DocHolder.getInstance().init();
        Log_Dev.init.i(getClass(), "onProfileLaunched", "DocHolder init");
        ClearMessagesProcess.execute();
        Log_Dev.init.i(getClass(), "onProfileLaunched", "ClearMessageProcess");
        initDeleteDocuments();
        Log_Dev.init.i(getClass(), "onProfileLaunched", "initDeleteDocuments");
        initHistoDelete();
        Log_Dev.init.i(getClass(), "onProfileLaunched", "initHistoDelete");

        // A subclass may return null, in which case no connector manager is installed.
        ConnecteurManager connecteurManager = getConnecteurManager(currentProfile);
        if(connecteurManager != null){
            ConnecteurManager.init(connecteurManager);
            Log_Dev.init.i(getClass(), "onProfileLaunched", "Connecteur init");
        }

        // The SSO service and live sale control are only started under the GL template; the
        // application context is passed so the service does not hold the caller's context.
        if(ApplicationTemplate.isGL()){
            ServiceSSO.getService().initService(context.getApplicationContext());
            Log_Dev.init.i(getClass(), "onProfileLaunched", "ServiceSSO initService");
            ConfigAPK.LiveControleVente licv = new ConfigAPK.LiveControleVente();
            licv.start();
            Log_Dev.init.i(getClass(), "onProfileLaunched", "LiveControleVente start");
        }
    }

    //Supprime les historiques vendeur qui ne sont plus en attente d'envoi.
    private void initHistoDelete() {
        // Candidates are every seller history id in the table; nothing filters them by age.
        List<Long> idsHistoVendeur = QueryExecutor.rawSelectLongs("SELECT " + LMBHistoVendeur.PRIMARY + " FROM " + LMBHistoVendeur.SQL_TABLE);

        if(idsHistoVendeur.isEmpty()){return;}

        try{
            // Unsent messages are those with a NULL or empty date_envoi, for either seller-history
            // or system-history creation events.
            List<String> transactionIdAEnvoyer = QueryExecutor.rawSelectValues("SELECT message FROM esb_emission_queue" +
                    " WHERE ref_msg_type IN ('" + LMBEvent.computeNomFonction(LMBEvent.Type.CREATE, new LMBHistoVendeur()) + "','" + LMBEvent.computeNomFonction(LMBEvent.Type.CREATE, new LMBHistoSysteme()) + "') " +
                    " AND ( date_envoi IS NULL OR date_envoi = \"\" )");

            for(String value : transactionIdAEnvoyer){
                try {
                    long event = new JSONObject(value).getLong(LMBHistoVendeur.PRIMARY);
                    // event is a primitive long, which cannot narrow to int, so this resolves to
                    // List.remove(Object) and removes the id by value, not by index. Example: ids
                    // [3, 7, 9] and a pending message with id 7 leave [3, 9] to delete.
                    idsHistoVendeur.remove(event);
                } catch (JSONException e) {
                    // A message that is not JSON or lacks the key is skipped, so its id is not
                    // protected.
                    Log_Dev.historique.w(ApplicationInitializer.class, "initVenteDelete", e.getMessage());
                }
            }
            if(idsHistoVendeur.size() > 0){
                QueryExecutor.delete(new LMBHistoVendeur(), LMBHistoVendeur.PRIMARY + " IN (" + StringUtils.join(idsHistoVendeur, ", ") + ") ");
                Log_Dev.start.d(getClass(), "initVenteDelete", "Suppression de " + idsHistoVendeur.size() + " historiques");
            }
        }catch (Exception e){
            Log_Dev.historique.w(ApplicationInitializer.class, "initVenteDelete", e.getMessage());
        }
    }

    /**
     * Describes one document kind for deleteDocuments. tables are purged by keyName, and contenus
     * lists child tables purged by contentKeyName.
     */
    private abstract static class DeleteInfos {
        public RoverCashVariable var;
        public String keyName, tableName, contentKeyName, contentTableName, eventName;
        public String[] tables;
        /**
         * Empty by default, so only kinds that set it, Vente here, get the content-level purge.
         */
        public Contenu[] contenus = new Contenu[]{};

        private static class Commande extends DeleteInfos {
            private Commande() {
                super();
                var = RoverCashVariableInstance.DUREE_CONSERVER_COMMANDES;
                tableName = "commandes";
                keyName = "id_commande";
                contentTableName = "commandes_contenu";
                contentKeyName = "id_commande_contenu";
                eventName = "caisse_commande";
                tables = new String[]{"commandes", "commandes_contenu", "commandes_caracs", "vente_effets", "am_commandes"};
            }
        }



        private static class Vente extends DeleteInfos {
            private Vente() {
                super();
                var = RoverCashVariableInstance.DUREE_CONSERVER_VENTES;
                tableName = "ventes";
                keyName = "id_vente";
                contentTableName = "ventes_contenu";
                contentKeyName = "id_vente_contenu";
                eventName = "caisse_vente";
                tables = new String[]{"ventes", "ventes_contenu", "ventes_caracs", "vente_effets", "am_ventes"};
                // Serial numbers and am lines reference content lines, not the sale, so they are
                // purged through id_vente_contenu.
                contenus = new Contenu[]{new Contenu("ventes_contenu_sn", "id_vente_contenu"), new Contenu("am_vente_contenu", "id_vente_contenu")};
            }
        }

        private static class Blc extends DeleteInfos {
            private Blc() {
                super();
                var = RoverCashVariableInstance.DUREE_CONSERVER_BLC;
                tableName = "blcs";
                keyName = "id_blc";
                contentTableName = "blcs_contenu";
                contentKeyName = "id_blc_contenu";
                eventName = "caisse_blc";
                tables = new String[]{"blcs", "blcs_contenu", "am_blcs"};
            }
        }

        private static class Devis extends DeleteInfos {
            private Devis() {
                super();
                var = RoverCashVariableInstance.DUREE_CONSERVER_DEVIS;
                tableName = "devis";
                keyName = "id_devis";
                contentTableName = "devis_contenu";
                contentKeyName = "id_devis_contenu";
                eventName = "caisse_devis";
                tables = new String[]{"devis", "devis_contenu", "am_devis"};
            }
        }

        private static class Contenu{
            private String table, key;
            private Contenu(String table, String key){
                this.table = table;
                this.key = key;
            }
        }
    }

    /**
     * Each kind is purged independently; a failure inside one call is caught there and does not
     * stop the others.
     */
    private void initDeleteDocuments() {
        deleteDocuments(new DeleteInfos.Vente());
        deleteDocuments(new DeleteInfos.Commande());
        deleteDocuments(new DeleteInfos.Blc());
        deleteDocuments(new DeleteInfos.Devis());
    }

    private void deleteDocuments(DeleteInfos infos) {
        // The retention in months is read from the variable's JSON under "value", with 12 passed
        // as the fallback.
        int dureeAGarder = GetterUtil.getInt(GetterUtil.getJson(infos.var.get()), "value", 12);
        // Example: with 12 months kept, the cutoff is the current date minus 12 months.
        Date dateMaxAGarder = DateUtils.addMonthToDate(new Date(), dureeAGarder * -1);
        SimpleDateFormat dateFormatt = LMBDateFormatters.getSimpleDateRequestFormatter();

        // The comparison uses SQL DATE on both sides, so a document validated on the cutoff day
        // itself is kept; the formatted cutoff is quoted by sqlEscapeString.
        List<Long> idDocumentsASupprimer = QueryExecutor.rawSelectLongs("SELECT "+infos.keyName+" FROM " + infos.tableName + " WHERE DATE(date_validation) < DATE(" + DatabaseUtils.sqlEscapeString(dateFormatt.format(dateMaxAGarder)) + ")");

        // With no old documents the queue is never read.
        if(idDocumentsASupprimer.isEmpty()){ return; }

        try {
            List<String> transactionIdAEnvoyer = QueryExecutor.rawSelectValues("SELECT message FROM esb_emission_queue" +
                    " WHERE ref_msg_type = '" + LMBEvent.computeNomFonction(LMBEvent.Type.CREATE, infos.eventName) + "' " +
                    " AND ( date_envoi IS NULL OR date_envoi = \"\" )");


            for(String value : transactionIdAEnvoyer){
                try {
                    long event = new JSONObject(value).getLong(infos.keyName);
                    // Example: old sales [5, 8, 9] and an unsent message {"id_vente":8} leave 5
                    // and 9 to delete.
                    idDocumentsASupprimer.remove(event);
                } catch (JSONException e) {
                    Log_Dev.start.e(ApplicationInitializer.class, "deleteDocuments", e.getMessage(), e, false);
                }
            }

            if(!idDocumentsASupprimer.isEmpty()) {
                String inQuery = StringUtils.join(idDocumentsASupprimer, ", ");

                // The content ids must be read from contentTableName before the loop below deletes
                // that table, or this step would find no rows.
                if(infos.contenus.length > 0){
                    String selectContenu = "SELECT " + infos.contentKeyName + " FROM " + infos.contentTableName + " WHERE " + infos.keyName + " IN (" + inQuery + ")";
                    List<Long> contenuList = new ArrayList<>();
                    // If this lookup fails, contenuList stays empty and only the child purge is
                    // skipped; the document tables are still deleted.
                    try {
                        //On supprime toutes les tables propres aux contenus
                        contenuList = QueryExecutor.rawSelectLongs(selectContenu);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log_Dev.start.e(ApplicationInitializer.class, infos.getClass().getSimpleName(), e.getMessage(), e);
                    }
                    if(!contenuList.isEmpty()){
                        String contenuIn = StringUtils.join(contenuList, ", ");
                        // Each child DELETE has its own try, so one failing table does not stop
                        // the next.
                        for(DeleteInfos.Contenu table : infos.contenus){
                            String query = "DELETE FROM " + table.table + " WHERE " + table.key + " IN (" + contenuIn + ")";
                            try {
                                QueryExecutor.rawQuery(query);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log_Dev.start.e(ApplicationInitializer.class, infos.getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    }
                }
                //On supprime toutes les tables propres au doc
                for (String table : infos.tables) {
                    // Every listed table is filtered on the document key, including the content
                    // table, so its rows go with their parent.
                    String query = "DELETE FROM " + table + " WHERE " + infos.keyName + " IN (" + inQuery + ")";
                    try {
                        QueryExecutor.rawQuery(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log_Dev.start.e(ApplicationInitializer.class, infos.getClass().getSimpleName(), e.getMessage(), e);
                    }
                }
                // The count logged is the number of document ids targeted, not the number of rows
                // removed.
                Log_Dev.start.d(getClass(), "deleteDocuments", "Suppression de " + idDocumentsASupprimer.size() + " "+infos.keyName+" qui ont plus de " + dureeAGarder + " mois");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.start.e(ApplicationInitializer.class, infos.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Called once per launch with the current profile; returning null skips connector setup.
     */
    public abstract ConnecteurManager getConnecteurManager(RoverCashProfile currentProfile);
}
