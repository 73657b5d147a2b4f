/*
 * Drives a full backup and restore of the demo shop under Robolectric: a customer is saved, a
 * local restore archive is generated, the customer is deleted, and the archive is checked,
 * unpacked and restored. The archive generator and the restore steps answer through callbacks, so
 * each stage stores its outcome in a one-element array that wait polls while it pumps the main
 * looper. restaure runs after prepare and is given restoreFolder, and the test treats the restore
 * as ended once DatabaseMaster hands back a different, open database object. The final count shows
 * the deleted row is back.
 */
package fr.zalritia.core.appHealth;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import fr.zalritia.core.DemoShop;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;

import static org.junit.Assert.*;

/** A backup of the shop is made and restored: a customer removed after the backup comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupJobsTest {

    @Test
    public void backupMadeAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "till-1"); // the device's serial
        DemoShop.open(app);
        // CoreInjector keeps its injector in a private static field, so reflection replaces it
        // with one whose getActivityBridge returns a Mockito mock instead of a real screen bridge.
        java.lang.reflect.Field injector = fr.zalritia.core.CoreInjector.class.getDeclaredField("INJECTOR");
        injector.setAccessible(true);
        injector.set(null, new fr.zalritia.core.database.CoreDataJobsTest.JobsInjector() {
            final fr.zalritia.core.appBridge.ActivityBridge bridge = org.mockito.Mockito.mock(fr.zalritia.core.appBridge.ActivityBridge.class);
            public fr.zalritia.core.appBridge.ActivityBridge getActivityBridge() { return bridge; } // the app's screens: none here
        });
        LMBClient client = new LMBClient();
        client.setNom("Durand");
        client.save();
        // Matching on both id and name makes the count 1 only for this exact row; it must read 0
        // after the delete and 1 after the restore.
        String where = "id_client = " + client.getKeyValue() + " AND nom = 'Durand'";

        // A one-element array lets the anonymous listener, which can only capture effectively
        // final locals, hand back the archive file.
        File[] zip = new File[1];
        Sauvegardes.generateArchive(new Sauvegardes(ArchivesTables.ArchiveStatut.archivage, Sauvegardes.SaveType.manual,
                Sauvegardes.ContentType.restore, Sauvegardes.Destination.local), new Sauvegardes.SauvegardeGenerationListener() {
            public void onEnd(android.database.sqlite.SQLiteDatabase db, Sauvegardes save, File file, boolean success) { zip[0] = file; }
            public void onProgress(int progress) { }
        });
        // wait returns quietly at its limit, so a generation that never ends shows up as a
        // NullPointerException on the next line.
        wait(() -> zip[0] != null);
        assertTrue(zip[0].isFile());
        client.delete();
        assertEquals(0, QueryExecutor.getCountOf("clients", where));

        // the backup is checked and unpacked; the restore itself runs as the pending restore event does
        String[] step = new String[1];
        PendingESBEventManager.PendingEventListener listener = new PendingESBEventManager.PendingEventListener() {
            public void onDone() { step[0] = "done"; }
            public void onFail(String workingTask) { step[0] = workingTask; }
        };
        SauvegardeRestoreProcess.prepare(app, zip[0].getPath(), listener);
        wait(() -> step[0] != null);
        assertEquals("done", step[0]); // no other shop on this till: the restore may go on at once
        // Kept to spot the swap: the restore counts as finished only once DatabaseMaster returns
        // another database object and it is open.
        android.database.sqlite.SQLiteDatabase before = DatabaseMaster.getInstance().getDatabase();
        SauvegardeRestoreProcess.restaure(app, SauvegardeRestoreProcess.restoreFolder, listener);
        wait(() -> DatabaseMaster.getInstance().getDatabase() != before && DatabaseMaster.getInstance().isOpen());
        assertEquals(1, QueryExecutor.getCountOf("clients", where));
    }

    /**
     * Polls done up to 400 times, 25 ms apart (about 10 s), idling the main looper after each
     * sleep so posted callbacks can run; it never fails on timeout and leaves that to the caller's
     * assertions.
     */
    private static void wait(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
