/*
 * Runs the terminal closing sequence as an ordered list of steps, each attempt on its own
 * background thread, reporting back through a StepListener. The constructor fixes the order:
 * connectivity check, NF525 archives when the legislation is active, flushing the outgoing message
 * queue, then, for a full terminal closing only, the closing on the back office. start takes the
 * first step. Each success waits half a second before taking the next, and an empty list ends with
 * onSuccess. A step that fails five times in a row is reported with onStepFailed, and
 * retryCurrentTask can run it again with a fresh budget.
 */
package fr.zalritia.core.process;

import android.app.ActivityManager;
import android.content.Context;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.connecteurs.esb2.push.LMBPushMessagesDaemon;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.terminalCaisse.ClotureTerminal;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.util.ArrayList;
import java.util.List;

public class TerminalClotureProcess {

    private Context context;
    /**
     * Start and each success remove the head, so the list holds only the steps not yet begun.
     */
    private List<ClotureStep> steps;
    private ClotureListener listener;

    /**
     * Step running now, or the one that last exhausted its attempts; retryCurrentTask runs it
     * again.
     */
    private ClotureStep currentStep;
    /**
     * Attempts left for the current step, reset to 5 whenever a step is taken or retried.
     */
    private int maxFails;


    public enum ClotureType{
        clotureTerminal, saveRestauration
    }

    public TerminalClotureProcess(Context context, ClotureType clotureType) {
        this.context = context;

        steps = new ArrayList<>();
        steps.add(new StepCheckConnexion());
        // The archive step is only added when the legislation module is active.
        if (Legislation.isActive()){
            steps.add(new StepGenerateArchive());
        }
        steps.add(new StepSendAllMessages());
        // saveRestauration runs the same steps but stops before the back-office closing.
        if (clotureType == ClotureType.clotureTerminal) {
            steps.add(new SendClotureOnLMB());
        }

    }

    public void start(ClotureListener listener) {
        this.listener = listener;

        // The connectivity step is always in the list, so this removal has a step to take on the
        // first start.
        currentStep = steps.remove(0);
        maxFails = 5;
        executeCurrentStep();
    }

    /**
     * Runs currentStep again with five fresh attempts, leaving the remaining steps untouched.
     */
    public void retryCurrentTask() {
        maxFails = 5;
        executeCurrentStep();
    }

    private void executeCurrentStep() {
        Log_Dev.maintenance.i(TerminalClotureProcess.class, "executeCurrentStep", "Step " + currentStep.libStep);
        listener.displayTask(currentStep.libStep);
        // Each attempt runs on a new thread, so step callbacks and the ClotureListener calls they
        // trigger can arrive off the caller's thread; only the label display above runs on the
        // calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                currentStep.start(context, new StepListener() {
                    @Override
                    public void onSuccess() {
                        Log_Dev.maintenance.i(TerminalClotureProcess.class, "executeCurrentStep", "Succés de la step " + currentStep.libStep);
                        onStepSuccessfull();
                    }

                    @Override
                    public void displayInfo(String message) {
                        listener.displayTask(message);
                    }

                    @Override
                    public void onFailed(String message) {
                        Log_Dev.maintenance.i(TerminalClotureProcess.class, "executeCurrentStep", "Echec de la step " + currentStep.libStep);
                        // With 5 attempts, failures 1 to 4 retry at once on a new thread. The
                        // fifth failure brings maxFails to 0 and reports the step's label, keeping
                        // currentStep for a retry.
                        maxFails--;
                        if (maxFails > 0) {
                            executeCurrentStep();
                        } else {
                            listener.onStepFailed(currentStep.libStep);
                        }
                    }
                });
            }
        }).start();
    }

    private void onStepSuccessfull() {
        try {
            // Pause between steps, taken on the finishing step's thread; an interrupt aborts the
            // whole sequence through onFailed.
            Thread.sleep(500);
            if (steps.size() > 0) {
                currentStep = steps.remove(0);
                maxFails = 5;
                executeCurrentStep();
            } else {
                Log_Dev.maintenance.i(TerminalClotureProcess.class, "onStepSuccessfull", "Cloture: lancement");
                cloture();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            listener.onFailed(e.getMessage());
        }
    }

    /**
     * Final action once every step has succeeded; it only signals the listener.
     */
    private void cloture() {
        listener.onSuccess();
    }

    //<editor-fold desc="TerminalClotureProcess">
    public interface ClotureListener {
        /**
         * Receives each step's label as it starts and the progress text a step sends through
         * displayInfo.
         */
        void displayTask(String task);

        /**
         * Within this class, called only when the pause between steps is interrupted.
         */
        void onFailed(String reason);

        void onStepFailed(String step);

        void onSuccess();
    }

    private interface StepListener {
        void onSuccess();

        void displayInfo(String message);

        void onFailed(String reason);
    }

    /**
     * The sequence advances only when a step calls onSuccess or onFailed; displayInfo changes only
     * the displayed text.
     */
    private static abstract class ClotureStep {
        protected String libStep;

        private ClotureStep(String libStep) {
            this.libStep = libStep;
        }

        abstract void start(Context context, StepListener stepListener);
    }
    //</editor-fold>

    //<editor-fold desc="Steps">
    private static class StepGenerateArchive extends ClotureStep {
        private StepGenerateArchive() {
            super("Génération des archives fiscale NF525");
        }

        @Override
        void start(Context context, StepListener stepListener) {

            // Archives are sent only after the permissions from getReadAndWritePermissions are
            // granted; a refusal counts as one failed attempt and is retried like any other
            // failure.
            AndroidUtils.requestPermissions(context, new ActivityRequestPermissions.OnPermissionsResult() {
                @Override
                public void onPermissionsGranted() {
                    Legislation.SendSavesTask.sendClotureTerminal(context, new Legislation.SendSavesTask.PostArchiveListener() {
                        @Override
                        public void onSuccess() {
                            stepListener.onSuccess();
                        }

                        @Override
                        public void onError(String message) {
                            stepListener.onFailed(message);
                        }
                    });
                }

                @Override
                public void onPermissionsRefused() {

                    stepListener.onFailed("Echec");

                }
            }, AndroidUtils.getReadAndWritePermissions());




        }
    }

    private static class StepSendAllMessages extends ClotureStep {
        private StepSendAllMessages() {
            super("Envoie des derniers messages vers LMB");
        }

        @Override
        void start(Context context, StepListener stepListener) {
            // Polls the count of unsent queue rows once a second, at most 10 times. The verdict
            // uses the last count taken, before the final one-second sleep. With the outer
            // retries, a queue that never empties fails the step after five rounds, about 50
            // seconds in all.
            int nb = 0;
            int cpt = 10;
            while (cpt > 0 && (nb = getNb()) > 0) {
                cpt--;
                stepListener.displayInfo(libStep+" : reste "+nb);
                Log_Dev.maintenance.w(TerminalClotureProcess.class, "StepSendAllMessages#start", "Il reste "+nb+" messages à traiter");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (nb > 0) {
                stepListener.onFailed("Tous les messages n'ont pas pu être envoyés");
            } else {
                stepListener.onSuccess();
            }
        }

        private int getNb() {
            // A row counts as unsent when date_envoi is NULL or an empty string.
            return QueryExecutor.rawSelectInt("SELECT count(*) FROM esb_emission_queue WHERE date_envoi IS NULL OR date_envoi = \"\"");

        }
    }

    private static class StepCheckConnexion extends ClotureStep {
        private StepCheckConnexion() {
            super("Vérification de la connexion internet");
        }

        @Override
        void start(Context context, StepListener stepListener) {
            // A new push daemon is started on every attempt, before the connectivity test and
            // whatever its result.
            new LMBPushMessagesDaemon().start();

            if (CommonsCore.isNetworkAvailable(context)) {
                stepListener.onSuccess();
            } else {
                stepListener.onFailed("Une connexion internet est recquise pour continuer");
            }
        }
    }

    private static class SendClotureOnLMB extends ClotureStep {
        private SendClotureOnLMB() {
            super("Cloture du terminal sur le Back-office");
        }

        @Override
        void start(Context context, StepListener stepListener) {
            Log_Dev.maintenance.i(this.getClass(), "start", "Debut envoie de l'evenet  de cloture");
            ClotureTerminal.sendCloture(new GetResponse<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    Log_Dev.maintenance.i(this.getClass(), "start", "Envoie de l'event de cloture ok : "+response);
                    // Only a true response completes the step; false fails the attempt with the
                    // back-office message.
                    if (response) {
                        stepListener.onSuccess();
                    } else {
                        stepListener.onFailed("Echec de la cloture du terminal sur le Back-office");
                    }
                }
            });
        }
    }
    //</editor-fold>


    public static void clearDatas(Context context) {

            // Clears the application's user data through ActivityManager, then closes the app; it
            // does not depend on the closing steps.
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            actManager.clearApplicationUserData();
            CommonsCore.closeApp(context, true);
    }
}
