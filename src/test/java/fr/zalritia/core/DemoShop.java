/*
 * Builds the shared state the tests run on: it points the core's shared preferences, context and
 * file storage at the Robolectric application, swaps the core injector, loads the pret_a_porter
 * demo, creates a shop database from it and makes that database active. Demo loading and database
 * creation answer through callbacks, so the method drives the main looper itself and reads their
 * results from one-element arrays. Once the database is active it clears the payment caches, sets
 * the active profile and installs a document holder, then returns the new database.
 */
package fr.zalritia.core;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import fr.zalritia.core.database.CoreDataJobsTest;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;

/** Shared test setup: the core set up as in CoreDataJobsTest, on an active demo shop database. */
public final class DemoShop {

    public static SQLiteDatabase open(Application app) throws Exception {
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        AppFileStorage.initFolderPath(app);
        // The injector is replaced by reflection; set with a null target works only because the
        // field is static.
        Field injector = CoreInjector.class.getDeclaredField("INJECTOR");
        injector.setAccessible(true);
        injector.set(null, new CoreDataJobsTest.JobsInjector() {
            public fr.zalritia.core.config.variable.VariableValueManager getVariableValueManager() { return new fr.zalritia.core.config.variable.VariableValueManager(); }
            public fr.zalritia.core.process.effetArticle.ArticleEffetListener getArticleEffetListener() { return new fr.zalritia.commons.process.articleEffet.CommonsArticleEffetListener(); }
        });
        LMBUUID.lmbUuid = new LMBUUID.RCUUID();
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        // A one-element array lets the anonymous listener write a flag that this method reads,
        // since captured locals must be effectively final.
        boolean[] loaded = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { loaded[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        // Polls at most 200 times, 25 ms apart (about 5 seconds), idling the main looper each
        // round so callbacks posted to it can run; the loop stops early once onSuccess sets the
        // flag, and the code goes on either way.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        SQLiteDatabase[] created = new SQLiteDatabase[1];
        RoverCashProfile profile = new RoverCashProfile(demo, true);
        LMBDatabase.createNewEntreprise(app, profile, db -> created[0] = db);
        // Lets a creation callback posted to the main looper run before created[0] is read.
        ShadowLooper.idleMainLooper();
        DatabaseMaster.getInstance().setActiveDatabase(created[0]);
        // payment types and modes cached by an earlier test's shop are read again, as in a new process
        fr.zalritia.core.model.payment.ReglementType.clear();
        fr.zalritia.core.model.payment.ReglementMode.clear();
        // active as after the app's profile launch (its initializer lives in the app module)
        Field active = fr.zalritia.core.profile.ProfileHolder.class.getDeclaredField("activeProfile");
        active.setAccessible(true);
        // Unlike the static injector field, activeProfile is set on the holder's instance.
        active.set(fr.zalritia.core.profile.ProfileHolder.getInstance(), profile);
        // the app's own holder lives in the app module, outside the build: one with no document type
        fr.zalritia.core.holder.DocHolder.setCurrentHolder(new fr.zalritia.core.holder.DocHolder() {
            protected void instanciateNewDoc(long idTarif) { }
            public void setCurrentDocTypeBlc() { }
            public void setCurrentDocTypeVente() { }
            public void setCurrentDocTypeCommande() { }
        });
        return created[0];
    }
}
