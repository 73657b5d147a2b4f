/*
 * Drives the customer-facing line display: each post method wraps content (a document, article,
 * payment, text or default greeting) in a DisplayAction and hands it to showMessage, which appends
 * it to a static FIFO queue and calls launchDisplayer. launchDisplayer shows one action at a time,
 * and the displayer's callback calls nextMessage, which clears currentAction and pulls the next
 * entry, so the queue drains as each display reports back. The queue, current action and displayer
 * are static and guarded by the class lock, so whichever instance is the current singleton works
 * on the same state. If the favourite printer has no displayer, the instance is inactive and every
 * post is dropped.
 */
package fr.zalritia.core.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBDisplayerManager {

    /**
     * Shared by every instance; set only by the constructor taking a displayer and cleared by
     * restart.
     */
    private static LMBDisplayer currentDisplayer;

    /**
     * Pending actions in arrival order, index 0 being the next one shown; null after restart until
     * showMessage recreates it.
     */
    private static List<DisplayAction> messages;
    /**
     * Action handed to the displayer whose callback has not come back yet; while it is non-null
     * launchDisplayer starts nothing new.
     */
    private static DisplayAction currentAction;

    /**
     * Pause in ms carried over from the previous action's getDelay(), applied once after the next
     * action is sent and then reset to 0.
     */
    private int currentDelay = 0;

    private static LMBDisplayerManager DISPLAYER = null;

    /**
     * Inactive manager: leaves the static displayer and queue untouched and makes showMessage
     * discard everything.
     */
    private LMBDisplayerManager(){
        this.displayerIsActivated = false;
    }

    /**
     * Resets the shared queue and current action under the class lock, so anything still pending
     * for an earlier displayer is dropped.
     */
    private LMBDisplayerManager(LMBDisplayer displayer){
        synchronized (LMBDisplayerManager.class) {
            currentDisplayer = displayer;
            messages = new ArrayList<>();
            currentAction = null;
        }
        this.displayerIsActivated = true;
    }

    /**
     * Built lazily from the favourite printer on the first call, or after forceReload or restart
     * nulls it; the choice between active and inactive is kept until then.
     */
    public static LMBDisplayerManager getInstance(){
        if(DISPLAYER == null) {
            LMBAbstractTicketPrinter favPrinter = LMBPrinterUtils.getFavoriPrinter();
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "createInstance", "" + favPrinter);
            if (favPrinter instanceof WithDisplayer && ((WithDisplayer) favPrinter).haveDisplayer()) {
                WithDisplayer wd = ((WithDisplayer) favPrinter);
                DISPLAYER = new LMBDisplayerManager(wd.getDisplayer());
            } else {
                DISPLAYER = new LMBDisplayerManager();
            }
        }
        return DISPLAYER;
    }

    /**
     * Replaces the singleton with an active manager on the given displayer, which also empties the
     * queue through the constructor.
     */
    public static void setDisplayer(LMBDisplayer displayer){
        if(Log_Dev.afficheur.i()) {
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "setDisplayer", displayer +"\n"+ Utils.getLogStack());
        }
        DISPLAYER = new LMBDisplayerManager(displayer);
    }

    /**
     * Only drops the singleton reference: the next getInstance rebuilds it from the current
     * favourite printer, while the displayer connection and queue stay as they are unless a
     * displayer-backed instance resets them.
     */
    public void forceReload(){
        if(Log_Dev.afficheur.i()) {
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "forceReload", Utils.getLogStack());
        }
        DISPLAYER = null;
    }

    /**
     * Discards pending actions without touching currentAction, so an action already on the display
     * still completes and its callback finds an empty queue.
     */
    public void clear() {
        messages = new ArrayList<>();
    }

    public synchronized void post(LMDocument doc){
        // Empty documents are skipped, so the display keeps its previous content.
        if(!doc.isEmpty()) {
            showMessage(new DisplayAction.DisplayActionDocument(doc));
        }
    }

    public synchronized void postPaymentAdded(Reglement reglement) {
        showMessage(new DisplayAction.DisplayActionReglementAdded(reglement));
    }

    public synchronized void postPaymentShow(ReglementMode reglement) {
        showMessage(new DisplayAction.DisplayActionReglementShow(reglement));
    }

    /**
     * Shows the article with the quantity of its sale line in the given document, or 1 when no
     * line matches; intValue truncates, so a line quantity of 2.5 is shown as 2.
     */
    public synchronized void generatePostConsideringCart(LMBArticle article, LMDocument document) {
        LMBDocLineStandard docLine = DocumentUtils.getDocLineVenteWithNumLine(document, article);
        int qte = 1;
        if(docLine != null)
            qte = docLine.getQuantity().intValue();

        this.post(article, qte);
    }

    public synchronized void post(LMBArticle article){
        showMessage(new DisplayAction.DisplayActionArticle(article));
    }

    public synchronized void post(LMBDocLineStandard docLine){
        showMessage(new DisplayAction.DisplayActionDocLine(docLine));
    }

    public synchronized void post(LMBArticle article, float quantity){
        showMessage(new DisplayAction.DisplayActionArticleAndQte(article, quantity));
    }

    public synchronized void post(String text){
        showMessage(new DisplayAction.DisplayActionText(text));
    }

    public synchronized void postEndingVenteMessage(Context context){
        showMessage(new DisplayAction.DisplayActionEndingMessage(context));
    }

    public synchronized void postDefaultMessage(){
        try {
            // The configured greeting is a JSON object; a missing text_line_1 or text_line_2 key
            // throws JSONException, which is logged below and nothing is posted.
            JSONObject text = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AFFICHEUR_CLIENT);
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "postDefaultMessage", text.toString());
            String firstLine = text.getString("text_line_1");
            String secondLine = text.getString("text_line_2");

            StringBuilder builder = new StringBuilder();
            // Padding each line to the display width makes the second line begin on the display's
            // second row; without a displayer the two lines are simply joined.
            if(currentDisplayer != null) {
                builder.append(displayOneLineEndingWithSpaces(firstLine, currentDisplayer.getLineLenght()));
                builder.append(displayOneLineEndingWithSpaces(secondLine, currentDisplayer.getLineLenght()));
            }else{
                builder.append(firstLine);
                builder.append(secondLine);
            }

            showMessage(new DisplayAction.DisplayActionDefaultMessage(builder.toString()));

        } catch (JSONException e) {
            Log_Dev.afficheur.e(LMBDisplayerManager.class, "postDefaultMessage", e.getMessage(), e);
        }
    }

    /**
     * Truncates or right-pads text to exactly lineLength characters: with width 20, "Bonjour" (7
     * chars) gets 13 spaces and a 25-character text keeps its first 20.
     */
    private String displayOneLineEndingWithSpaces(String text, int lineLength){
        StringBuilder builder = new StringBuilder();

        if(text.length() > lineLength){
            builder.append(text.substring(0,lineLength));
        }else if (text.length() < lineLength){
            builder.append(text);
            builder.append(DisplayUtils.addSpaces(lineLength - text.length()));
        }else{
            builder.append(text);
        }

        return builder.toString();
    }

    /**
     * Fixed at construction: true only when built with a displayer.
     */
    private boolean displayerIsActivated;

    private synchronized void showMessage(DisplayAction action) {
        if(!displayerIsActivated){
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "showMessage", "Displayer not activated");
            return;
        }

        Log_Dev.afficheur.i(LMBDisplayerManager.class, "showMessage", action.getClass().getSimpleName());

        // The class lock is needed because the queue is static and nextMessage also reaches it
        // from the displayer callback.
        synchronized (LMBDisplayerManager.class) {
            if (messages == null){
                messages = new ArrayList<>();
            }

            messages.add(action);
            launchDisplayer();
        }
    }

    private void launchDisplayer() {
        Log_Dev.afficheur.i(LMBDisplayerManager.class, "launchDisplayer", "Affichage d'un message sur l'afficheur client - DEBUT");
        // While the main printer has pending work it is resumed and display waits; the new action
        // stays in messages until launchDisplayer or resumeDisplay runs again.
        if(RCSinglePrinterManager.mainPrinterHasToResume()){
            RCSinglePrinterManager.mainPrinterResume();
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "launchDisplayer", "Une impression est en cours, on attend");
            return;
        }

        // Starts an action only when none is awaiting its callback; otherwise the new entry waits
        // until nextMessage runs.
        if (currentAction == null && messages != null && !messages.isEmpty()) {
            currentAction = messages.remove(0);

            // With a delay left by the previous action, the new action is sent first and the
            // calling thread then sleeps that many ms, which is logged as an error when it is the
            // main thread.
            if (currentDelay > 0) {
                try {
                    currentDisplayer.display(callback, currentAction);
                    Log_Dev.afficheur.d(LMBDisplayerManager.class, "launchDisplayer", "Message affiché, sleep de " + currentDelay +"ms en cours");

                    if(Utils.isMainThread()){
                        Log_Dev.afficheur.e(LMBDisplayerManager.class, "launchDisplayer", "Sleep sur le main "+currentDelay +"ms");
                    }

                    Thread.sleep(currentDelay);
                    currentDelay=0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                currentDisplayer.display(callback, currentAction);
                Log_Dev.afficheur.d(LMBDisplayerManager.class, "launchDisplayer", "Message affiché");
            }

            // currentAction may already be null here if the displayer called back synchronously
            // and nextMessage ran; the delay is stored for whichever action is sent next.
            if(currentAction != null && currentAction.getDelay() > 0){
                currentDelay = currentAction.getDelay();
            }

        } else {
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "launchDisplayer", "Pas de message a afficher");
            return;
        }
        Log_Dev.afficheur.i(LMBDisplayerManager.class, "launchDisplayer", "Affichage d'un message sur l'afficheur client - FIN");
    }

    /**
     * Marks the current action finished and starts the next queued one.
     */
    private synchronized void nextMessage(){
        synchronized (LMBDisplayerManager.class) {
            currentAction = null;
            launchDisplayer();
        }
    }

    /**
     * Failure and success are handled alike, so a failed action is not retried and does not stall
     * the queue.
     */
    private LineDisplayerCallback callback = new LineDisplayerCallback() {
        @Override
        public void onFailed() {
            nextMessage();
        }

        @Override
        public void onSuccess() {
            nextMessage();
        }
    };

    /**
     * Closes the displayer connection but keeps the singleton, the queue and currentAction.
     */
    public void disconnect(){
        if(Log_Dev.afficheur.i()) {
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "disconnect", Utils.getLogStack());
        }
        if(currentDisplayer != null) {
            currentDisplayer.disconnect();
        }
    }

    /**
     * Indique si une action est en cours d'affichage.
     */
    public boolean isDisplaying(){
        return currentAction != null;
    }

    /**
     * True while actions are queued, for instance after launchDisplayer backed off for the
     * printer.
     */
    public boolean hasToResumeDisplay(){
        return messages != null && !messages.isEmpty();
    }

    /**
     * Clears currentAction before relaunching, so an action still awaiting its callback is no
     * longer waited for.
     */
    public void resumeDisplay(){
        nextMessage();
    }

    /**
     * Full reset: drops the singleton, empties and nulls the queue, and disconnects and forgets
     * the displayer; the next getInstance starts again from the favourite printer.
     */
    public static void restart(){
        if(Log_Dev.afficheur.i()){
            Log_Dev.afficheur.i(LMBDisplayerManager.class, "restart", Utils.getLogStack());
        }

        DISPLAYER = null;
        currentAction = null;
        if(messages != null) {
            messages.clear();
            messages = null;
        }
        if(currentDisplayer != null) {
            currentDisplayer.disconnect();
            currentDisplayer = null;
        }
    }

    /**
     * Posts a STATE_CAISSE message with a main-looper handler to the message service, then posts
     * the default greeting through the singleton, creating it if needed.
     */
    public static void refreshStateCaisse(){
        RoverCashMessageService.getInstance().post(Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.STATE_CAISSE));
        LMBDisplayerManager.getInstance().postDefaultMessage();
    }
}
