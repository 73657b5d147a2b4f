/*
 * Shows the failed-backup dialog for an archive, with an error explanation, a retry button and a
 * cancel button. The static show builds a private instance that keeps the archive and the caller's
 * listener. Retry resends the archive through its own manager and relays start, progress and
 * success to that listener. A failed retry opens a fresh popup for the returned archive, so
 * failures loop back to the user instead of reaching the caller's onFail.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.logger.Log_Dev;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class EchecSavePopup<ARCHIVE extends ArchivesTables> {

    public static <ARCHIVE extends ArchivesTables> void show(Activity activity, ARCHIVE archive, AppArchiveManager.ArchiveSendingListener<ARCHIVE> onResultSave){
        Log_Dev.sauvegarde.i(archive.getClass(), "show", "Affichage de la popup d'echec de sauvegarde");
        new EchecSavePopup<>(archive, onResultSave).show(activity);
    }

    private AppArchiveManager.ArchiveSendingListener<ARCHIVE> onResultSave;
    private ARCHIVE archive;

    private EchecSavePopup(ARCHIVE archive, AppArchiveManager.ArchiveSendingListener<ARCHIVE> onResultSave){
        this.onResultSave = onResultSave;
        this.archive = archive;
    }

    private void show(Activity activity){
        UploadArchiveError error = archive.getError();

        // For a Sauvegardes archive whose error is ERROR_LOGIN_MDP, only a warning carrying an
        // exception is logged, and no dialog is shown.
        if(this.archive instanceof Sauvegardes && UploadArchiveError.ERROR_LOGIN_MDP.equals(error)){
            Exception exception = new Exception("On aurait jamais du arriver ici");
            Log_Dev.sauvegarde.w(EchecSavePopup.class,"onErrorAccount", exception);
            return;
        }

        int resLayout;

        // Tablet mode and phone mode each use their own layout; both must provide the ids looked
        // up below.
        if(CommonsCore.isTabMode()) {
            resLayout = R.layout.popup_echec_save;
        } else {
            resLayout = R.layout.p_popup_echec_save;
        }

        LayoutInflater inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));


        View dialogLayout = inflater.inflate(resLayout, null);
        TextView message = dialogLayout.findViewById(R.id.echec_save_message);

        // The dialog is already showing when the message is filled in; the text view updates in
        // place.
        Dialog dialog = DialogUtils.createAndShow(activity, dialogLayout, false, false);

        // With no error, the message keeps the layout's text; with a code of 0 or less, it is set
        // empty. For a code above 0, a connection error gives the two connection strings and any
        // other error gives the two generic ones, with the code passed into the second. Each line
        // is prefixed by a newline.
        if(error != null){
            String complementaryInformations = "";
            if(error.getCodeError() > 0) {
                String line1;
                String line2;
                if (error.isConnexion()) {
                    line1 = CommonsCore.getResourceString(activity, R.string.sauvegarde_error_connexion);
                    line2 = CommonsCore.getResourceString(activity, R.string.sauvegarde_error_connexion_2);
                } else {
                    line1 = CommonsCore.getResourceString(activity, R.string.sauvegarde_error_autre);
                    line2 = CommonsCore.getResourceString(activity, R.string.sauvegarde_error_autre_2, error.getCodeError());
                }
                complementaryInformations = "\n" + line1 + "\n" + line2;
            }
            message.setText(complementaryInformations);
        }

        // The message is made visible only when it ends up non-empty.
        if(!StringUtils.isEmpty(message.getText())){
            message.setVisibility(View.VISIBLE);
        }

        dialogLayout.findViewById(R.id.echec_save_retry).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_Dev.sauvegarde.i(EchecSavePopup.this.archive.getClass(), "btnRetry.onClick", "Nouvelle tentative d'envoi de sauvegarde demandé par l'utilisateur");
                dialog.dismiss();
                // The file is rebuilt from the archive's path. The popup is dismissed before
                // sending, so progress is reported only through onResultSave.
                EchecSavePopup.this.archive.getArchiveManager().sendArchive(EchecSavePopup.this.archive, new File(EchecSavePopup.this.archive.getPath()), new AppArchiveManager.ArchiveSendingListener() {
                    @Override
                    public void onStart() {
                        Log_Dev.sauvegarde.i(EchecSavePopup.this.archive.getClass(), "btnRetry#onStart", "Debut de l'envoi de la sauvegarde");
                        onResultSave.onStart();
                    }

                    @Override
                    public void onProgressUpload(long currentByte, long totalBytes) {
                        onResultSave.onProgressUpload(currentByte, totalBytes);
                    }

                    @Override
                    public void onSuccess() {
                        Log_Dev.sauvegarde.i(EchecSavePopup.this.archive.getClass(), "btnRetry#onStart", "Succès de l'envoi de la sauvegarde");
                        onResultSave.onSuccess();
                    }

                    @Override
                    public void onFail(ArchivesTables archive, String filePath) {
                        Log_Dev.sauvegarde.w(EchecSavePopup.this.archive.getClass(), "btnRetry#onStart", "Echec de l'envoi de la sauvegarde");
                        // The failed archive is cast back to ARCHIVE and a new popup is opened
                        // with the same listener, so the user can retry again.
                        EchecSavePopup.show(activity, (ARCHIVE) archive, onResultSave);
                    }
                });
            }
        });

        dialogLayout.findViewById(R.id.echec_save_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; onResultSave is not told.
                dialog.dismiss();
            }
        });

    }

}
