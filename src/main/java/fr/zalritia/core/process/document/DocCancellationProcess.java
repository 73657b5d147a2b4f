/*
 * Abandons a sale document. start picks a cancellation reason, asking the listener when several
 * are active, unless the document already holds payments. The cancellation first deletes the
 * document's marketing animations through DeleteAMProcess, then cancelDoc runs in an AsyncTask to
 * zero the amounts, strip loyalty payments and discounts, mark the document cancelled, save it and
 * send it. Follow-up work (clearing animation tables, legislation traces, connector queueing) runs
 * on a separate thread. When the document turns out to hold payments, it is put back in progress
 * instead and the listener's onEnd is not called.
 */
package fr.zalritia.core.process.document;

import android.content.Context;
import android.os.AsyncTask;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsAbandon;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.animationMarketing.DeleteAMProcess;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DocCancellationProcess {
    public static final String IS_FROM_ABANDON = "is_from_abandon_process";

    /**
     * SCO templates use the reasons referenced by SCO; other templates use every active abandon
     * reason id from the database.
     */
    public static List<String> getMotifs() {
        if (ApplicationTemplate.isSCO()) {
            return LMBVentesMotifsAbandon.getByRef("SCO");
        } else {
            return QueryExecutor.rawSelectValues("SELECT id_vente_motif_abandon FROM ventes_motifs_abandon WHERE actif = 1");
        }
    }

    public interface ResultMotifAbandon{
        void result(LMBVentesMotifsAbandon motif);
    }

    public interface CancellationListener{
        void onDocHasReglements();
        void onEnd(long idMotif);
        /**
         * The default does nothing, so when several reasons exist, a listener that does not
         * override it never reaches the cancellation.
         */
        default void askMotifAbandon(ResultMotifAbandon resultMotifAbandon){}
        default void askRemboursement(){}
    }

    private LMDocument doc;
    private CancellationListener listener;
    private List<String> idMotifs;

    public DocCancellationProcess(LMDocument doc, CancellationListener listener) {
       this(doc, getMotifs(), listener);
    }

    public DocCancellationProcess(LMDocument doc, List<String> idMotifs, CancellationListener listener) {
        this.doc = doc;
        this.listener = listener;
        this.idMotifs = idMotifs;
    }

    public void start(Context context){
        // A document with payments is never cancelled here; only onDocHasReglements is called.
        if(!doc.getReglements().isEmpty()){
            //On a deja reçu un reglement
            listener.onDocHasReglements();
        }else if(idMotifs.size() > 1 ){
            // Orders skip the reason prompt and are cancelled with id -1.
            if(!doc.isCommande()) {
                listener.askMotifAbandon((abandon)-> {
                    cancel(context, abandon.getKeyValue());
                });
            }else{
                cancel(context, -1L);
            }
        }else{
            // A single reason is used without asking; with no reason the id is -1.
            cancel(context, !idMotifs.isEmpty() ? GetterUtil.getLong(idMotifs.get(0)) : -1);
        }
    }
    /**
     * cancel means the document was abandoned; current means it held payments and was kept in
     * progress.
     */
    public enum CancelResult{
        cancel,
        current
    }

    private void cancel(Context context, Long idMotif) {
        Log_Kpi logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.VENTE_ABANDON);

        Log_Dev.vente.i(getClass(), "cancel", "Annulation: idMotif = " + idMotif + "\n" + Utils.getLogStack());
        // Animations are removed first; the cancellation task starts only from DeleteAMProcess's
        // completion callback.
        DeleteAMProcess deleteAMProcess = new DeleteAMProcess(doc, new Runnable() {
            @Override
            public void run() {
                Log_Dev.vente.i(getClass(), "cancel", "Fin du process de delete des AMs");
                new DocCancellationTask(context, doc, idMotif) {
                    @Override
                    protected void act(CancelResult cancelResult) {
                        Log_Dev.vente.i(getClass(), "cancel", "Fin du process Soometing : " + cancelResult.name());

                        // The active payment device operation is stopped for both results, but the
                        // KPI end and onEnd follow only an actual cancellation.
                        RCPaymentDevice.Utils.stopOperationOnActivePaymentDevice();
                        if (cancelResult == CancelResult.cancel) {
                            logKpi.end();
                            listener.onEnd(idMotif);
                        }

                    }
                }.execute();
            }
        });
        deleteAMProcess.execute();
    }

    public static CancelResult cancelDoc(Context context, LMDocument doc, Long idMotif){
        // Lines are loaded when the content list is empty, with client loading skipped, so the
        // checks and line updates below work on the full document.
        if(doc.getContentList().isEmpty()) {
            doc.setData("skip_load_client", true);
            doc.selectContentLines();
        }
        CancelResult res = CancelResult.cancel;
        // The payment check is repeated here because cancelDoc is public and can be called without
        // going through start.
        if(!doc.getReglements().isEmpty()){
            res = CancelResult.current;
        }

        if(res == CancelResult.cancel) {
            doc.setData("id_vente_motif_abandon", idMotif);
            // Both totals are set to zero, and the chosen reason is kept in the document data.
            doc.setMontantTTC(BigDecimal.ZERO);
            doc.setMontantHT(BigDecimal.ZERO);
            if(doc instanceof LMBVente) {
                ((LMBVente) doc).removeDocLineOrigineDetailsQte();
            }
            // Loyalty payments and the loyalty discount are removed before the document is marked
            // cancelled and stamped with the current time as its validation date.
            removeReglementsAbandon(doc);
            doc.removeRemise(Remise.Origine.REMISE_FIDELITE);
            doc.setCancelled();
            doc.setData("date_validation",
                    LMBDateFormatters.getFormatterForRequest().format(new Date()));
            doc.updateCodeBarre();
            doc.removeRelatedEffetArticle();
            // The document is saved before being sent with a CREATE event, and end starts the
            // follow-up thread without waiting for it.
            doc.save();
            doc.send(LMBEvent.Type.CREATE);
            end(context, doc);
        }else{
            Log_Dev.vente.i(DocCancellationProcess.class, "cancelDoc", "Suite process abandon de vente : vente contient des règlements");
            doc.setEnCours();
            doc.save();
        }

        return res;
    }

    /**
     * Runs on its own thread. It empties the animation content and header tables, records the NF
     * validation and abandon trace when legislation applies, and queues a print-type document
     * wrapper to the connectors for LMB profiles.
     */
    private static void end(Context context, LMDocument doc){
        fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(DocCancellationProcess.class, "cancelDoc", new Runnable() {
            @Override
            public void run() {
                Log_Dev.vente.i(DocCancellationProcess.class, "cancelDoc", "Suite process abandon de vente");

                AMDocContenu.cleanTable();
                AMVenteEntete.cleanTable();
                if (Legislation.isActive()) {
                    if (doc instanceof NormeNFBehavior) {
                        Legislation.getInstance().validateNFDatas((NormeNFBehavior) doc);
                        ((NormeNFBehavior) doc).tracerJetAbandon();
                    }
                }
                if (ProfileHolder.isActiveProfileLMB()) {
                    DocumentWrapper dw = DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.impression, false, null);
                    dw.initJsonWrapper(context);
                    ConnecteurManager.queueIn(dw, LMBEvent.Type.CREATE);
                }
            }
        });
    }

    private static void removeReglementsAbandon(LMDocument lmDocument) {
        // Payment classes to strip on abandon; the list holds only loyalty payments.
        List<Class> reglementsToRemove = new ArrayList<>(Arrays.asList(
                ReglementFidelite.class
        ));

        for(Class r : reglementsToRemove){
            Iterator<Reglement> reglementIterator = lmDocument.getReglementList().iterator();
            // Removal goes through the iterator so the payment list can be changed while it is
            // being walked.
            while(reglementIterator.hasNext()){
                Reglement reglement = reglementIterator.next();
                if(r.isInstance(reglement)){
                    reglementIterator.remove();
                }
            }
        }
    }

    /**
     * Runs cancelDoc off the main thread and hands the result to act through onPostExecute on the
     * main thread.
     */
    private static abstract class DocCancellationTask extends AsyncTask<Void, Void, CancelResult>{
        private LMDocument doc;
        private Long idMotif;
        /**
         * Held weakly so the task does not keep the context alive; get can return null if the
         * context was collected, and that value is passed on to cancelDoc.
         */
        private WeakReference<Context> context;

        DocCancellationTask(Context context, LMDocument doc, Long idMotif){
            this.context = new WeakReference<>(context);
            this.doc = doc;
            this.idMotif =idMotif;
        }

        @Override
        protected CancelResult doInBackground(Void... voids) {
            Log_Dev.vente.i(getClass(), "doInBackground", "Debut du process d'abandon");
            return cancelDoc(context.get(), doc, idMotif);
        }

        @Override
        protected void onPostExecute(CancelResult cancelResult) {
            Log_Dev.vente.i(getClass(), "onPostExecute", "Fin du process d'abandon");
            act(cancelResult);
        }

        protected abstract void act(CancelResult cancelResult);
    }
}
