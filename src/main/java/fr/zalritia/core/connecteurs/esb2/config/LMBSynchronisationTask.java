/*
 * Prepares the local database and cash drawers for a first full synchronisation of a profile. The
 * constructor stores the server version globally and reads from params the payment entries and the
 * last barcode indexes for sales, credit notes and articles. startSynchro checks the profile and
 * activates it through ProfileHolder. Once activation succeeds, it sets licence features, closes
 * the terminal, switches the sync mode to blocking, empties reference tables, seeds the barcode
 * counters and registers progress and success listeners on InitialSynchroProcess. On success,
 * syncFinished runs once, switches to the non-blocking mode, and initCaisse resets the drawers,
 * picks the current one and records opening cash moves before notifying the listener.
 */
package fr.zalritia.core.connecteurs.esb2.config;

import android.app.Activity;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.appHealth.archives.archiveNF.NFLastArchiveInfos;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.bulk.InitialSynchroProcess;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.licencesFonctionnalites.UtilsLicencesFonctionnalites;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ProcessArchivage;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class LMBSynchronisationTask {
    private static final String CLIENTS = "nb_client";
    private static final String CATEG_CLIENT = "nb_categorie_client";
    private static final String ARTICLES = "nb_article";
    private static final String CATEG_ARTICLE = "nb_categorie_article";
    private static final String MARQUES = "nb_constructeur";
    private static final String VENTES = "nb_ventes";

    /**
     * Keys read from the constructor's params; each value seeds the barcode index counter of one
     * document kind before synchronisation starts.
     */
    private static final String ARTICLE_INDEX_MAX = "articles_last_index";
    private static final String AVOIR_INDEX_MAX = "avoirs_last_index";
    private static final String VENTE_INDEX_MAX = "ventes_last_index";
    /**
     * Key of the array of payment entries that initCaisse turns into opening moves of the drawer.
     */
    private static final String REGLEMENTS= "reglements";

    private Activity activity;
    private RoverCashProfile profile;
    private SynchronisationListener listener;
    /**
     * Set by syncFinished so the end-of-sync work runs only once, even if the success runnable
     * fires more than once.
     */
    private boolean finished = false;
    /**
     * Payment entries from params, each read in initCaisse for id_reglement_type, id_devise and
     * montant.
     */
    private JSONArray reglements;
    private int lastVenteIndex;
    private int lastAvoirIndex;
    private int lastArticleIndex;

    public LMBSynchronisationTask(LMBVersionning.Version lmb_version, Activity activity, RoverCashProfile profile, JSONObject params,  SynchronisationListener listener) {
        // The version is stored globally first because deleteTables compares against it when
        // deciding which tables to empty.
        LMBVersionning.setVersion(lmb_version.toString());
        this.activity = activity;
        this.profile = profile;
        this.listener = listener;
        reglements = GetterUtil.getJsonArray(params,REGLEMENTS);
        lastVenteIndex = GetterUtil.getInt(params,VENTE_INDEX_MAX);
        lastAvoirIndex = GetterUtil.getInt(params,AVOIR_INDEX_MAX);
        lastArticleIndex = GetterUtil.getInt(params,ARTICLE_INDEX_MAX);

    }


    /**
     * Same as startSynchro(false), so features follow the licence instead of being forced to their
     * maximum.
     */
    public void startSynchro() {
        startSynchro(false);
    }

    public void startSynchro(boolean forceLicenceFonctionnlite) {
        // A profile that cannot be synchronised is reported through onWrongProfile and nothing
        // else happens, so the database is left untouched.
        if (!profile.canBeSynchronized()) {
            listener.onWrongProfile();
            return;
        }
        // All the work waits until the profile is active; the other loader callbacks are empty, so
        // failures, popups and messages raised while loading get no reaction here.
        ProfileHolder.getInstance().setProfileActive(activity, profile, new ProfileHolder.ProfileLoaderListener() {

            @Override
            public void onFatalOpeningFail() {

            }

            @Override
            public void displayPopup(String message, Runnable runnable) {

            }

            @Override
            public void message(String message) {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void startSynchroReinstall(String url, String codeActivation) {

            }

            @Override
            public void displayAchivement(String message, int percent) {

            }

            @Override
            public void displayYesNoPopup(PopupDatas.YesNo yesNo) {

            }

            @Override
            public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable runnable) {

            }

            @Override
            public void onSucced() {

                NFLastArchiveInfos.setVersion(ProcessArchivage.VERSION);
                // The data import is traced as an NF event only while the legislation is active.
                if(Legislation.isActive()){
                    JetNF.tracer(NFEvenement.IMPORTATION_DONNEES);
                }

                // True sets every feature to its maximum; false derives the features from the
                // licence.
                if(forceLicenceFonctionnlite){
                    UtilsLicencesFonctionnalites.setFonctionnalitesMax();
                }
                else{
                    UtilsLicencesFonctionnalites.setFoncionnalitesDependingOnLicence(false);
                }

                TerminalCaisseHolder.getInstance().setTerminalOpen(false);

                // Blocking mode is set before the tables are emptied and stays until syncFinished
                // switches to the non-blocking mode.
                RoverCashVariableInstance.APP_SYNC_MODE.set("app_sync_mode_synchronising_blocking");
                deleteTables();

                // Counters are seeded after deleteTables with the indexes read in the constructor,
                // so numbering for new sales, credit notes and articles continues from the
                // server's last values.
                LMBCodeBarreIndex.updateLastIndex(new LMBVente(),lastVenteIndex);
                LMBCodeBarreIndex.updateLastIndex(new LMBClientAvoir(),lastAvoirIndex);
                LMBCodeBarreIndex.updateLastIndex(new LMBArticle(),lastArticleIndex);

                // Each progress step from the bulk process reaches the caller as a total followed
                // by a received count.
                InitialSynchroProcess.getInstance().setEvolutionListener(new InitialSynchroProcess.EvolutionListener() {
                    @Override
                    public void onValueReceive(int total, int i) {
                        listener.manageSyncValues(total);
                        listener.manageReceivedValues(i);
                    }
                });
                InitialSynchroProcess.getInstance().addSuccessListener(new Runnable() {
                    @Override
                    public void run() {
                        syncFinished();
                    }
                });

                // Cached company and user data are invalidated so later reads come from the
                // refreshed tables.
                EntrepriseCache.invalidateForAllProfiles();
                UserCache.getCache().invalidate();

                Log_Dev.init.i(LMBSynchronisationTask.class, "startSynchro#onSucced", "New profile synchonisation is starting");

            }
        });
    }


    /**
     * Empties the reference tables that synchronisation refills; protected so a subclass can
     * change the set. ReglementType and ReglementMode are cleared after their tables are emptied.
     */
    protected void deleteTables() {
        DatabaseMaster.getInstance().execSQL("DELETE FROM catalogue_categories");
        DatabaseMaster.getInstance().execSQL("DELETE FROM taxes");
        DatabaseMaster.getInstance().execSQL("DELETE FROM caracs");
        DatabaseMaster.getInstance().execSQL("DELETE FROM reglements_types");
        DatabaseMaster.getInstance().execSQL("DELETE FROM reglements_modes");
        DatabaseMaster.getInstance().execSQL("DELETE FROM tarifs");
        DatabaseMaster.getInstance().execSQL("DELETE FROM catalogue_liaisons_types");
        DatabaseMaster.getInstance().execSQL("DELETE FROM devises");
        DatabaseMaster.getInstance().execSQL("DELETE FROM ventes_codes_remises");
        DatabaseMaster.getInstance().execSQL("DELETE FROM caisses_terminaux_modes_ouverture");
        DatabaseMaster.getInstance().execSQL("DELETE FROM articles_valorisations");
        DatabaseMaster.getInstance().execSQL("DELETE FROM impression_tickets_modeles");
        DatabaseMaster.getInstance().execSQL("DELETE FROM permissions");

        // These two tables are emptied only when the version stored by the constructor is above
        // 9.60.9.
        if (LMBVersionning.LMBVersionIsUpperThan(new LMBVersionning.Version("9.60.9"))) {
            DatabaseMaster.getInstance().execSQL("DELETE FROM annuaire_formes_juridiques");
            DatabaseMaster.getInstance().execSQL("DELETE FROM civilites");
        }
        ReglementType.clear();
        ReglementMode.clear();
    }

    /**
     * The synchronized method and the finished flag make every call after the first return at
     * once. It resets the connection count to 0 and stores the app version name before the drawers
     * are set up.
     */
    private synchronized void syncFinished() {
        if (finished) {
            return;
        }
        finished = true;
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.APP_SYNC_MODE, "app_sync_mode_synchronising_not_blocking");
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION, 0);
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION, AndroidUtils.getAppVersionName());
        Log_Dev.init.d(LMBSynchronisationTask.class, "updateSynchroState", "Synchronisation finie");
        initCaisse();
    }

    private void initCaisse() {
        // Any exception in drawer setup is logged and swallowed, so listener.onSyncFinished at the
        // end is reached even when setup fails.
        try {
            // Every drawer is first marked closed, whatever its previous state.
            QueryExecutor.rawQuery("UPDATE tiroir_caisses SET caisse_ouverte = 0");

            Log_Dev.init.d(LMBSynchronisationTask.class, "initCaisse", "initCaisse");
            TiroirCaisseControle tiroirCaisseControle = CaisseControleUtils.getLastCaisseControle();

            long caisseId;
            // The stored id is kept only if it is above 1 and a drawer row with that id still
            // exists; for example a stored 3 with its row present stays 3, while a stored 1 falls
            // through to the active-drawer lookup, which gives -1 when no drawer is active.
            if (RoverCashVariableInstance.CURRENT_CAISSE_ID.get() > 1 && UIFront.getById(LMBTiroirCaisse.class, RoverCashVariableInstance.CURRENT_CAISSE_ID.get()) != null) {
                caisseId = RoverCashVariableInstance.CURRENT_CAISSE_ID.get();
            } else {
                if (QueryExecutor.getCountOf("tiroir_caisses", "actif = 1") >= 1) {
                    // The query has no ordering, so with several active drawers the database
                    // decides which id is returned.
                    caisseId = QueryExecutor.rawSelectLong("SELECT id_tiroir_caisse FROM tiroir_caisses WHERE actif = 1");
                } else {
                    caisseId = -1;
                }
            }
            // The chosen id, possibly -1, is stored before the holder reloads the current drawer,
            // and the control is then tied to the same id.
            RoverCashVariableInstance.CURRENT_CAISSE_ID.set(caisseId);
            TerminalCaisseHolder.getInstance().loadCurrentTiroirCaisse();
            tiroirCaisseControle.setData("id_tiroir_caisse", caisseId);
            // With no entries the loop and the save are skipped, so no opening moves are written.
            if (reglements.length() > 0) {
                // Cash type ids are looked up once, outside the loop.
                long especeEntrantID = ReglementType.getEspeceEntrantID();
                long especeSortantID = ReglementType.getEspeceSortantID();
                for(int i = 0 ; i < reglements.length() ; i++){
                    JSONObject reglement = Utils.JSONUtils.getJSONObject(reglements, i);
                    long idReglementType = Utils.JSONUtils.getLong(reglement, "id_reglement_type");
                    long idDevise = GetterUtil.getLong(reglement, "id_devise");
                    BigDecimal montant = GetterUtil.getBigDecimal(reglement, "montant");

                    // only cash payments create an opening move in the drawer
                    if (idReglementType == especeEntrantID || idReglementType == especeSortantID) {
                        // A matching entry becomes an opening move with its amount, currency and
                        // payment type, linked to the last control.
                        QueryExecutor.insert(TiroirCaisseMove.create(montant, LMBDevise.getByID(idDevise), TiroirCaisseMoveType.MOUVEMENT_TYPE.ouverture, tiroirCaisseControle, idReglementType));
                    }
                }
                // The control is saved once, after all moves are inserted.
                tiroirCaisseControle.save();
            }
        } catch (Exception e) {
            Log_Dev.caisse.e(LMBSynchronisationTask.class, "initCaisse", e);
        }
        listener.onSyncFinished();
    }

    /**
     * manageSyncValues and manageReceivedValues are called together on each progress step;
     * onSyncFinished is called once, at the end of initCaisse.
     */
    public interface SynchronisationListener {
        void onWrongProfile();
        void manageSyncValues(int total);
        void manageReceivedValues(int i);
        void onSyncFinished();
    }
}
