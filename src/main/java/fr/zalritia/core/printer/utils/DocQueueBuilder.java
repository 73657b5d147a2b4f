/*
 * Gathers documents to print, each with per-model copy counts, in a list held by a shared
 * instance. build detaches that list and hands it to a background task on the printer pool. The
 * task turns entries that have copies into document wrappers in a master queue, and entries with
 * no copies into an NF queue. When the task ends it passes both queues to DocQueues.start. That
 * method sends the master queue to the single-printer manager on a new thread, reports progress to
 * a listener, and on failure or with no printer runs NF tracing over the wrappers. The expected
 * order of calls is queue, then build.
 */
package fr.zalritia.core.printer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocQueueBuilder {

    private static DocQueueBuilder INSTANCE;

    /**
     * Created on first use. LaunchPrintOrder can set it back to null after a run, so a later call
     * may return a new builder with an empty list.
     */
    public static DocQueueBuilder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DocQueueBuilder();
        }

        return INSTANCE;
    }

    private List<DocToPrint> docList;

    private DocQueueBuilder() {
        docList = new ArrayList<>();
    }

    /**
     * startIndex becomes the index of the first copy. Later copies count up from it.
     */
    public void queue(LMDocument doc, int qty, int startIndex) {
        queue(doc, qty, false, null, startIndex);
    }

    public void queue(LMDocument doc, int qty) {
        queue(doc, qty, false);
    }

    /**
     * Stores the given list itself, so addToPrint later changes the caller's first DocModeleQty.
     * The entry is never marked as waiting and starts at index 0.
     */
    public void queue(LMDocument doc, List<DocModeleQty> docModeleQtyToPrint) {
        docList.add(new DocToPrint(doc, docModeleQtyToPrint, false));
    }

    public void queue(LMDocument doc, int qty, LMBImpressionTicketModele modele) {
        queue(doc, qty, false, modele);
    }

    public void queue(LMDocument doc, int qty, boolean isDocMode) {
        queue(doc, qty, isDocMode, null);
    }

    public void queue(LMDocument doc, int qty, boolean isDocMode, LMBImpressionTicketModele modele) {
        queue(doc, qty, isDocMode, modele, 0);
    }

    /**
     * Wraps a single model, which may be null, with its quantity. Each call adds a separate entry,
     * so queueing the same document twice keeps both entries and prints both.
     */
    public void queue(LMDocument doc, int qty, boolean isDocMode, LMBImpressionTicketModele modele, int startIndex) {
        List<DocModeleQty> docModeleQtyToPrints = new ArrayList<>();
        docModeleQtyToPrints.add(new DocModeleQty(modele, qty));
        docList.add(new DocToPrint(doc, docModeleQtyToPrints, isDocMode, startIndex));
    }

    /**
     * Entries flagged isDocEnAttente are skipped, and matching uses class plus key value. For
     * example, entries of 2 and 1 copies for the same sale give 3.
     */
    public int getQteWithPriceFor(LMDocument doc) {
        int qtyEnc = 0;

        for (DocToPrint docToPrint : docList) {
            if (!docToPrint.isDocEnAttente && docToPrint.document.getClass() == doc.getClass() && docToPrint.document.getKeyValue() == doc.getKeyValue()) {
                qtyEnc += docToPrint.getTotalQte();
            }
        }

        return qtyEnc;
    }

    /**
     * Matches even when the entry has zero copies. containsToPrint below also requires a positive
     * total.
     */
    public boolean contains(LMDocument doc) {
        for (DocToPrint docToPrint : docList) {
            LMDocument docQueue = docToPrint.document;
            if (docQueue.getClass() == doc.getClass() && docQueue.getKeyValue() == doc.getKeyValue()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsToPrint(LMDocument doc) {
        for (DocToPrint docToPrint : docList) {
            LMDocument docQueue = docToPrint.document;
            if (docQueue.getClass() == doc.getClass() && docQueue.getKeyValue() == doc.getKeyValue() && docToPrint.getTotalQte() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first matching entry is changed, and within it only its first model. With no match
     * the call does nothing.
     */
    public void addToPrint(LMDocument doc, int amount) {
        for (DocToPrint docToPrint : docList) {
            LMDocument docQueue = docToPrint.document;
            if (docQueue.getClass() == doc.getClass() && docQueue.getKeyValue() == doc.getKeyValue()) {
                docToPrint.addQteToPrint(amount);
                break;
            }
        }
    }

    public boolean isEmpty() {
        return docList.isEmpty();
    }

    public void clear() {
        if (docList != null) {
            docList.clear();
        }
    }

    /**
     * Goes backwards so that removing an item does not shift the indexes still to be visited.
     * Matching relies on isSameAs rather than the class and key comparison used above.
     */
    public void clear(LMDocument doc) {
        if (docList == null) return;
        for (int i = docList.size() - 1; i >= 0; i--) {
            DocToPrint docToPrint = docList.get(i);
            if (docToPrint.document.isSameAs(doc)) {
                docList.remove(i);
            }
        }
    }

    public void build(DocQueues docQueues, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        // The task receives the collected list and removes entries from it as it goes; documents
        // queued afterwards go into a fresh list.
        List<DocToPrint> toLaunch = docList;
        docList = new ArrayList<>();
        // The detached list is processed on the printer pool, and docQueues gets the built queues
        // when the task completes.
        new LaunchPrintOrder(toLaunch, docQueues, motifDuplicataGetter).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL, new Void[0]);
    }

    /**
     * One queued document with its per-model copy counts. startIndex seeds the copy index. A
     * non-null reglement stops copies from being generated for the entry.
     */
    class DocToPrint {
        LMDocument document;
        List<DocModeleQty> lstDocModeleQties;
        boolean isDocEnAttente;
        Reglement reglement;
        int startIndex;

        DocToPrint(LMDocument document, List<DocModeleQty> docModeleQtyToPrint, boolean isDocEnAttente) {
            this(document, docModeleQtyToPrint, isDocEnAttente, 0);
        }

        DocToPrint(LMDocument document, List<DocModeleQty> docModeleQtyToPrint, boolean isDocEnAttente, int startIndex) {
            this.document = document;
            this.lstDocModeleQties = docModeleQtyToPrint;
            this.isDocEnAttente = isDocEnAttente;
            this.startIndex = startIndex;
        }

        /**
         * Sums across all models, so an empty model list gives 0.
         */
        int getTotalQte() {
            int qty = 0;
            for (DocModeleQty ticketModeleQty : lstDocModeleQties) {
                qty += ticketModeleQty.getQuantite();
            }
            return qty;
        }

        /**
         * Only the first model gets the added copies. An empty model list is ignored.
         */
        void addQteToPrint(int toAdd) {
            if (this.lstDocModeleQties.size() > 0) {
                this.lstDocModeleQties.get(0).addQuantite(toAdd);
            }
        }
    }

    public static interface QueueBuilderListener {
        void onMasterQueue(LMBWrapperQueue master);

        /**
         * While legislation is active, each document wrapper whose sale is not yet traced and has
         * no impression entry triggers an IMPRIMANTE_INDISPO trace and a re-initialisation of its
         * JSON. Non-document wrappers leave doc null, so the instanceof check skips them.
         */
        default void onNoPrintNF(LMBWrapperQueue wrappers) {
            for (LMBWrapper w : wrappers.getQueue()) {
                LMDocument doc = null;
                if (w instanceof DocumentWrapper) {
                    doc = ((DocumentWrapper) w).getDoc();
                }
                if (Legislation.isActive() && doc instanceof LMBVente && !((LMBVente) doc).isTraced()) {
                    if (!LMBImpression.hasEntry(doc)) {
                        Context ctx = CommonsCore.getContext();
                        JetNF.tracer(NFEvenement.IMPRIMANTE_INDISPO);
                        w.initJsonWrapper(ctx);
                    }
                }
            }
        }
    }

    /**
     * Drains the detached list in queue order. Copies are collected into queueMaster, and
     * zero-copy documents go into queueNF.
     */
    private static class LaunchPrintOrder extends RCAsyncTask<Void, Void, Void> {

        private List<DocToPrint> docList;
        private LMBWrapperQueue queueMaster = new LMBWrapperQueue();
        private LMBWrapperQueue queueNF = new LMBWrapperQueue();
        private DocQueues docQueues;
        private TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter;

        LaunchPrintOrder(List<DocToPrint> docList, DocQueues docQueues, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
            super("Lanch order print");
            this.docList = docList;
            this.docQueues = docQueues;
            this.motifDuplicataGetter = motifDuplicataGetter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!this.docList.isEmpty()) {
                LMBWrapperQueue queueOrder = new LMBWrapperQueue();

                // Removing from the front means each entry is handled exactly once, in the order
                // it was queued.
                DocToPrint toPrint = this.docList.remove(0);
                // Wrappers are built for the document returned by getFinalDocumentToPrint, not for
                // the queued one.
                LMDocument docToPrint = toPrint.document.getFinalDocumentToPrint();
                if (toPrint.getTotalQte() > 0) {
                    // The index keeps counting across models. For example, startIndex 0 with model
                    // A at 2 copies and model B at 1 gives indexes 0, 1 and 2.
                    int i = toPrint.startIndex;
                    for (DocModeleQty ticketModeleQty : toPrint.lstDocModeleQties) {
                        // An entry with a positive total but a non-null reglement produces no
                        // wrapper in either queue.
                        if (toPrint.reglement == null) {
                           for (int qtes = 0; qtes < ticketModeleQty.getQuantite(); qtes++) {
                                queueOrder.queueWrapper(DocumentWrapper.createDocumentWrapper(docToPrint, LMBImpression.TypeImpressions.impression, toPrint.isDocEnAttente, true, i++, ticketModeleQty.getModele(), this.motifDuplicataGetter));
                                // Drops any NF wrapper added earlier for the same document
                                // instance, so a document printed on paper is not also handled as
                                // unprinted. Zero-copy entries processed later can still add one.
                                removeInQueueNF(docToPrint);
                            }
                        }
                    }
                } else {
                    // An entry with zero copies gets one wrapper from the three-argument factory,
                    // in the NF queue only.
                    queueNF.queueWrapper(DocumentWrapper.createDocumentWrapper(docToPrint, LMBImpression.TypeImpressions.impression, this.motifDuplicataGetter));
                }
                // Each entry's copies are appended as one block, so the master queue keeps the
                // order in which entries were queued.
                queueMaster.queueWrappers(queueOrder);
            }
            return null;
        }

        private void removeInQueueNF(LMDocument doc) {
            Iterator<LMBWrapper> iterator = queueNF.getQueue().iterator();
            while (iterator.hasNext()) {
                LMBWrapper w = iterator.next();
                if (w instanceof DocumentWrapper && ((DocumentWrapper) w).getDoc() == doc) {
                    iterator.remove();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            docQueues.start(queueMaster, queueNF);
            // Reset after start so the next getInstance begins with a fresh, empty list, unless
            // documents were queued since build.
            if (DocQueueBuilder.INSTANCE != null && DocQueueBuilder.INSTANCE.docList.isEmpty()) {
                DocQueueBuilder.INSTANCE = null;
            }
        }

    }

    /**
     * Runs a print job for a master queue and an NF queue, and reports each stage to a
     * DocQueueListener.
     */
    public static class DocQueues {
        private DocQueueListener listener;

        public DocQueues(DocQueueListener listener) {
            this.listener = listener;
        }

        public final void start(final LMBWrapperQueue queueMaster, final LMBWrapperQueue queueNF) {
            System.err.println("DocQueue :: start > " + queueMaster.size() + " - " + queueNF.size());
            // beforePrint is always the first callback. With an empty master queue, NF handling
            // and onDone run synchronously on the calling thread.
            listener.beforePrint();
            if (queueMaster.isEmpty()) {
                onNoPrintNF(queueNF);
                listener.onDone();
            } else {

                Utils.ThreadUtils.createAndStart(DocQueueBuilder.class, "onMasterQueue", new Runnable() {
                    @Override
                    public void run() {
                        // With no favourite printer, the listener gets noPrinter but not onDone,
                        // and both queues go through NF handling.
                        if (LMBPrinterUtils.getFavoriPrinter() == null) {
                            Log_Dev.printers.i(DocQueueBuilder.class, "onMasterQueue", "Demande d'impression sans imprimante connecté");
                            listener.noPrinter();
                            onNoPrintNF(queueMaster);
                            onNoPrintNF(queueNF);
                        } else {
                            RCSinglePrinterManager.Queue(queueMaster);

                            RCSinglePrinterManager.Print(new LMBPrintingCallback() {
                                @Override
                                public void onFailed(String message) {
                                    System.err.println("DocQueue :: onFailed > " + message);
                                    // Posts a PRINTER message carrying the failed master queue,
                                    // with -1 for both int arguments and a Handler on the main
                                    // looper as its target.
                                    Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.PRINTER, -1, -1, queueMaster);
                                    RoverCashMessageService.getInstance().post(msg);
                                    listener.onFailed();
                                    onNoPrintNF(queueMaster);
                                    onNoPrintNF(queueNF);
                                }

                                @Override
                                public void onDone() {
                                    System.err.println("DocQueue :: onDone");
                                    // Only the NF queue needs tracing here, because the master
                                    // queue was printed.
                                    listener.onDone();
                                    onNoPrintNF(queueNF);
                                }
                            });

                            // orderSend is reached only in the branch where a printer exists,
                            // right after Print is requested.
                            listener.orderSend();
                        }
                    }
                });
            }
        }

        /**
         * While legislation is active, each sale wrapper whose sale is already traced but has no
         * impression entry triggers an IMPRIMANTE_INDISPO trace and a re-initialisation of its
         * JSON. This condition is the reverse of the tracing test in QueueBuilderListener's
         * default.
         */
        protected final void onNoPrintNF(LMBWrapperQueue wrappers) {
            if (Legislation.isActive()) {
                System.err.println("DocQueue :: onNoPrintNF > " + wrappers.size());
                for (LMBWrapper w : wrappers.getQueue()) {
                    LMDocument doc = null;
                    if (w instanceof DocumentWrapper) {
                        doc = ((DocumentWrapper) w).getDoc();
                    }
                    if (doc instanceof LMBVente && ((LMBVente) doc).isTraced() && !LMBImpression.hasEntry(doc)) {
                        Context ctx = CommonsCore.getContext();
                        JetNF.tracer(NFEvenement.IMPRIMANTE_INDISPO);
                        w.initJsonWrapper(ctx);
                    }
                }
            }
        }

        /**
         * Every callback except getContext has an empty default, so implementers override only the
         * stages they need.
         */
        public interface DocQueueListener {
            default void beforePrint() {

            }

            Context getContext();

            default void orderSend() {
            }

            default void onFailed() {}

            default void onDone() {

            }

            default void noPrinter() {

            }
        }
    }
}
