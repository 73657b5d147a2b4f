/*
 * Runs checkout for the current document. OnClickEncaisser takes the document from DocHolder and
 * hands it to AsyncClickEncaisser. That class runs blocking checks on a worker thread, then
 * handles the Result on the UI thread. A passing document goes through the till, stock and
 * permission checks. GoToEncaissement then regroups lines, checks the automatic marketing
 * animations and opens the payment activity with REQUEST_ENCAISSEMENT. After validation,
 * onDocValidated prints the ticket, asking a duplicate reason when needed, and then shows the
 * end-of-sale popup; startSoldeProcess turns DocSoldeProcess callbacks into popups and a progress
 * HUD, and PaymentAddedListenerFinal forwards payment events to the main looper.
 */
package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.popup.PopupMaxModelDone;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopupMotifDuplicata;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.DefautPrintProcess;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.process.DocSoldeProcess;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.effetArticle.ArticleEffetProcess_Document;
import fr.zalritia.core.process.retourArticle.CheckLinesAlreadyReturned;
import fr.zalritia.core.process.retourArticle.RetourUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.TouchSoundsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Encaissement {
    /**
     * Request code passed to RCFragmentActivity.startActivityWithFadeOut when GoToEncaissement
     * opens the payment screen, so the calling activity can recognise that screen's result.
     */
    public static final int REQUEST_ENCAISSEMENT = 400;
    public static final int CODE_POPUP_PRINT_RESULT = 401;

    /**
     * Opens the payment screen with no extra options, the same as passing a null Bundle to the
     * two-argument overload.
     */
    public static void goToEncaissement(final Activity activity) {
        goToEncaissement(activity, null);
    }

    public static void goToEncaissement(final Activity activity, Bundle options) {
        // The target class comes from ActivityBridge at call time, so the screen opened is
        // whatever the bridge returns then.
        goToEncaissement(activity, ActivityBridge.getInstance().getEncaissementActivity(), options);
    }

    public static void goToEncaissement(final Activity activity, final Class target, Bundle options) {
        // Constructing GoToEncaissement starts the whole transition at once, because its
        // constructor calls start(); the object need not be kept.
        new GoToEncaissement(activity, target, options);
    }

    /**
     * Prints the validated document, then shows popupDoc. If runAfterImpression is given, doPrint
     * is handed to its printLiasse; otherwise doPrint runs at once. doPrint may ask a duplicate
     * reason before starting the print queue. popupDoc is shown from beforePrint. Its end action
     * flushes the favourite printer, runs the end-of-sale till reset and then the optional onEnd.
     */
    public static void onDocValidated(final RCFragmentActivity activity, final LMDocument document, final PrintBloc runAfterImpression, final PopupDocValidated popupDoc, Runnable onEnd){
        Log_Dev.printers.i(Encaissement.class, "onDocValidated", "Impression du ticket DEBUT");
        // The KPI timer starts here and is ended by onDone, onFailed or noPrinter, not by
        // orderSend.
        final Log_Kpi kpiImpression = new Log_Kpi(Log_Kpi.KpiMetrics.VENTE_VALIDATION_IMPRESSION);
        Runnable doPrint = new Runnable() {
            // Reason chosen in the duplicate popup. It stays null when the popup is not needed,
            // and motifDuplicataGetter reads it lazily, so the print and mail steps see the value
            // set by the popup.
            private LMBTicketMotifDuplicata motifDuplicata;

            @Override
            public void run() {
                // When the counts from DocQueueBuilder and LMBResendMail for this document add up
                // to more than one, the reason popup opens first. Example: one queued print plus
                // one queued mail gives 2 and asks a reason; a single queued print gives 1 and
                // prints at once.
                if(DocQueueBuilder.getInstance().getQteWithPriceFor(document) + LMBResendMail.getQteWithPriceFor(document) > 1) {
                    PopupMotifDuplicata.show(activity, new PopupMotifDuplicata.PopupMotifDuplicataListener() {
                        @Override
                        public void result(LMBTicketMotifDuplicata results) {
                            motifDuplicata = results;
                            startPrint();
                        }

                        // Dismissing the reason popup does nothing, so in that case no print
                        // starts and neither popupDoc nor onEnd runs.
                        @Override
                        public void onDismissed() {

                        }
                    });
                } else {
                    startPrint();
                }
            }

            private void startPrint() {
                // A getter rather than the value, so the print process and the mail queue read
                // motifDuplicata at the moment they need it.
                final TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter = new TicketInfosNF.MotifDuplicataGetter() {
                    @Override
                    public LMBTicketMotifDuplicata get() {
                        return motifDuplicata;
                    }
                };
                DocQueueBuilder.DocQueues.DocQueueListener queueListener = new DocQueueBuilder.DocQueues.DocQueueListener() {
                    @Override
                    public Context getContext() {
                        return activity;
                    }

                    @Override
                    public void beforePrint() {
                        Log_Dev.printers.i(Encaissement.class, "onDocValidated", "Impression du ticket AVANT");
                        TouchSoundsUtils.doSound(activity);
                        // The shared DocHolder is told the document is validated before any popup
                        // appears.
                        DocHolder.getInstance().onDocValidated();
                        // The Message targets a Handler on the main looper and carries the
                        // UPDATE_ARTICLE mask for article refresh.
                        RoverCashMessageService.getInstance().post(Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE));
                        // The customer display gets the end-of-sale message first, then the
                        // default message, in that order.
                        LMBDisplayerManager.getInstance().postEndingVenteMessage(activity.getBaseContext());
                        LMBDisplayerManager.getInstance().postDefaultMessage();
                        // The end action is set before show() so the popup already holds it when
                        // it appears.
                        popupDoc.setOnEnd(new Runnable() {
                            @Override
                            public void run() {
                                Log_Dev.printers.i(Encaissement.class, "onDocValidated", "OnEnd - Popup fin vente");
                                LMBAbstractTicketPrinter printerFavori = LMBPrinterUtils.getFavoriPrinter();
                                // Anything still in the favourite printer's wrapper queue is
                                // printed only when the popup ends; with no favourite printer or
                                // an empty queue this is skipped.
                                if(printerFavori != null && !printerFavori.getManager().getWrapperQueue().isEmpty()){
                                    printerFavori.getManager().print();
                                }
                                // doSomethingEndVente runs before the caller's onEnd, so a shared
                                // till drawer is already cleared when onEnd executes.
                                Encaissement.doSomethingEndVente();
                                if(onEnd != null){
                                    onEnd.run();
                                }
                            }
                        });
                        popupDoc.show();
                    }

                    @Override
                    public void onDone() {
                        Log_Dev.printers.i(Encaissement.class, "onDocValidated", "Impression du ticket FIN > SUCCESS");
                        kpiImpression.end();
                        // Success and no-printer both flush the mail resend queue with the extra
                        // false argument; the failure path uses the overload without it.
                        LMBResendMail.sendQueue(activity, motifDuplicataGetter, false);
                    }

                    @Override
                    public void onFailed() {
                        Log_Dev.printers.i(Encaissement.class, "onDocValidated", "Impression du ticket FIN > ERROR");
                        // A failed print is reported as a HIGH importance info message before the
                        // KPI ends and the mail queue is flushed.
                        RoverCashMessageService.getInstance().postInfo(activity.getString(R.string.echec_impression_ticket), RoverCashMessageService.ImportanceLevel.HIGH);
                        kpiImpression.end();
                        LMBResendMail.sendQueue(activity, motifDuplicataGetter);
                    }

                    @Override
                    public void orderSend() {
                    }

                    @Override
                    public void noPrinter() {
                        Log_Dev.printers.i(Encaissement.class, "onDocValidated", "No Printer");
                        kpiImpression.end();
                        LMBResendMail.sendQueue(activity, motifDuplicataGetter, false);
                    }
                };
                // Printing is handed to DefautPrintProcess.printOnMain, which drives the listener
                // callbacks above and receives the same reason getter.
                DefautPrintProcess.printOnMain(queueListener, motifDuplicataGetter);
            }
        };

        // With a PrintBloc, doPrint is passed to printLiasse, which decides when the ticket print
        // runs; without one the ticket print starts immediately.
        if(runAfterImpression != null){
            runAfterImpression.printLiasse(doPrint);
        }else{
            doPrint.run();
        }
    }

    /**
     * Clears the till drawer only when the terminal till is shared and the PURGE_TC setting equals
     * after_vente; any other combination keeps the drawer.
     */
    private static void doSomethingEndVente(){
        boolean isCaissePartage = TerminalCaisseHolder.getInstance().isCaissePartage();
        if (isCaissePartage && TerminalCaisseHolder.PurgeTC.after_vente.equals(RoverCashVariableInstance.PURGE_TC.get()))
        {
            Log_Dev.caisse.i(Encaissement.class, "doSomethingEndVente", "Reinitialisation du tiroir caisse a la fin de la vente");
            TerminalCaisseHolder.getInstance().setTiroirCaisse(null);
        }
    }

    /**
     * Retourne vrai si une déconnection de l'appli vient d'etre lancée
     * Elle dépend du paramètre de déconnection automatique en fin de vente
     */
    public static boolean checkDeconnectionFinVente(RCFragmentActivity activity){
        // DECONNECT_FIN_VENTE is read on every call, so a configuration change applies from the
        // next end of sale.
        boolean needDeconnect = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DECONNECT_FIN_VENTE);

        Log_Dev.general.i(Encaissement.class, "checkDeconnectionFinVente", "Need disconnection : "+needDeconnect);

        if (needDeconnect) {
            // The disconnection is started before returning true, so a caller that gets true
            // should stop its own end-of-sale work.
            activity.deconnection();
            return true;
        }

        return false;
    }

    /**
     * Runs DocSoldeProcess on document and turns its callbacks into UI. Messages and errors become
     * popups, and waits share a single progress HUD. The end or cancel reaches
     * soldeProcessListener after its refresh(). The success flag given to onEnd is the negation of
     * hasError.
     */
    public static void startSoldeProcess(final Activity activity, final LMDocument document, final DocSoldeProcess.UIDocSoldeProcess soldeProcessListener){
        DocSoldeProcess.start(document, new DocSoldeProcess.IDocSoldeProcess() {
            private LMBSVProgressHUD progress;
            // Set by onError, cleared by a retry, and replaced by the result of
            // onErrorAnswer.cancel() when the user gives up.
            private boolean hasError = false;

            @Override
            public void message(String msg, String title, Runnable onButtonClick) {
                MessagePopupNice messagePopupNice = new MessagePopupNice(title, msg);
                messagePopupNice.setOnValidateListener(onButtonClick);
                // The same runnable serves validate and close, so both ways out of the popup
                // continue the process.
                messagePopupNice.setOnCloseListener(onButtonClick);
                messagePopupNice.show(activity);
            }

            @Override
            public void onError(final String titre, final String message, final String taskName, final IOnErrorArticleEffet onErrorAnswer) {
                // hasError is set and onWait(null) queues the HUD dismissal before the popup
                // runnable is posted, so the HUD is gone when the error popup appears.
                hasError = true;
                onWait(null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log_Dev.vente.i(Encaissement.class, "startSoldeProcess.onError", "Erreur d'encaissement : " + message);
                        // A blank title falls back to the generic error_occur string.
                        String actualTitre = StringUtils.isBlank(titre)?activity.getResources().getString(R.string.error_occur):titre;
                        YesNoPopupNice popupNice = new YesNoPopupNice(message, actualTitre);
                        // With a blank task name there is nothing to retry by button, so only the
                        // continue button remains; otherwise the yes button shows the upper-cased
                        // task name.
                        if(StringUtils.isBlank(taskName)) {
                            popupNice.hideYesButton();
                        } else {
                            popupNice.setYesButtonText(taskName.toUpperCase());
                        }
                        popupNice.setNoButtonText(activity.getResources().getString(R.string.continuer).toUpperCase());
                        popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean isYes) {
                                // The click log carries the title, or the message when the title
                                // is blank.
                                Log_User.logClick(Log_User.Element.ENCAISSEMENT_CLICK_VALIDATE_ERROR_SOLDE, StringUtils.isNotBlank(titre) ? titre : message);
                                if(isYes){
                                    retry();
                                } else {
                                    onWait(null);
                                    // cancel() decides what hasError becomes, so giving up counts
                                    // as success in onEnd when cancel returns false.
                                    hasError = onErrorAnswer.cancel();
                                }
                            }
                        });
                        popupNice.setOnCloseListener(new Runnable() {
                            @Override
                            public void run() {
                                // Closing the popup leads to the same two outcomes as the buttons;
                                // retryOnClose() picks between retrying and cancelling.
                                if(onErrorAnswer.retryOnClose()){
                                    retry();
                                } else {
                                    onWait(null);
                                    hasError = onErrorAnswer.cancel();
                                }
                            }
                        });
                        popupNice.show(activity);
                    }

                    // hasError is cleared before the action runs again, so a retry that ends
                    // without a new error reports success.
                    private void retry() {
                        hasError = false;
                        onErrorAnswer.action();
                    }
                });
            }

            @Override
            public void onEnd() {
                // refresh() comes before onEnd and onCancel so the listener's display is updated
                // before it reacts to the outcome.
                soldeProcessListener.refresh();
                soldeProcessListener.onEnd(!hasError);
            }

            @Override
            public void onCancel() {
                soldeProcessListener.refresh();
                soldeProcessListener.onCancel();
            }

            // A non-null message shows the HUD, creating it once and afterwards only changing its
            // text. Null dismisses it and drops the reference, so the next message builds a new
            // one. progress is only touched inside these UI-thread runnables.
            @Override
            public void onWait(final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(message != null){
                            if(progress == null){
                                progress = new LMBSVProgressHUD(activity, message, true, true).showInView();
                            } else {
                                progress.setMessage(message);
                            }
                        } else {
                            if(progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }
                    }
                });
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        });
    }

    /**
     * Moves to the payment screen. It shows a progress HUD, then on a worker thread regroups the
     * document lines and checks the automatic marketing animations for the encaissement trigger
     * before opening target.
     */
    private static class GoToEncaissement{
        private Activity activity;
        private Bundle options;
        private Class target;
        GoToEncaissement(Activity activity, Class target, Bundle options){
            this.activity = activity;
            this.target = target;
            this.options = options;
            start();
        }
        private void start(){
            // The HUD is shown with the argument 750 and is dismissed on the UI thread from
            // onDone(result), whatever the check returns.
            final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity).showInView(750);
            Utils.ThreadUtils.createAndStart(Encaissement.class, "goToEncaissement", new Runnable() {
                @Override
                public void run() {
                    Log_Dev.general.i(Encaissement.class, "goToEncaissement", "Regroupement des lignes avant l'encaissement en cours");
                    // Lines are regrouped before the animation check, so the check sees the merged
                    // lines.
                    DocHolder.getInstance().regroupLines();
                    // The listener has two onDone methods: onDone(result) is the callback, and the
                    // private no-argument onDone() opens the payment screen.
                    AMApplicationListener amaListener = new AMApplicationListener(7L) {
                        @Override
                        public void onDone(AMApplicationResult result) {
                            Log_Dev.general.i(Encaissement.class, "checkAMs.encaissement", "onDone : " + result);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressHUD.dismiss();
                                }
                            });
                            // When the check leaves popups to show, AMPopupsManager shows them
                            // first and calls onDone() afterwards; otherwise the screen opens
                            // straight away.
                            if(result.somethingToPop) {
                                AMPopupsManager popupsManager = new AMPopupsManager(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDone();
                                    }
                                });
                                popupsManager.start(activity);
                            } else {
                                onDone();
                            }
                        }

                        private void onDone(){
                            Log_Dev.general.i(Encaissement.class, "checkAMs.encaissement", "onDone");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log_Dev.general.i(Encaissement.class, "checkAMs.encaissement", "startActivity Encaissement");
                                    // Started on the UI thread with REQUEST_ENCAISSEMENT; the
                                    // sound plays and the customer display is cleared after the
                                    // start call.
                                    RCFragmentActivity.startActivityWithFadeOut(activity, new Intent(activity, target), options, REQUEST_ENCAISSEMENT);
                                    TouchSoundsUtils.doSound(activity);
                                    LMBDisplayerManager.getInstance().clear();
                                }
                            });
                        }
                    };
                    Log_Dev.general.i(Encaissement.class, "checkAMs.encaissement");
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.encaissement, "AccueilActivity goToEncaissement", amaListener);
                }
            });
        }
    }

    /**
     * Recorded when OnClickEncaisser reaches payment with a result other than SUCCESS.
     */
    public static class OnClickEncaisserException extends Exception 	{
        public OnClickEncaisserException(String message)
        {
            super(message);
        }
    }

    /**
     * Click listener for the checkout button. It takes the current document from DocHolder and
     * checks it through AsyncClickEncaisser. When every check passes, it opens target. An optional
     * ResultListener is told the check result before any popup appears.
     */
    public static class OnClickEncaisser extends PerformedClickListener {
        private Activity activity;
        private Class target;
        /**
         * Optional; when null, nobody is told the Result.
         */
        private ResultListener listener;
        public OnClickEncaisser(Activity activity){
            // Without an explicit target, the payment activity class from ActivityBridge is used.
            this(activity, ActivityBridge.getInstance().getEncaissementActivity());
        }

        public OnClickEncaisser(Activity activity, Class target){
            // PerformedClickListener logs the click under GLOBAL_MENU_CLICK_ENCAISSEMENT.
            super(Log_User.Element.GLOBAL_MENU_CLICK_ENCAISSEMENT);
            this.activity = activity;
            this.target = target;
        }

        public void setResultListener(ResultListener listener){
            this.listener = listener;
        }

        @Override
        public void performClick(View v) {
            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            start(currentDoc);
        }

        /**
         * When target is an RCFragmentActivity subclass, the time from this call to the target's
         * ON_RESUME is measured; any other class only gets a warning and no measure. The checks
         * start in both cases, even for a null document.
         */
        public void start(LMDocument doc){
            if (RCFragmentActivity.class.isAssignableFrom(target)) {
                final Log_Kpi logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.PANIER_VERS_ENCAISSEMENT);
                RCFragmentActivity.EventHolder.reset(target, RCFragmentActivity.EventHolder.Event.ON_RESUME);
                RCFragmentActivity.EventHolder.addEventListener(target, RCFragmentActivity.EventHolder.Event.ON_RESUME, new Runnable() {
                    @Override
                    public void run() {
                        logKpi.end();
                    }
                });
            } else {
                Log_Dev.general.w(Encaissement.class, "onClickEncaisser", "Impossible de mesurer Kpi.Transition.Encaissement car la classe " + target.getSimpleName() + " n'est pas un RCFragmentActivity");
            }
            new AsyncClickEncaisser(target, doc).start();
        }



        /**
         * Checks a document in two stages. start() runs the article effect step. doStart() then
         * runs doInBackground() on a worker thread and onPostExecute() on the UI thread. A passing
         * document goes through continuePayment, the till and stock checks and finally
         * goToNextPage().
         */
        private class AsyncClickEncaisser {
            private LMBSVProgressHUD progress;
            private LMDocument document;
            /**
             * Built from CheckLinesAlreadyReturned in doInBackground and shown by onPostExecute
             * for ARTICLE_ALREADY_RETURNED.
             */
            private String messageRetour;
            /**
             * Same value as the outer target, passed in by OnClickEncaisser.start.
             */
            private Class target;

            private AsyncClickEncaisser(final Class target, final LMDocument doc) {
                this.document = doc;
                this.target = target;
                if(doc == null){
                    Log_Dev.general.i(AsyncClickEncaisser.class, "init", "Le document est null");
                }
            }
            private void start() {
                Log_Dev.general.i(AsyncClickEncaisser.class, "start with document : " + document);
                // A null document stops here; the constructor has already logged it, and the
                // ResultListener receives nothing.
                if (document == null) {
                    return;
                }
                // Only a true response goes on to the checks. False ends the flow silently. A
                // failure shows its message, or the error_appear fallback when that message is
                // blank.
                ArticleEffetProcess_Document.processedForEncaissement(activity, document, new GetResponse<Boolean>() {
                    @Override
                    public void onResponse(Boolean rep) {
                        Log_Dev.general.i(AsyncClickEncaisser.class, "start.ArticleEffetProcessNew", "success : " + rep);
                        if (rep) {
                            doStart();
                        }
                    }
                    @Override
                    public void onFailed(String errorMessage) {
                        MessagePopupNice.show(activity, StringUtils.isBlank(errorMessage) ? activity.getString(R.string.error_appear) : errorMessage, activity.getString(R.string.attention));
                    }
                });
            }

            protected void onPreExecute() {
                Log_Dev.general.i(AsyncClickEncaisser.class, "onPreExecute");
                progress = new LMBSVProgressHUD(activity);
            }


            /**
             * Written by doInBackground on the worker thread and read by onPostExecute on the UI
             * thread for MISSING_PERMISSION.
             */
            private ResultCheckPermissions resultCheckPermissions;

            /**
             * Runs the blocking checks in a fixed order and returns the first failing Result, or
             * SUCCESS. Order: null, licence limit (sales only), empty, zero quantity. Sales then
             * check validation, serial numbers, permissions and already returned lines. Orders
             * only get their permission check.
             */
            protected Object doInBackground() {
                Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground", "document is NULL ? " + (document == null));
                if(document == null){
                    return Result.IS_EMPTY;
                }
                // The licence check comes before the empty check, so a sale blocked by the licence
                // gives NOT_ALLOWED_TO_CREATE even with no lines.
                if(document instanceof LMBVente && !RoverCashLicense.getInstance().userIsAllowedToCreate((LMBVente) document)){
                    return  Result.NOT_ALLOWED_TO_CREATE;
                }
                if (document.isEmpty()) {
                    return Result.IS_EMPTY;
                }
                if (document.hasZeroQuantity()) {
                    return Result.HAVE_ZERO_QUANTITY;
                }
                if(document instanceof LMBVente) {
                    LMBVente vente = (LMBVente) document;
                    if(vente.isValidated()){
                        return Result.VENTE_ALREADY_VALIDATED;
                    }

                    List<LMBDocLineVente> lignes = vente.getContentList();
                    // Any article that appears on a negative-quantity line is exempt from the
                    // serial check on every line of that article.
                    List<Long> checkLines = getIdArticleNotToCheck(vente);

                    // Example: a line of article 12 with quantity -1 puts 12 in checkLines, so
                    // another line of article 12 with quantity 1 is not checked either. A line of
                    // article 13 with inconsistent serials fails only when
                    // FORCE_SERIALS_CONSISTENCY is on or the article requires serials.
                    for (LMBDocLineVente ligne : lignes) {
                        boolean containsArticle = checkLines.contains(ligne.getArticle().getKeyValue());
                        Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground.containsArticle", String.valueOf(containsArticle));
                        if (!containsArticle) {
                            boolean serialConsistency = ligne.checkSerialsConsistency();
                            Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground.checkSerialConsistency", String.valueOf(serialConsistency));
                            if (!serialConsistency) {
                                boolean forceSerialConsistency = RoverCashVariableInstance.FORCE_SERIALS_CONSISTENCY.get();
                                boolean gestionSerialObligatoire = ligne.getArticle().getGestionSNObligatoire();
                                Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground.forceSerialConsistency", String.valueOf(forceSerialConsistency));
                                Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground.gestionSerialObligatoire", String.valueOf(gestionSerialObligatoire));
                                if(forceSerialConsistency || gestionSerialObligatoire) {
                                    Log_Dev.general.i(AsyncClickEncaisser.class, "doInBackground", "Une popup devrait se lancer");
                                    Result result = Result.SERIALS_CONSISTENCY;
                                    // The failing line travels in params so onPostExecute can read
                                    // its article.
                                    result.params = new Object[]{ligne};
                                    return result;
                                }
                            }
                        }
                    }

                    // Permissions are checked against the current vendeur. Any entry in the list
                    // stops the flow as MISSING_PERMISSION before the return check.
                    resultCheckPermissions = checkPermissionsOnEncaisser(vente, VendeurHolder.getCurrentVendeur());
                    if (resultCheckPermissions.getPermissions().size() > 0) {
                        return Result.MISSING_PERMISSION;
                    }

                    // CheckLinesAlreadyReturned runs on this worker thread, and its message is
                    // fetched here so onPostExecute only has to show it.
                    CheckLinesAlreadyReturned returned = CheckLinesAlreadyReturned.start(vente);
                    if (!returned.isSuccess()) {
                        messageRetour = returned.getMessage(activity);
                        return Result.ARTICLE_ALREADY_RETURNED;
                    }

                }

                // Orders skip the sale-only checks and are tested only against amount and refund
                // permissions.
                if(document instanceof LMBCommande) {
                    resultCheckPermissions = checkPermissionsOnEncaisser((LMBCommande) document);
                    if(resultCheckPermissions.getPermissions().size() > 0) {
                        return Result.MISSING_PERMISSION;
                    }
                }

                return Result.SUCCESS;
            }

            /**
             * Dismisses the progress HUD, notifies the ResultListener, then handles the result.
             * Each handled failure shows its popup or toast and returns before payment.
             */
            protected void onPostExecute(Object resultObject) {
                Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute", "result : " + resultObject);
                if (progress != null){
                    progress.dismiss();
                }
                Result result = (Result) resultObject;
                // The listener hears every non-null result, SUCCESS included, before any popup.
                if(listener != null && result != null) {
                    listener.onResult(result);
                }

                if(result == Result.NOT_ALLOWED_TO_CREATE){
                    // A fresh LMBVente is passed to PopupMaxModelDone, not the blocked document.
                    new PopupMaxModelDone(activity, new LMBVente()).show();
                    return;
                }
                if (result == Result.HAVE_ZERO_QUANTITY) {
                    MessagePopupNice.show(activity, activity.getResources().getString(R.string.vente_contain_zero_qte),
                            activity.getString(R.string.warning));
                    return;
                }
                if (result == Result.IS_EMPTY) {
                    // rien a afficher
                    return;
                }
                if (result == Result.VENTE_ALREADY_VALIDATED) {
                    MessagePopupNice.show(activity, "Cette vente a déjà été validée",
                            activity.getResources().getString(R.string.error)	);
                    return;
                }
                if (result == Result.SERIALS_CONSISTENCY) {
                    // The toast is shown only while the activity is alive and params holds an
                    // LMBDocLineVente whose article is not null; every other case is only logged.
                    if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (result.params == null) {
                            Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "Le result.params est null");
                        } else if (result.params.length <= 0) {
                            Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "Le result.params à une longueur de 0");
                        } else if (!(result.params[0] instanceof LMBDocLineVente)) {
                            Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "Le result.params[0] n'est pas un LMBDocLineVente");
                        } else {
                            try {
                                LMBArticle ref = ((LMBDocLineVente) result.params[0]).getArticle();
                                if (ref != null) {
                                    Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "Lancement du toast d'erreur : " + ref.getLibelle());
                                    // The message string depends on ApplicationTemplate.isGL().
                                    Toast.makeText(activity, ApplicationTemplate.isGL() ? R.string.error_no_serial_smartbox : R.string.error_no_serial, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "L'article est null'");
                            } catch (Exception e) {
                                Log_Dev.general.w(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "Exception : " + e.getMessage());
                            }
                        }
                    }else{
                        Log_Dev.general.i(AsyncClickEncaisser.class, "onPostExecute.SERIALS_CONSISTENCY", "L'activity est null'");
                    }
                }
                if(result == Result.ARTICLE_ALREADY_RETURNED) {
                    MessagePopupNice.show(activity, messageRetour,
                            activity.getResources().getString(R.string.warning));
                    return;
                }
                if(result == Result.MISSING_PERMISSION) {
                    // The supervisor popup asks for every missing permission but shows only the
                    // message of the last failing check.
                    openPopupSuperviseur(resultCheckPermissions.getMessage(), resultCheckPermissions.getPermissions());
                    return;
                }
                // A result other than SUCCESS that reaches this point is recorded as an
                // OnClickEncaisserException before continuePayment runs.
                if(result != null && result != Result.SUCCESS) {
                    CrashlyticsUtils.recordException(new Encaissement.OnClickEncaisserException("On devrait pas arriver dans l'encaissement car le result est : " + result));
                }
                continuePayment(document);
            }

            /**
             * @param myDocument
             * A paritir de là, le Doc doit etre valide
             */
            private void continuePayment(final LMDocument myDocument) {
                Log_Dev.general.i(AsyncClickEncaisser.class, "continuePayment");
                // A document without a vendeur gets the current one before the till check.
                myDocument.setCurrentVendeurIfNull();

                payIfPrerequisitesOkay(myDocument);
            }

            /**
             * Requires an open terminal till. A closed till brings a popup offering to open it;
             * that popup's listener does not call back into this flow, so the click must be
             * repeated. An empty document stops silently. A document that does not accept payments
             * skips the stock control and goes straight to the payment screen.
             */
            private void payIfPrerequisitesOkay(final LMDocument myDocument) {
                Log_Dev.general.i(AsyncClickEncaisser.class, "payIfPrerequisitesOkay");
                boolean caisseOuverte = TerminalCaisseHolder.getInstance().isTerminalOpen();

                if (!caisseOuverte) {
                    Log_Dev.general.i(AsyncClickEncaisser.class, "payIfPrerequisitesOkay", "caisse closed");
                    YesNoPopupNice synchroPopup = new YesNoPopupNice(activity.getResources().getString(R.string.caisse_not_opened),
                            activity.getResources().getString(R.string.warning));
                    synchroPopup.setYesButtonText(activity.getResources().getString(R.string.caisse_to_open));
                    synchroPopup.setNoButtonText(activity.getResources().getString(R.string.back));
                    synchroPopup.setOnValidateListener(isYes -> {
                        if (isYes) {
                            Caisse.open(activity);
                        }
                    });
                    synchroPopup.show(activity);
                    return;
                }
                // La caisse est maintenant ouverte
                if (!myDocument.isEmpty()) {
                    if (myDocument.acceptPayments()) {
                        managementControlStock(myDocument);
                    } else {
                        goToNextPage();
                    }
                } else {
                    Log_Dev.general.i(AsyncClickEncaisser.class, "payIfPrerequisitesOkay", "document is empty");
                }
            }

            /**
             * Orders always go on. A sale goes on when it is in stock or the current vendeur may
             * force a sale without stock; otherwise the out-of-stock permission is asked.
             */
            private void managementControlStock(LMDocument doc){
                Log_Dev.general.i(AsyncClickEncaisser.class, "managementControlStock");
                if(doc instanceof LMBCommande){
                    goToNextPage();
                }else if (doc instanceof LMBVente) {
                    LMBVente vente = (LMBVente) doc;
                    if (!vente.isOutOfStock() || VendeurHolder.getInstance().getCurrent().canForceVenteWhenNoStock()) {
                        goToNextPage();
                    } else {
                        alertUserForOutOfStock(vente);
                    }
                } else if (VendeurHolder.getInstance().getCurrent().canForceVenteWhenNoStock()) {
                    goToNextPage();
                } else {
                    alertUserForOutOfStock((LMBVente) doc);
                }
            }

            private void goToNextPage(){
                Log_Dev.general.i(AsyncClickEncaisser.class, "goToNextPage");
                Encaissement.goToEncaissement(activity, target, null);
            }



            /**
             * Joins the out-of-stock line labels into a readable list and asks for
             * perm_nostock_forcer_vente with it; only an accepted request opens the payment
             * screen.
             */
            private void alertUserForOutOfStock(LMBVente vente) {
                Log_Dev.general.i(AsyncClickEncaisser.class, "alertUserForOutOfStock");

                List<LMBDocLineStandard> linesOos = vente.getLinesOutOfStock();
                StringBuilder builder = new StringBuilder();
                int size = linesOos.size();
                // Example with labels A, B and C: i=0 appends A, i=1 appends ", B", and i=2, the
                // last, appends " and C" using the localised and string, giving "A, B and C". Two
                // labels give "A and B", and one gives just "A".
                for (int i = 0; i < linesOos.size(); i++) {
                    if(i == 0) {
                        builder.append(linesOos.get(i).getLibelle());
                    } else if(i == size - 1) {
                        builder.append(" ").append(activity.getResources().getString(R.string.and)).append(" ").append(linesOos.get(i).getLibelle());
                    } else {
                        builder.append(", ").append(linesOos.get(i).getLibelle());
                    }
                }

                // The plural form follows the number of out-of-stock lines, and the joined labels
                // fill the message.
                String message = activity.getResources().getQuantityString(R.plurals.articles_are_out_of_stock, linesOos.size(), builder.toString());
                PermissionsManager.getInstance().askVendeurPermissions(activity, new ArrayList<>(Arrays.asList(LMBPermission.Permission.perm_nostock_forcer_vente.get())), message, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean isDone, LMBVendeur vendeur) {
                        if (isDone) {
                            goToNextPage();
                        }
                    }
                });

            }

            /**
             * Returns the article keys of lines whose quantity, read as an int, is below zero; a
             * key may appear more than once.
             */
            private List<Long> getIdArticleNotToCheck(LMBVente vente) {
                List<Long> checkLines = new ArrayList<>();
                for (LMBDocLineVente ligne : vente.getContentList()) {
                    if (GetterUtil.getInt(ligne.getQuantity()) < 0) {
                        checkLines.add(ligne.getArticle().getKeyValue());
                    }
                }
                return checkLines;
            }

            /**
             * Asks a supervisor for the listed permissions. On acceptance, the sale is checked
             * again on a worker thread against the approving vendeur. Payment continues only if
             * that second check leaves nothing missing.
             */
            private void openPopupSuperviseur(String message, List<LMBPermission> listPerm) {
                PermissionsManager.getInstance().askVendeurPermissions(activity, listPerm, message, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean isDone, final LMBVendeur vendeur) {
                        if (isDone) {
                            Utils.ThreadUtils.createAndStart(Encaissement.class, "openPopupSuperviseur.accepted", new Runnable() {
                                @Override
                                public void run() {
                                    // Orders are not checked again: they get an empty result, so
                                    // an accepted supervisor lets them through.
                                    final ResultCheckPermissions result = document instanceof LMBVente ? checkPermissionsOnEncaisser((LMBVente) document, vendeur) : new ResultCheckPermissions();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progress != null) {
                                                progress.dismiss();
                                            }
                                        }
                                    });

                                    // An empty list means the approving vendeur holds every needed
                                    // permission, so continuePayment restarts from the till check
                                    // on the UI thread.
                                    if (result.getPermissions().size() == 0) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                continuePayment(document);
                                            }
                                        });
                                    } else {
                                        MessagePopupNice.show(activity, result.message, "", activity.getResources().getString(R.string.fermer));
                                    }
                                }
                            });
                        }
                    }
                });
            }

            /**
             * Shows the HUD on the UI thread, creating it when absent. It is dismissed in
             * onPostExecute or after a supervisor answer.
             */
            private void showProgress() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress == null) {
                            progress = new LMBSVProgressHUD(activity);
                        }
                        progress.showTest(activity, false);
                    }
                });
            }

            /**
             * Outcome of a permission check; an empty permissions list means nothing is missing,
             * and message holds one text, set by whichever failing check ran last.
             */
            public class ResultCheckPermissions{

                /**
                 * Stays empty until a check fails.
                 */
                private String message = "";

                public String getMessage() {
                    return message;
                }

                public List<LMBPermission> getPermissions() {
                    return permissions;
                }

                private List<LMBPermission> permissions = new ArrayList<>();
            }


            /**
             * Checks a sale against the limits of vendeur. When vendeur is null or supervisor
             * intervention is off, the result is empty and the sale passes. Each failing check
             * adds its permission, so several may be asked at once, and each one overwrites
             * message.
             */
            public ResultCheckPermissions checkPermissionsOnEncaisser(LMBVente doc, LMBVendeur vendeur) {
                ResultCheckPermissions resultCheckPermissions = new ResultCheckPermissions();

                if (vendeur != null && ActionAccess.getInstance().interventionSuperviseur()) {
                    if (!vendeur.checkMontantVenteMax(doc)) {
                        resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_vente_montant, LMBPriceDisplay.getDisplayablePrice(vendeur.getMontantVenteMax(), true));
                        resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_vente_montant_max.get());
                    }

                    // Return tickets and free returns are exclusive branches: a sale for which
                    // isRetour() is true never reaches the containsRetourLibre check.
                    if (doc.isRetour()) {
                        if (!vendeur.canAdminEnregistrerRetourTicket()) {
                            resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_retour);
                            resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_enregistrer_retour.get());
                        }

                        if (doc.hasDocLineRetourModeDegrade()) {
                            if (!vendeur.canAdminEnregistrerRetourDegrade()) {
                                String montantRetourMax = LMBPriceDisplay.getDisplayablePrice(vendeur.getMontantRetourMax(), true);
                                resultCheckPermissions.message = CommonsCore.getResourceString(activity, R.string.superviseur_autoriser_retour_degrade, montantRetourMax);
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_enregistrer_retour_degrade.get());
                            }
                        }

                        // The HUD is shown before the delay check, which runs on the calling
                        // worker thread.
                        showProgress();
                        // first tells whether the return is outside the allowed delay; second is
                        // the date put in the message, or an empty string when null.
                        Pair<Boolean, Date> validRetour = RetourUtils.isVenteRetourHorsDelai(doc);
                        if (validRetour.first) {
                            if (!vendeur.canAdminEnregistrerRetourHorsDelai()) {
                                // The allowed number of days comes from the value key of the
                                // VENTE_RETOUR_DELAI_MAX JSON setting and is used only in the
                                // message.
                                int nbDays = GetterUtil.getInt(GetterUtil.getJson(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.VENTE_RETOUR_DELAI_MAX)), "value");
                                resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_retour_delai,
                                        validRetour.second != null ? LMBDateDisplay.getDateAsStr(validRetour.second) : "",
                                        String.valueOf(nbDays));
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_enregistrer_retour_hors_delai.get());
                            }
                        }

                        if (!vendeur.checkMontantRetourMax(doc)) {
                            resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_retour_montant, LMBPriceDisplay.getDisplayablePrice(vendeur.getMontantRetourMax(), true));
                            resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_retour_montant_max.get());
                        }
                    } else if (doc.containsRetourLibre()) {
                        if (!vendeur.canAdminEnregistrerRetourLibre()) {
                            resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_retour);
                            resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_enregistrer_retour_libre.get());
                        }
                    }

                    // A refund needs perm_remboursement_reglement only when its total including
                    // tax is below zero. The maximum refund check applies whenever
                    // limiterMontantMaxRemboursement is on.
                    if (doc.isRefund()) {
                        if (doc.getMontantTTC().compareTo(BigDecimal.ZERO) < 0) {
                            if (!vendeur.canAdminDoRefund()) {
                                resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_remboursement_montant, LMBPriceDisplay.getDisplayablePrice(document.getMontantTTC(), true));
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_remboursement_reglement.get());
                            }
                        }

                        if (ActionAccess.getInstance().limiterMontantMaxRemboursement()) {
                            if (!vendeur.checkMontantRembourserMax(doc)) {
                                resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_remboursement_montant, LMBPriceDisplay.getDisplayablePrice(vendeur.getMontantRemboursementMax(), true));
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_depasser_montant_max_remboursement.get());
                            }
                        }
                    }
                }
                return resultCheckPermissions;
            }

            /**
             * Order version: uses the current vendeur and, unlike the sale version, does not
             * depend on supervisor intervention being enabled; a null vendeur gives an empty
             * result.
             */
            public ResultCheckPermissions checkPermissionsOnEncaisser(LMBCommande doc) {
                ResultCheckPermissions resultCheckPermissions = new ResultCheckPermissions();
                LMBVendeur currentVendeur = VendeurHolder.getCurrentVendeur();

                if (currentVendeur != null) {
                    if (!currentVendeur.checkMontantVenteMax(doc)) {
                        resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_vente_montant, LMBPriceDisplay.getDisplayablePrice(currentVendeur.getMontantVenteMax(), true));
                        resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_vente_montant_max.get());
                    }

                    if (doc.isRefund()) {
                        if (doc.getMontantTTC().compareTo(BigDecimal.ZERO) < 0) {
                            if (!currentVendeur.canAdminDoRefund()) {
                                resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_remboursement_montant, LMBPriceDisplay.getDisplayablePrice(document.getMontantTTC(), true));
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_remboursement_reglement.get());
                            }
                        }

                        if (ActionAccess.getInstance().limiterMontantMaxRemboursement()) {
                            if (!currentVendeur.checkMontantRembourserMax(doc)) {
                                resultCheckPermissions.message = activity.getResources().getString(R.string.superviseur_autoriser_remboursement_montant, LMBPriceDisplay.getDisplayablePrice(currentVendeur.getMontantRemboursementMax(), true));
                                resultCheckPermissions.permissions.add(LMBPermission.Permission.perm_depasser_montant_max_remboursement.get());
                            }
                        }
                    }
                }
                return resultCheckPermissions;
            }

            /**
             * Async work done by hand: doInBackground runs on a new worker thread, and its result
             * goes to onPostExecute on the UI thread.
             */
            private void doStart() {
                Utils.ThreadUtils.createAndStart(Encaissement.class, "doStart", new Runnable() {
                    @Override
                    public void run() {

                        final Object result = doInBackground();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result);
                            }
                        });
                    }
                });

            }


        }
        /**
         * Told of each non-null check result before the matching popup or toast.
         */
        public interface ResultListener{
            public void onResult(Result result);
        }
        /**
         * Outcomes of doInBackground. SERIALS_CONSISTENCY carries the failing line in params; the
         * other results are returned without setting it.
         */
        public enum Result{
            NOT_ALLOWED_TO_CREATE, SERIALS_CONSISTENCY, HAVE_ZERO_QUANTITY, IS_EMPTY, MISSING_PERMISSION, ARTICLE_ALREADY_RETURNED, VENTE_ALREADY_VALIDATED, SUCCESS;
            public Object[] params;
        }
    }

    /**
     * Payment listener that forwards refund and refresh events to an OnDataRefresh on the main
     * looper and shows payment errors as popups.
     */
    public static class PaymentAddedListenerFinal extends PaymentAddedListener {
        private OnDataRefresh onDataRefresh;

        public PaymentAddedListenerFinal(OnDataRefresh onDataRefresh) {
            this.onDataRefresh = onDataRefresh;
        }

        @Override
        protected void actRefund(final Reglement reglement){
            // Posted to the main looper so onDataRefresh runs on the UI thread with the refund
            // code and the Reglement.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(CODE_REFUND, reglement));
                }
            });
        }

        @Override
        public void onRefreshDatas() {
            // Does nothing without an OnDataRefresh; otherwise posts a refresh with code -1 to the
            // main looper.
            if(onDataRefresh != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onDataRefresh.onDataRefresh(new LMBRefreshData(-1));
                    }
                });
            }
        }

        /**
         * Final, so subclasses keep this error display. Blank details fall back to the generic
         * error string, and the button is tinted red_grey. The popup is shown only while the
         * activity is neither finishing nor destroyed; otherwise the error is only logged.
         */
        @Override
        public final void onError(Activity activity, String errorMessage, String errorDetails) {
            MessagePopupNice messagePopupNice = new MessagePopupNice(errorMessage, StringUtils.defaultIfBlank(errorDetails, activity.getResources().getString(R.string.error)),
                    CommonsCore.getResourceString(activity, R.string.ok));
            messagePopupNice.setButonColor(R.color.red_grey);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                messagePopupNice.show(activity);
            } else {
                Log_Dev.general.w(Encaissement.class, "PaymentAddedListenerFinal.onError", "L'erreur ne peut pas être affiché, l'activité est détruite : " + errorMessage);
            }
        }
    }

    /**
     * What onDocValidated needs from the end-of-sale popup: from beforePrint it sets the end
     * action first, then calls show().
     */
    public interface PopupDocValidated {
        void setOnEnd(Runnable runnable);
        void show();
    }
}
