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
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** The shop's jobs against the back office stand-in: account creation and first synchronisation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackOfficeSyncJobsTest {

    private Application app;
    /** One back office for the class: the app's HTTPS client keeps the first certificate it trusts. */
    private static BackOfficeStandIn backOffice;

    static class SyncInjector extends CoreDataJobsTest.JobsInjector {
        public FactoryBuilder getFactoryBuilder() { return new FactoryBuilder(); }
        final ActivityBridge activityBridge = Mockito.mock(ActivityBridge.class);
        public ActivityBridge getActivityBridge() { return activityBridge; }
        public DocHolder getDocHolder() { return Mockito.mock(DocHolder.class); }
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
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        AppFileStorage.initFolderPath(app);
        CoreInjector.init(app, new SyncInjector());
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
        if (backOffice == null) backOffice = new BackOfficeStandIn("ACT-1234").start();
    }

    /** The shop is created from its activation code and its first sync writes the back office's catalogue. */
    @Test
    public void firstSyncBringsCatalogueSellersAndPaymentTypes() throws Exception {
        backOffice.put("article", "1", new JSONObject().put("id_article", 1).put("lib", "Chemise lin").put("reference1", "A1"));
        backOffice.put("user", "3", new JSONObject().put("id_vendeur", 3).put("nom", "Martin").put("prenom", "Léa"));
        backOffice.put("reglement_type", "2", new JSONObject().put("id_reglement_type", 2).put("lib_reglement_type", "Espèces"));
        backOffice.put("reglement_mode", "5", new JSONObject().put("id_reglement_mode", 5).put("id_reglement_type", 2).put("lib_reglement_mode", "Espèces"));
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
        for (int i = 0; i < 800 && failure[0] == null && !finished[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertNull(failure[0]);
        assertTrue("sync finished", finished[0]);
        assertSame(created[0], ProfileHolder.getInstance().getActiveProfile());
        assertEquals(1, QueryExecutor.getCountOf("articles", "id_article = 1 AND lib = 'Chemise lin'"));
        assertEquals(1, QueryExecutor.getCountOf("vendeurs", "id_vendeur = 3 AND nom = 'Martin'"));
        assertEquals(1, QueryExecutor.getCountOf("reglements_types", "id_reglement_type = 2"));
        assertEquals(1, QueryExecutor.getCountOf("reglements_modes", "id_reglement_mode = 5 AND id_reglement_type = 2"));
    }

    /** The licence centre refuses the shop's account: the match fails and the till stays below the pro level. */
    @Test
    public void refusedLicenceKeepsLimits() throws Exception {
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, backOffice.getLicenceCentreUrl());
        LMBMatchClientTask.ApiResult[] result = new LMBMatchClientTask.ApiResult[1];
        new LMBMatchClientTask("boutique@exemple.fr", "secret", r -> result[0] = r).execute();
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertEquals(LMBMatchClientTask.ApiResult.FAILED, result[0]);
        assertFalse(RoverCashLicense.getInstance().isRoverCashPro());
    }
}
