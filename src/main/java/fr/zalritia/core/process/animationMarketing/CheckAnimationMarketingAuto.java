/*
 * Runs automatic marketing-animation checks for the current document one request at a time, and
 * queues triggers that arrive while a run is in progress. A run counts active animations, saves
 * and fetches the current document, then runs CheckActiveAMProcess on AM_EXECUTOR. Its result goes
 * to checkBeforeApply, which finds condition groups that need customer agreement and asks the
 * registered IAskAccords; ApplyAMProcess then applies the remaining animations. Each path finishes
 * in end(), which either clears isRunning or takes the next queued request and calls execute
 * again. Agreement answers are kept in conditionsAccepted and conditionsRefused across runs until
 * the utility cache reports a change.
 */
package fr.zalritia.core.process.animationMarketing;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class CheckAnimationMarketingAuto {

    public void unlock() {
        AM_EXECUTOR.shutdownNow();
        AM_EXECUTOR.prestartAllCoreThreads();
    }

    /**
     * Shared pool on which both the check process and the apply process of each run are executed.
     */
    public static final ThreadPoolExecutor AM_EXECUTOR = new ThreadPoolsManager.RCThreadPoolExecutor("AM_EXECUTOR", 5, 20, 1);

    private LMDocument document;
    private Log_Kpi.KpiForAm logKpi;
    private AMApplicationResume activesAmdAndCondition;

    private AMUtilityCache amCache;

    /**
     * Requests received while a run is active, served in order by end(); declencheurInExecution
     * holds the request being processed and is set to null by end.
     */
    private List<DeclencheurAndListener> declencheurWaiting = new ArrayList<>();
    private DeclencheurAndListener declencheurInExecution;

    /**
     * Condition group ids the customer refused or accepted. They persist across runs so the same
     * agreement is not asked twice, and are reset only when execute builds a new AMUtilityCache.
     */
    public List<Long> conditionsRefused = new ArrayList<>();
    public List<Long> conditionsAccepted = new ArrayList<>();

    /**
     * Set true by execute once at least one active animation exists, and set false only by end
     * when the queue is empty; checkAMs uses it to choose between running now and queuing.
     */
    public boolean isRunning = false;

    private RunningAmListener runningAmListener;

    private IAskAccords askAccordListener;

    private Runnable timerCallback = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    /**
     * Pairs the triggers of one request with the listener that receives its result; the listener
     * may be null, in which case the result is posted as a message instead.
     */
    private static class DeclencheurAndListener {
        List<AnimationMarketing.Declencheur> declencheurs;
        AMApplicationListener amApplicationListener;

        DeclencheurAndListener(List<AnimationMarketing.Declencheur> declencheurs, AMApplicationListener amApplicationListener){
            this.declencheurs = declencheurs;
            this.amApplicationListener = amApplicationListener;
        }

        /**
         * Merges triggers, skipping any already present according to equals, so the held list must
         * be mutable.
         */
        void addAll(List<AnimationMarketing.Declencheur> declencheurs){
            for(AnimationMarketing.Declencheur declencheur : declencheurs){
                if(!this.declencheurs.contains(declencheur)){
                    this.declencheurs.add(declencheur);
                }
            }
        }
    }

    private static CheckAnimationMarketingAuto INSTANCE = null;
    private CheckAnimationMarketingAuto() { }

    public static CheckAnimationMarketingAuto getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new CheckAnimationMarketingAuto();
        }
        return INSTANCE;
    }

    public interface RunningAmListener{
        void isRunning(boolean isRun);
    }

    /**
     * The new listener is called at once with the current state, so it must not be null.
     */
    public void setRunningAmListener(RunningAmListener runningAmListener){
        this.runningAmListener = runningAmListener;
        runningAmListener.isRunning(isRunning);
    }

    /**
     * The origin text is only written to the log; with no listener the result is posted as a
     * message.
     */
    public synchronized void checkAMs(AnimationMarketing.Declencheur declencheur, String origine){
        checkAMs(declencheur, origine, null);
    }

    public synchronized void checkAMs(AnimationMarketing.Declencheur declencheur, String origine, AMApplicationListener runningListener){
        // Wraps the single trigger in a growable ArrayList because queued trigger lists may later
        // receive merged triggers, which the fixed-size Arrays.asList result would reject.
        checkAMs(new ArrayList<>(Arrays.asList(declencheur)), origine, runningListener);
    }

    /**
     * When idle, the request runs at once. Otherwise it is queued, but a request whose listener id
     * equals that of the first waiting entry has its triggers merged into that entry.
     */
    public synchronized void checkAMs(List<AnimationMarketing.Declencheur> declencheurs, String origine, AMApplicationListener runningListener){
        Log_Dev.am.i(CheckAnimationMarketingAuto.class, "checkAMs", "Le check des animations marketing a été lancé depuis : " + origine);
        if(!isRunning){
            // When idle, the caller's list is used directly and the run starts on the calling
            // thread.
            declencheurInExecution = new DeclencheurAndListener(declencheurs, runningListener);

            execute();
        }else{
            if(declencheurWaiting.isEmpty()){
                // A copy is queued because this entry may later be extended by merging.
                declencheurWaiting.add(new DeclencheurAndListener(new ArrayList<>(declencheurs), runningListener));
            }else{
                // Only the first waiting entry is compared. With waiting [id 5], a request with id
                // 5 merges into it and one with id 7 is appended; a second id 7 request is again
                // compared with id 5 and appended as a separate entry.
                if(listenerDifferentOrigine(runningListener, declencheurWaiting.get(0))) {
                    declencheurWaiting.add(new DeclencheurAndListener(declencheurs, runningListener));
                }else{
                    declencheurWaiting.get(0).addAll(declencheurs);
                }
            }
        }
    }

    private boolean listenerDifferentOrigine(AMApplicationListener listener, DeclencheurAndListener declencheurAndlistener){
        // A missing listener counts as id -1, so two requests without a listener are treated as
        // the same origin and merged.
        long id_listenerDeclencheur = declencheurAndlistener.amApplicationListener == null ? -1 : declencheurAndlistener.amApplicationListener.id;
        long id_listener = listener == null ? -1 : listener.id;

        return id_listener != id_listenerDeclencheur;
    }

    private synchronized void execute(){
        // The start time only tags log lines and is carried through the callbacks to end.
        long applyID = System.currentTimeMillis();

        long count = QueryExecutor.getCountOf("animations_marketing", "actif = 1");
        // With no active animation the request finishes immediately, before isRunning is set;
        // onDone still calls end, which starts any queued request.
        if(count == 0){
            Log_Dev.am.i(CheckAnimationMarketingAuto.class, "execute", "Pas d'AM active en bdd");
            onDone(applyID);
            return;
        }

        // The current document is saved before it is read, so the checks see its latest state.
        DocHolder.getInstance().doSaveOrUpdate();
        this.document = DocHolder.getInstance().getCurrentDoc();

        if (Log_Dev.am.i()) {
            Log_Dev.am.i(CheckAnimationMarketingAuto.class, "execute", "Demarrage du process des AMs [" + applyID + "]");
        }
        isRunning = true;
        if(runningAmListener != null){
            runningAmListener.isRunning(true);
        }
        // A fresh cache also discards the stored agreement answers, so customers are asked again
        // after a change.
        if(amCache == null || amCache.somethingChanged()){
            amCache = new AMUtilityCache();
            conditionsRefused = new ArrayList<>();
            conditionsAccepted = new ArrayList<>();
        }

        // Documents that do not manage animations, or that are cancelled, cancelling or validated,
        // finish without checking, and the request listener still receives an empty result.
        if(document == null
                || !document.manageAM()
                || document.isCancelled()
                || document.isCancelling()
                || document.isValidated()) {
            onDone(applyID);
            return;
        }

        Log_Dev.am.d(CheckAnimationMarketingAuto.class, "execute", "Check des AMs pour le document : " + document.getKeyValue() + " [" + applyID + "]");
        logKpi = new Log_Kpi.KpiForAm(Log_Kpi.KpiMetrics.PROCESS_AM);
        // The check runs asynchronously: execute returns here while isRunning stays true, and the
        // run continues in checkBeforeApply once the active animations are delivered.
        new CheckActiveAMProcess(document, AnimationMarketing.ActivationMode.auto, declencheurInExecution.declencheurs, new CheckActiveAMProcess.GetAnimationsListener() {
            @Override
            public void activeAnimations(AMApplicationResume resume) {
                checkBeforeApply(resume, applyID);
            }
        }).executeOnExecutor(AM_EXECUTOR);
    }

    /**
     * Reports an empty result to the request's listener, if any, then releases the run or advances
     * the queue.
     */
    private void onDone(long applyID){
        if(declencheurInExecution != null && declencheurInExecution.amApplicationListener != null){
            declencheurInExecution.amApplicationListener.onDone(new AMApplicationResult());
        }
        end(applyID);
    }

    private void checkBeforeApply(AMApplicationResume resume, long applyID){
        this.activesAmdAndCondition = resume;
        String query = "SELECT amcg.id_am_condition_groupe, amcg.id_am " +
                "FROM am_conditions_groupes amcg " +
                "JOIN am_conditions amc ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe " +
                "JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type " +
                "WHERE amct.ref_am_condition_type = "+ DatabaseUtils.sqlEscapeString(AMConditionsEnum.ACCORD_CLIENT.toString());

        // The group list's bracketed text is turned into an SQL list, so groups [4, 9] give IN (4,
        // 9).
        String finalquery = query + " AND amcg.id_am_condition_groupe IN " + resume.getAllGroupes().toString().replace("[", "(").replace("]",")");

        List<HashMap<String, Object>> amcg = QueryExecutor.rawSelect(finalquery);
        List<AccordsToAsk> accordsToAsk = new ArrayList<>();

        // The joins yield one row per matching agreement condition, so a group holding several
        // such conditions can put its animation into accordsToAsk more than once.
        for(HashMap<String, Object> row : amcg){
            Long idAm = GetterUtil.getLong(row.get("id_am"));
            Long idConditionGroup = GetterUtil.getLong(row.get("id_am_condition_groupe"));

            Log_Dev.am.d(CheckAnimationMarketingAuto.class, "checkBeforeApply", "AM avec nécéssitant un accord : idAM " + idAm + " et idGroupe " + idConditionGroup);
            // A group already refused drops its animation without asking again; an accepted group
            // is neither asked about nor removed.
            if(conditionsRefused.contains(idConditionGroup)){
                activesAmdAndCondition.removeAm(idAm);
                continue;
            }

            if(!conditionsAccepted.contains(idConditionGroup)){
                accordsToAsk.add(new AccordsToAsk(idAm, idConditionGroup));
            }
        }

        askAccordsClients(accordsToAsk, applyID);
    }

    public void setOnAccordToAskListener( IAskAccords askAccordListener){
        this.askAccordListener = askAccordListener;
    }

    /**
     * When agreements are pending, an IAskAccords must have been registered and must call the
     * answer callback. Apply, and so end, run only from that callback; without it isRunning stays
     * true and queued requests never start.
     */
    private void askAccordsClients(List<AccordsToAsk> toAsks, long applyID){
        if(toAsks.isEmpty()){
            apply(applyID);
        }else {
            askAccordListener.ask(toAsks, (answeredAccords)->{
                // Answers are stored per condition group, and each refusal also removes its
                // animation from the resume before it is applied.
                for(AccordsToAsk accordsToAsk : answeredAccords){
                    if(!accordsToAsk.isOk()){
                        conditionsRefused.add(accordsToAsk.idConditionGroupe);
                        activesAmdAndCondition.removeAm(accordsToAsk.idAm);
                    }else{
                        conditionsAccepted.add(accordsToAsk.idConditionGroupe);
                    }
                }
                apply(applyID);
            });
        }
    }

    private void apply(long applyID){
        // Internal listener with id 3 that receives the apply result. It routes the result to the
        // request's own listener, or posts it as an AM message on a main-looper Handler when the
        // request had none.
        AMApplicationListener checkMainThread = new AMApplicationListener(3L){
            @Override
            public void onDone(AMApplicationResult result) {
                if(logKpi != null) {
                    logKpi.end();
                }

                // Read before end is called, because end clears declencheurInExecution.
                AMApplicationListener amApplicationListener = declencheurInExecution.amApplicationListener;
                if(amApplicationListener == null){
                    Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.AM, result);
                    RoverCashMessageService.getInstance().post(message);
                }else{
                    Log_Dev.am.d(CheckAnimationMarketingAuto.class, "apply", "Un listener a été trouvé");
                    amApplicationListener.onDone(result);
                }
                end(applyID);
            }
        };

        new ApplyAMProcess(document, AnimationMarketing.ActivationMode.auto, declencheurInExecution.declencheurs, activesAmdAndCondition, checkMainThread).executeOnExecutor(AM_EXECUTOR);
    }

    /**
     * Clears the finished request, then either marks the class idle and notifies
     * runningAmListener, or dequeues the oldest waiting request and runs it directly without
     * resetting isRunning.
     */
    private synchronized void end(long applyID){
        if (Log_Dev.am.i()) {
            Log_Dev.am.i(CheckAnimationMarketingAuto.class, "end", "Fin du process des AMs ["+applyID+"]");
        }
        declencheurInExecution = null;
        if(declencheurWaiting.isEmpty()) {
            isRunning = false;
            if (runningAmListener != null) {
                runningAmListener.isRunning(false);
            }
        }else {
            declencheurInExecution = declencheurWaiting.remove(0);
            execute();
        }
    }

    /**
     * Implementations present the agreement requests and must reply through the given
     * IAccordAnswer, marking each entry as ok or not.
     */
    public interface IAskAccords{
        public void ask(List<AccordsToAsk> toAsks, IAccordAnswer iAnswer);
    }

    public interface IAccordAnswer{
        public void answer(List<AccordsToAsk> answeredAccords);
    }
}
