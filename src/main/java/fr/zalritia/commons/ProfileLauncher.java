/*
 * Turns the progress and error callbacks of a profile load into Android UI on one Activity, and
 * leaves success and message handling to subclasses through onSuccess and onMessage. onPreExecute
 * creates the progress HUD without showing it. The first progress report shows the HUD, later
 * reports and messages update its text, and success or a fatal failure dismisses it. Callbacks
 * that arrive before onPreExecute skip the HUD because it is still null.
 */
package fr.zalritia.commons;

import android.app.Activity;

import fr.zalritia.commons.activities.synchronisation.SynchronisationView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.PopupDatas;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.profile.ProfileHolder;

public abstract class ProfileLauncher implements ProfileHolder.ProfileLoaderListener {

    private Activity context;
    private LMBSVProgressHUD progressHUD;
    /**
     * Set on the first progress report so that showInView runs only once per HUD.
     */
    boolean isShown = false;

    public ProfileLauncher(Activity context) {
        this.context = context;
    }

    @Override
    public void onPreExecute() {
        progressHUD = new LMBSVProgressHUD(context, CommonsCore.getResourceString(context, R.string.demo_activity_maj), true, false);
    }

    @Override
    public void onFatalOpeningFail() {

        // The HUD is null when the failure comes before onPreExecute.
        if(progressHUD != null){
            progressHUD.dismiss();
        }

        IPopup popup = IPopup.create(
                CommonsCore.getResourceString(context, R.string.database_error),
                CommonsCore.getResourceString(context, R.string.warning)
        );

        // Validating the popup restarts the app; the popup is made non-cancellable just below.
        popup.setOnValidateListener(
                new Runnable() {
                    @Override
                    public void run() {
                        CommonsCore.restartApp(context);
                    }
                });
        popup.setCancellable(false);
        popup.show(context);
    }

    @Override
    public void displayAchivement(String message, int achievement) {
        if (progressHUD != null) {
            if (!isShown) {
                progressHUD.showInView();
                isShown = true;
            }
            // E.g. message "Loading" with 40 gives "Loading 40%".
            progressHUD.setComment(message + " " + achievement + "%");
        }
    }

    public abstract void onMessage(String message);
    public abstract void onSuccess();

    @Override
    public void displayYesNoPopup(PopupDatas.YesNo datas) {
        YesNoPopupNice popup = new YesNoPopupNice(
                datas.message,
                datas.title);
        popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean answer) {
                datas.listener.onResponse(answer);
            }
        });
        popup.setCancellable(datas.cancellable);
        String yesTxt;
        try {
            // A value of -1 selects the default label; an id that cannot be resolved also falls
            // back to the default instead of failing.
            yesTxt = context.getString(datas.yesTxt == -1 ? R.string.retry : datas.yesTxt);
        } catch (Exception e) {
            yesTxt = context.getString(R.string.retry);
        }
        String noTxt;
        try {
            noTxt = context.getString(datas.noTxt == -1 ? R.string.give_up : datas.noTxt);
        } catch (Exception e) {
            noTxt = context.getString(R.string.give_up);
        }
        popup.setYesButtonText(yesTxt);
        popup.setNoButtonText(noTxt);
        popup.show(context);
    }

    @Override
    public void displayPopup(String message, Runnable runnable) {
        MessagePopupNice popup = new MessagePopupNice("", message);
        popup.setCancellable(false);
        popup.setOnDismissListener(runnable);
        popup.show(context);
    }

    /**
     * No message is shown: the sync starts at once, whatever the origin.
     */
    @Override
    public void displayReinstallationMessage(PendingESBEventManager.reinstall.Origine origine, Runnable executeSync) {
        executeSync.run();
    }

    @Override
    public void startSynchroReinstall(String lastIdPlatform, String lastIdIntegration) {
        SynchronisationView.open(context, lastIdPlatform, lastIdIntegration, true, true);
    }
    
    /**
     * Dismisses the HUD before handing control to the subclass's onSuccess.
     */
    @Override
    public void onSucced() {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
        onSuccess();
    }

    @Override
    public void message(String msg) {
        // The HUD text is replaced with the plain message, without a percentage, and the subclass
        // is told in either case.
        if (progressHUD != null) {
            progressHUD.setComment(msg);
        }
        onMessage(msg);
    }
}
