package fr.zalritia.commons.popup;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;

import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;

/**
 * Starts a save of the till's data to the back office at once (forced): the archive is built,
 * then sent, its progress shown in the upload popup.
 */
public class PopUpDeportedSave {

    public static void open(Activity activity) {
        open(activity, null);
    }

    /** message: told to the user as the save starts. */
    public static void open(final Activity activity, String message) {
        if (message != null) {
            RCToast.makeText(activity, message, Toast.LENGTH_LONG);
        }
        final SaveManager manager = SaveManager.getInstance();
        final Sauvegardes save = manager.insertRow(AppArchiveManager.SendingMode.FORCE);
        final RCFragmentActivity.ArchiveListener listener = new RCFragmentActivity.ArchiveListener(activity);
        manager.generateArchiveFile(save, new ArchiveGenerator.ArchiveGeneratorListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(File archiveFile) {
                manager.sendArchive(save, archiveFile, listener);
            }

            @Override
            public void onArchiveError(UploadArchiveError error) {
                listener.onFail(save, error.getDisplayMessage(activity));
            }
        });
    }
}
