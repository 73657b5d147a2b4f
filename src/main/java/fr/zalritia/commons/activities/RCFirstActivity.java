/*
 * Runs the app's startup screen: it builds its view, starts device services, checks media or
 * storage permissions, runs a chain of init tasks while showing progress, then opens
 * LaunchActivity and finishes. onCreate calls onCreated, which either opens the permission screen
 * or calls start. That screen's result comes back in onActivityResult, which asks for permissions
 * again and then either starts or shows a popup that closes the app. Subclasses supply the content
 * view and may add tasks that run after the common ones. The listener checks progressBar for null
 * but not textLoading, so a subclass must assign textLoading before tasks report their labels.
 */
package fr.zalritia.commons.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import fr.zalritia.commons.InitTasksManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.launch.LaunchActivity;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.popupView.PopupView;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.time.LocalDateTime;

import java.util.ArrayList;
import java.util.List;

public abstract class RCFirstActivity extends RCFragmentActivity {

    protected ProgressBar progressBar;
    protected TextView textLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log_Dev.start.d(RCFirstActivity.class, "onCreate", "Début de RCFirstActivity");
        // Returns early when CommonsCore.isLaunchedApp reports true; in that case no view is set
        // and no init work begins.
        if(CommonsCore.isLaunchedApp(this)) return;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initView();
        onCreated();
    }

    @Override
    public void pop(PopupView popupView) {
        PopupView.popInPopup(this, popupView);
    }

    protected void initView(){
        setContentView(getContentView());
    }

    protected void onCreated() {
        // Device services start before the permission check, so they run even if permissions are
        // later refused.
        DeviceModel.get().startServices(getApplicationContext());
        if (needDemandePermissions()) {
            launchDemandePermissionActivity();
        } else {
            start();
        }
    }

    protected void launchDemandePermissionActivity(){
        DemandePermissionActivity.open(this);
    }

    /**
     * Chooses permissions by platform level: READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, and the
     * read and write external-storage pair below that. Returns true when
     * AndroidUtils.requestPermissions returns false, which makes onCreated open the permission
     * screen.
     */
    protected boolean needDemandePermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }else{
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return !AndroidUtils.requestPermissions(permissions.toArray(new String[0]), this);
    }

    protected abstract View getContentView();

    /**
     * Common tasks go first so they run before any subclass tasks. The same list is passed to the
     * listener so it can size the progress bar.
     */
    private void executeInitTask() {
        Log_Dev.general.i(getClass(), "executeInitTask", "Exécution des taches d'init");
        List<InitTasksManager.InitTask> initTask = new ArrayList<>();
        initTask.addAll(getCommonApptask(this));
        initTask.addAll(getUniqueAppTasks());
        InitTasksManager.execute(initTask, getTaskListener(initTask));
    }

    protected InitTasksManager.TaskListener getTaskListener(List<InitTasksManager.InitTask> initTask){
        return new InitTasksManager.TaskListener() {
            @Override
            public void setMax(int max) {
                if(progressBar != null) {
                    // Uses the list size instead of the max argument, so the bar counts the tasks
                    // in the list built by executeInitTask.
                    progressBar.setMax(initTask.size());
                }
            }

            @Override
            public void currentTask(String taskLabel) {
                textLoading.setText(taskLabel + "...");
            }

            @Override
            public void notifyProgress() {
                if(progressBar != null) {
                    // Advances one step per notification; with N tasks each reporting once, the
                    // bar ends at N.
                    progressBar.setProgress(progressBar.getProgress() + 1);
                }
            }

            @Override
            public void end() {
                Log_Dev.start.d(RCFirstActivity.class, "executeInitTask.end", "Fin des taches d'initialisations");
                // Once the manager reports the end, startup hands over to LaunchActivity.
                launchActivityDevice();
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When the permission screen returns, permissions are requested again: granting
            // continues startup, and refusing leads to the closing popup. Other request codes do
            // nothing here.
            case DemandePermissionActivity.REQUEST_DEMANDE_PERMISSION:
                AndroidUtils.requestPermissions(this, new ActivityRequestPermissions.OnPermissionsResult() {
                    @Override
                    public void onPermissionsGranted() {
                        start();
                    }

                    @Override
                    public void onPermissionsRefused() {
                        showCloseAppPopup();
                    }
                }, AndroidUtils.getReadAndWritePermissions());
        }
    }

    protected void start(){
        executeInitTask();
    }

    private List<InitTasksManager.InitTask> getCommonApptask(Context context) {
        List<InitTasksManager.InitTask> initTask = new ArrayList<>();
        // Legislation.killInstance runs while the list is being built, before any task executes.
        Legislation.killInstance();

        initTask.add(new InitTasksManager.SystemInit(this));
        initTask.add(new InitTasksManager.VersionInit(context));
        initTask.add(new InitTasksManager.CheckUpdates(context));
        initTask.add(new InitTasksManager.TerminalInit(getApplicationContext()));
        // The profile loader is added only when at least one profile exists.
        if (!RoverCashProfiles.getAllProfiles(false).isEmpty()) {
            initTask.add(new InitTasksManager.ProfileLoader(this));
        }
        // Inline task with an empty label that initialises DocHolder and calls end() itself to
        // mark itself done.
        initTask.add(new InitTasksManager.InitTask(""){
            @Override
            protected void doExecute() {
                DocHolder.getInstance().init();
                end();
            }
        });
        initTask.add(new InitTasksManager.InitTicketModelManagerTask());
        initTask.add(new InitTasksManager.InitLogSenderManagerTask());
        initTask.add(new InitTasksManager.InitNFTask());
        return initTask;
    }

    /**
     * Default hook that returns an empty list; subclasses override it to add their own tasks after
     * the common ones.
     */
    protected ArrayList<InitTasksManager.InitTask> getUniqueAppTasks(){
        return new ArrayList<>(0);
    }

    protected void launchActivityDevice() {
        // Runs on the UI thread whatever thread the end callback came from, because it starts an
        // activity and finishes this one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log_Dev.general.i(RCFirstActivity.this.getClass(), "launchActivityDevice", "On restart l'app à partir de la LaunchActivity");
                // Stores the current time as the last-open date, formatted for requests, before
                // moving on.
                MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.DATE_LAST_OPEN, LMBDateFormatters.getDateTimeFormatterForRequest().format(LocalDateTime.now()));
                // Finishing removes this screen so Back does not return to it.
                LaunchActivity.open(RCFirstActivity.this, false);
                finish();
            }
        });
    }

    private void showCloseAppPopup(){
        MessagePopupNice popup = new MessagePopupNice(getBaseContext().getResources().getString(R.string.message_refus_permission),
                CommonsCore.getResourceString(getBaseContext(), R.string.fermeture_app),
                CommonsCore.getResourceString(getBaseContext(), R.string.compris));

        // Not cancellable, so the only way out is validating, which closes the app.
        popup.setCancellable(false);
        popup.setOnValidateListener(new Runnable() {
            @Override
            public void run() {
                CommonsCore.closeApp(RCFirstActivity.this);
            }
        });
        popup.show(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the startup KPI measurement when this screen is destroyed, normally after finish in
        // launchActivityDevice.
        Log_Kpi.end(Log_Kpi.KpiMetrics.DEMARRAGE_APPLI);
    }
}
