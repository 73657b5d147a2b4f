/*
 * Runs the shop's account and synchronisation jobs against a local back office started once for
 * the class. setUp wires preferences, storage and a SyncInjector whose bridges and helpers are
 * partly Mockito mocks, clears any earlier sync and active profile through reflection, and points
 * the demo list and licence centre at the local server through system properties. firstSync
 * creates a shop from the activation code and waits for its first synchronisation. The other tests
 * cover a daemon stopped mid-round, installing a demo from the demo list, and a refused licence.
 * Every wait is a bounded poll that sleeps and advances the main looper.
 */
package fr.zalritia.core.connecteurs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.account.LMBMatchClientTask;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.core.config.variable.VariableValueManager;
import fr.zalritia.core.appBridge.ActivityBridge;
import org.mockito.Mockito;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.ApplicationInitializer;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.config.ApiInitTask;
import fr.zalritia.core.connecteurs.esb2.config.LMBProfileSynchronisationTask;
import fr.zalritia.core.connecteurs.esb2.config.NewAppData;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder;
import fr.zalritia.core.database.CoreDataJobsTest;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.demoManager.DemoCloud;
import fr.zalritia.core.demoManager.DemoCloudLoader;
import fr.zalritia.core.demoManager.DemoDatasDownloader;
import fr.zalritia.core.demoManager.DemoSystem;
import java.util.List;
import fr.zalritia.core.model.document.LMBVente;
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** The shop's jobs against the back office stand-in: account creation and first synchronisation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackOfficeSyncJobsTest {

    private Application app;
    /** One back office for the class: the app's HTTPS client keeps the first certificate it trusts. */
    private static BackOfficeStandIn backOffice;

    /**
     * Each getDocHolder call returns a new mock, while the activity and core bridges are created
     * once per injector so the same mock comes back every time; getConnecteurManager returns a new
     * LMBDaemonManager whatever the profile.
     */
    static class SyncInjector extends CoreDataJobsTest.JobsInjector {
        public FactoryBuilder getFactoryBuilder() { return new FactoryBuilder(); }
        final ActivityBridge activityBridge = Mockito.mock(ActivityBridge.class);
        public ActivityBridge getActivityBridge() { return activityBridge; }
        final fr.zalritia.core.appBridge.CoreBridge coreBridge = Mockito.mock(fr.zalritia.core.appBridge.CoreBridge.class);
        public fr.zalritia.core.appBridge.CoreBridge getCoreBridge() { return coreBridge; }
        public DocHolder getDocHolder() { return Mockito.mock(DocHolder.class); }
        public fr.zalritia.core.process.effetArticle.ArticleEffetListener getArticleEffetListener() { return new fr.zalritia.commons.process.articleEffet.CommonsArticleEffetListener(); }
        public RCTpe.IApplication getTpeInjector(Context context) { return Mockito.mock(RCTpe.IApplication.class); }
        public VariableValueManager getVariableValueManager() { return Mockito.mock(VariableValueManager.class); }
        public ApplicationInitializer getApplicationInitialiser() {
            return new ApplicationInitializer() {
                public ConnecteurManager getConnecteurManager(RoverCashProfile profile) { return new LMBDaemonManager(); }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Preferences, context and folder paths are set before CoreInjector.init, which receives
        // the same context.
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        AppFileStorage.initFolderPath(app);
        CoreInjector.init(app, new SyncInjector());
        fr.zalritia.core.LMBUUID.lmbUuid = new fr.zalritia.core.LMBUUID.RCUUID();
        // a new app: no sync nor active shop of an earlier test
        fr.zalritia.core.connecteurs.esb2.bulk.InitialSynchroProcess.clear();
        // activeProfile is private, so reflection sets it to null and the test starts with no
        // active shop; firstSync later checks that the created profile becomes active.
        java.lang.reflect.Field active = ProfileHolder.class.getDeclaredField("activeProfile");
        active.setAccessible(true);
        active.set(ProfileHolder.getInstance(), null);
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
        // Started only on the first setUp; later tests reuse it with whatever records earlier
        // tests put in it.
        if (backOffice == null) backOffice = new BackOfficeStandIn("ACT-1234").start();
        // System properties redirect the demo list and the licence centre to the local server.
        System.setProperty("rovercash.demos.url", backOffice.getDemoListUrl());
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, backOffice.getLicenceCentreUrl());
    }

    /**
     * The shop is created from its activation code and its first sync writes the back office's catalogue;
     * then a closed sale goes out through the push daemon and a customer created on the back office comes in.
     */
    @Test
    public void firstSyncThenSaleOutAndCustomerIn() throws Exception {
        // Records the first sync should write into the shop's tables: an article, a permission, a
        // user holding it, a payment type, and a payment mode linked to that type.
        backOffice.put("article", "1", new JSONObject().put("id_article", 1).put("lib", "Chemise lin").put("reference1", "A1"));
        backOffice.put("permission", "48", new JSONObject().put("id_permission", 48).put("ref_permission", "perm_acces_annuaire_clients"));
        backOffice.put("user", "3", new JSONObject().put("id_vendeur", 3).put("nom", "Martin").put("prenom", "Léa")
                .put("permissions", new JSONObject().put("perm_acces_annuaire_clients", "1"))); // her right to the customers' directory
        backOffice.put("reglement_type", "2", new JSONObject().put("id_reglement_type", 2).put("lib_reglement_type", "Espèces"));
        backOffice.put("reglement_mode", "5", new JSONObject().put("id_reglement_mode", 5).put("id_reglement_type", 2).put("lib_reglement_mode", "Espèces"));
        Activity activity = firstSync();
        assertEquals(1, QueryExecutor.getCountOf("articles", "id_article = 1 AND lib = 'Chemise lin'"));
        assertEquals(1, QueryExecutor.getCountOf("vendeurs", "id_vendeur = 3 AND nom = 'Martin'"));
        // The user row, read back and wrapped in LMBVendeur, must grant the customers' directory
        // right set in her permissions.
        assertTrue(new fr.zalritia.core.model.LMBVendeur(QueryExecutor.rawSelectOne("SELECT * FROM vendeurs WHERE id_vendeur = 3")).canAdminAnnuaireClients());
        assertEquals(1, QueryExecutor.getCountOf("reglements_types", "id_reglement_type = 2"));
        assertEquals(1, QueryExecutor.getCountOf("reglements_modes", "id_reglement_mode = 5 AND id_reglement_type = 2"));

        LMBVente vente = new LMBVente();
        // Saved first so the validation works on a stored sale whose uuid the back office must
        // later receive.
        vente.doSaveOrUpdate();
        new fr.zalritia.core.process.DocValidationProcess(activity, vente, new fr.zalritia.core.process.DocValidationProcess.OnDocValidation() { }); // closed at the till
        // Put after the first sync, so only a later round can bring this customer in.
        backOffice.put("client", "7", new JSONObject().put("id_client", 7).put("nom", "Bernard").put("prenom", "Zoé"));
        // Up to 2400 × 25 ms of real time, each pass also moving the looper clock a second so
        // delayed rounds fall due; stops once a ticket arrived and the customer exists.
        for (int i = 0; i < 2400 && (backOffice.getReceived("ticket_json").isEmpty() || QueryExecutor.getCountOf("clients", "id_client = 7") == 0); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the daemons' next rounds
        }
        assertEquals(1, QueryExecutor.getCountOf("clients", "id_client = 7 AND nom = 'Bernard'"));
        // Only the first received ticket is checked, for the sale's uuid.
        assertTrue(backOffice.getReceived("ticket_json").get(0).toString().contains(vente.getLmUuid()));
    }

    /**
     * A daemon stopped while its round is under way (as the first sync stops them all) stays stopped when that
     * round ends; started again, it runs its rounds.
     */
    @Test
    public void daemonStoppedMidRoundStaysStopped() throws Exception {
        // A profile built from the local back office's URL and activation code, set active by
        // reflection so the daemon has a profile without any sync.
        RoverCashProfile shop = RoverCashProfile.createNewProfile(RoverCashProfile.ProfileTypes.LMB_PROFILE);
        shop.toLMBProfile(backOffice.getBackOfficeUrl(), backOffice.getActivationCode(), "rovercash", "secret", 1);
        java.lang.reflect.Field active = ProfileHolder.class.getDeclaredField("activeProfile");
        active.setAccessible(true);
        active.set(ProfileHolder.getInstance(), shop);
        // rounds counts work calls; release holds the first round inside work until the test lets
        // it finish.
        java.util.concurrent.atomic.AtomicInteger rounds = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // work counts itself, blocks on release, then reports one item through the callback.
        fr.zalritia.core.connecteurs.esb2.LMBDaemon daemon = new fr.zalritia.core.connecteurs.esb2.LMBDaemon() {
            protected void work(RoverCashProfile profile, WorkCallback callback) throws InterruptedException {
                rounds.incrementAndGet();
                release.await(); // the round's request, under way
                callback.worked(1);
            }
            public String getName() { return "test"; }
        };
        daemon.start();
        // Waits, up to 200 × 25 ms, for the first round to be inside work.
        for (int i = 0; i < 200 && rounds.get() == 0; i++) Thread.sleep(25);
        daemon.stop();
        // The looper clock moves 30 s per pass, 600 s in all, so any scheduled next round would
        // have run; a second round would raise rounds above 1.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // well past the next round's delay
        }
        assertEquals("a stopped daemon stays stopped", 1, rounds.get());
        // Releasing ends the first round after the stop; the restart must then yield at least two
        // more rounds.
        release.countDown();
        daemon.start();
        // rounds >= 3 means the first round plus at least two after the restart.
        for (int i = 0; i < 200 && rounds.get() < 3; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        }
        daemon.stop();
        assertTrue(rounds.get() >= 3);
    }

    /** Creates the shop from the activation code and waits for its first sync to finish. */
    private Activity firstSync() throws Exception {
        // An activity set up through its lifecycle, used by the sync task and returned for the
        // sale validation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] failure = new String[1];
        RoverCashProfile[] created = new RoverCashProfile[1];
        boolean[] finished = new boolean[1];
        LMBDaemonManager.getInstance().restart(); // as the launch screen does before opening the synchronisation
        LMBProfileSynchronisationTask.start(activity, backOffice.getBackOfficeUrl(), backOffice.getActivationCode(), NewAppData.CODE_APPLICATION.CODE_RC,
                ApiInitTask.ForceInitParam.NO_PARAM, false, new LMBProfileSynchronisationTask.ProfileSynchronisationListener() {
                    public void onPreExecute() { }
                    public void onFailed() { failure[0] = "failed"; }
                    public void onLMBVersionIncompatible(LMBVersionning.Version a, LMBVersionning.Version b) { failure[0] = "version"; }
                    public void onProfileCreated(RoverCashProfile profile) { created[0] = profile; }
                    public void onInitFailed(int errorCode, String message) { failure[0] = errorCode + " " + message; }
                    public void manageSyncValues(int itemsNumber) { }
                    public void manageReceivedValues(int itemsNumber) { }
                    public void onLoadingDatabase() { }
                    public void onDatabaseLoaded() { }
                    public void onSyncFinished() { finished[0] = true; }
                });
        // Up to 800 passes of 25 ms, each moving the looper clock a second, stopping at the first
        // failure or at onSyncFinished; a failure keeps its reason so assertNull shows it.
        for (int i = 0; i < 800 && failure[0] == null && !finished[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the daemons' next rounds
        }
        assertNull(failure[0]);
        assertTrue("sync finished", finished[0]);
        // The very profile object reported as created must be the active one.
        assertSame(created[0], ProfileHolder.getInstance().getActiveProfile());
        return activity;
    }

    /** The demo list is read from the demo server; the chosen demo downloads and a shop is made from it. */
    @Test
    public void demoFromDemoServerInstalls() throws Exception {
        // The demo's content is the SQL of a bundled test resource, read as UTF-8.
        backOffice.putDemo("boutique_test", "Boutique test", "Démo du serveur",
                new String(getClass().getResourceAsStream("/database/demos/pret_a_porter.sql").readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        Object[] state = new Object[1];
        // Chains two downloads: the list, then, on success, the demo whose ref is boutique_test;
        // if no demo has that ref, state stays null and the wait runs out.
        new DemoCloudLoader(new DemoCloudLoader.OnDemoListDownloaded() {
            public void onPreExecute() { }
            public void onSuccess(List<DemoCloud> demos) {
                for (DemoCloud demo : demos) if (demo.getRef().equals("boutique_test")) demo.loadDemo(new DemoDatasDownloader.DemoDataDownloaderListener() {
                    public void onProgress(int nbTasks, int nbCompleted) { }
                    public void onUnzippingEnded() { }
                    public void onTaskEnded(DemoSystem demoSystem) { state[0] = demoSystem; }
                    public void onDownloadEnded() { }
                    public void onFailed() { state[0] = "download failed"; }
                });
            }
            public void onFail() { state[0] = "list failed"; }
        }).download();
        for (int i = 0; i < 400 && state[0] == null; i++) {
            Thread.sleep(25);
            // Moves the looper clock 25 ms per pass, in step with the real sleep.
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // The message is state itself, naming the failed step, or null after a timeout.
        assertTrue(String.valueOf(state[0]), state[0] instanceof DemoSystem);
        android.database.sqlite.SQLiteDatabase[] created = new android.database.sqlite.SQLiteDatabase[1];
        // The downloaded demo becomes a new profile; the callback captures the database created
        // for it.
        LMBDatabase.createNewEntreprise(app, new RoverCashProfile((DemoSystem) state[0], true), db -> created[0] = db);
        // Idles the main looper before created[0], filled by the callback, is queried.
        ShadowLooper.idleMainLooper();
        assertTrue(Long.parseLong(QueryExecutor.rawSelectValue(created[0], "SELECT COUNT(*) FROM articles")) > 0);
    }

    /** The licence centre refuses the shop's account: the match fails and the till stays below the pro level. */
    @Test
    public void refusedLicenceKeepsLimits() throws Exception {
        LMBMatchClientTask.ApiResult[] result = new LMBMatchClientTask.ApiResult[1];
        // Both callbacks end in result[0], so the loop below stops on any answer.
        new LMBMatchClientTask("boutique@exemple.fr", "secret", r -> result[0] = r).execute();
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertEquals(LMBMatchClientTask.ApiResult.FAILED, result[0]);
        // After the refusal the licence must not report the pro level.
        assertFalse(RoverCashLicense.getInstance().isRoverCashPro());
    }
}
