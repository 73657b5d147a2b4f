package fr.zalritia.core.database;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.CoreBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;

import static org.junit.Assert.*;

/** The core's data jobs on a new demo shop: database from the asset, migration, demo data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreDataJobsTest {

    private Application app;

    /** The injector that the app gives the core, reduced to what these jobs ask of it. */
    public static class JobsInjector extends CoreInjector {
        public fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder getFactoryBuilder() { return null; }
        public ModelBridge getModelBridge() { return new ModelBridge() {}; }
        public CoreBridge getCoreBridge() { return null; }
        public ActivityBridge getActivityBridge() { return null; }
        public fr.zalritia.core.ApplicationInitializer getApplicationInitialiser() { return null; }
        public fr.zalritia.core.holder.DocHolder getDocHolder() { return null; }
        public fr.zalritia.core.model.payment.ReglementUtils getReglementsUtils() { return null; }
        public CoreInjector.Application getApplication() { return CoreInjector.Application.RoverCash; }
        public fr.zalritia.core.config.variable.VariableValueManager getVariableValueManager() { return null; }
        public fr.zalritia.core.migration.GlobalMigrationManager getGlobalMigrationManager() { return null; }
        public fr.zalritia.core.migration.CommonsMigrationManager getCommonsMigrationManager() { return null; }
        public DBMigrationManager getDBMigrationManager() { return new DBMigrationManager() {}; }
        public fr.zalritia.core.process.effetArticle.ArticleEffetListener getArticleEffetListener() { return null; }
        public fr.zalritia.core.config.variable.datas.UniversalSearchFunction.IUniversalSearchInstanciator getUniversalSearchInstanciator() { return null; }
        public fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction.IUniversalSearchEncaissementInstanciator getUniversalSearchEncaissementInstanciator() { return null; }
        public fr.zalritia.core.notifications.AppNotificationManager addAppNotificationManager() { return null; }
        public fr.zalritia.core.model.payment.PartageNoteController getPartageNoteController() { return null; }
        public fr.zalritia.tpe.RCTpe.IApplication getTpeInjector(Context context) { return null; }
        public fr.zalritia.core.printer.ticket_modele.TicketModelManager getTicketModelManager() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        AppFileStorage.initFolderPath(app);
        Field injector = CoreInjector.class.getDeclaredField("INJECTOR");
        injector.setAccessible(true);
        injector.set(null, new JobsInjector());
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
    }

    /** A demo shop database: copied from the asset, migrated to the last version, demo SQL loaded. */
    @Test
    public void newDemoShopIsCreatedMigratedAndLoaded() throws Exception {
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        boolean[] loaded = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { loaded[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("demo SQL copied from the APK", demo.isReady());
        assertTrue("demo pictures saved", loaded[0]);

        SQLiteDatabase[] created = new SQLiteDatabase[1];
        LMBDatabase.createNewEntreprise(app, new RoverCashProfile(demo, true), db -> created[0] = db);
        ShadowLooper.idleMainLooper();
        SQLiteDatabase db = created[0];
        assertNotNull(db);
        assertEquals(145, db.getVersion());
        DatabaseMaster.getInstance().setActiveDatabase(db);
        assertTrue(QueryExecutor.getCountOf("articles") > 0);
        assertTrue(QueryExecutor.getCountOf("catalogue_categories") > 0);
    }
}
