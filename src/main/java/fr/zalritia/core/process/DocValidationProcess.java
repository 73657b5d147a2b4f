/*
 * Runs the validation, closing or cancellation of a sales document as a chain of asynchronous
 * steps, where each step starts the next one from its callback. The constructor checks the payment
 * balance and the signature, and reports anything blocking through the OnDocValidation listener.
 * Otherwise the gift-box article effect runs, then FinalizeDocAsync validates or cancels the
 * document and returns a FinalizeDocResult that is kept in a field. Validation and closing then
 * update loyalty points through a branch chosen by client type; each branch hands over to the
 * coupon manager, whose completion calls saveAndPrint, while cancellation goes straight to
 * saveAndPrint. saveAndPrint persists or sends according to the stored result, queues prints and
 * extra effects, and ends by notifying the listener.
 */
package fr.zalritia.core.process;

import android.app.Activity;
import android.os.AsyncTask;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.OctoHttpRequest;
import fr.zalritia.core.internet.httpRequest.RetourWebServiceExterneProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.ModulesHolder;
import fr.zalritia.core.marketPlace.modules.LMBModule;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceFideliteUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.FideliteAcquisitionRule;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.model.fidelity.LMBFideliteHisto;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.wrappers.avoir.ClientAvoirWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.animationMarketing.AMValidationProcess;
import fr.zalritia.core.process.effetArticle.ArticleEffetProcess_Document;
import fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox;
import fr.zalritia.core.process.effetArticle.effects.TicketSupplementaire;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class DocValidationProcess {

    /**
     * VALIDATION is picked by default for a document that is neither cancelled nor cancelling.
     * ANNULATION makes FinalizeDocAsync cancel the document and skips loyalty and coupons.
     * CLOTURATION goes through loyalty and coupons like VALIDATION, and for an LMBCommande it also
     * rewrites line quantities and creates the sale.
     */
    public enum DocIntention {
        VALIDATION, CLOTURATION, ANNULATION
    }

    /**
     * Détermine quoi faire après la première tache de validation du document.
     */
    private enum FinalizeDocResult {
        /**
         * How saveAndPrint uses each value: already_validated calls saveAndSend; blc calls
         * saveAndSend and notifies the listener at once, skipping every print step; send_creation
         * calls doSaveOrUpdate(true) and may send the commande; do_nothing persists nothing and
         * goes on to printing.
         */
        already_validated, blc, send_creation, do_nothing
    }

    /**
     * Gets a reference to this process in the constructor, so the caller can later retry coupons
     * through manageCoupons or forceCouponsNoInternet.
     */
    private OnDocValidation onDocValidation;
    private DocIntention intention;
    /**
     * Stays null until initCouponsManager runs after the loyalty step, so calling manageCoupons or
     * forceCouponsNoInternet before then throws a NullPointerException.
     */
    private CouponsManagerProcess couponsManagerProcess;

    /**
     * Written in onDocFinalized just before any path reaches saveAndPrint, which switches on it; a
     * null value there would throw.
     */
    private FinalizeDocResult finalizeDocResult;
    /**
     * Both flags let a caller skip the overpaid and unpaid blocking checks in validate; the
     * shorter constructors set both to true.
     */
    private boolean checkTropPercu;
    private boolean checkNonPaye;

    private LMDocument document;
    private Activity activity;

    /**
     * A document that is already cancelled or being cancelled gets ANNULATION; any other document
     * gets VALIDATION.
     */
    public DocValidationProcess(Activity activity, LMDocument document, OnDocValidation onDocValidation) {
        this(activity, document, onDocValidation, !document.isCancelled() && !document.isCancelling() ? DocIntention.VALIDATION : DocIntention.ANNULATION);
    }

    public DocValidationProcess(Activity activity, LMDocument document, OnDocValidation onDocValidation, DocIntention intention) {
        this(activity, document, onDocValidation, intention, true, true);
    }

    /**
     * Building the object starts the whole process at once, so callers never call validate
     * themselves. The listener gets this process before validate runs, so a callback fired
     * synchronously from validate can already reach it.
     */
    public DocValidationProcess(Activity activity, LMDocument document, OnDocValidation onDocValidation, DocIntention intention, boolean checkTropPercu, boolean checkNonPaye) {
        this.activity = activity;
        this.document = document;
        this.onDocValidation = onDocValidation;
        this.intention = intention;
        this.onDocValidation.setDocValidationProcess(this);
        this.checkTropPercu = checkTropPercu;
        this.checkNonPaye = checkNonPaye;
        validate();
    }

    public LMDocument getDocument() {
        return document;
    }

    /**
     * Gate step: it stops with a listener callback when the balance or a missing signature forbids
     * validation, and otherwise hands over to the article-effect step.
     */
    private void validate() {
        if (Log_Dev.vente.i()) {
            Log_Dev.vente.i(DocValidationProcess.class, "validate", "Début validation du document\n" + Utils.getLogStack() + " - Hash : " +
                    document.hashCode());
        }
        // A document that may be partially paid skips both balance checks.
        if (!document.canBePartiallyPaid()) {
            BigDecimal toPay = document.getToPayValue();
            // A positive amount to pay means money is still owed: for example 5.00 calls
            // onDocNotPayed and stops. A negative one such as -2.00 means overpayment and calls
            // onDocTropPercu. Zero passes both checks, and a disabled flag lets its case fall
            // through.
            if (toPay.compareTo(BigDecimal.ZERO) > 0 && checkNonPaye) { /* Si le document n'a pas été intégralement payé */
                onDocValidation.onDocNotPayed();
                Log_Dev.vente.d(DocValidationProcess.class, "validate", "Validation impossible : vente partiellement réglé");
                return;
            } else

            if (toPay.compareTo(BigDecimal.ZERO) < 0 && checkTropPercu) {
                onDocValidation.onDocTropPercu();
                Log_Dev.vente.d(DocValidationProcess.class, "validate", "Validation impossible : vente partiellement réglé");
                return;
            }
        }

        boolean isBLC = document instanceof LMBBlc;
        boolean needsignature = document.needSignatureForValidate();
        boolean askSignatureForCommmande = RoverCashVariableInstance.DEMANDER_SIGNATURE_CLIENT.get();
        boolean hasSign = document.hasAttachedSignature();

        /* Si c'est un BLC, on doit forcément signer ça, quoi qu'il arrive. */
        if (!hasSign && (isBLC || (needsignature && askSignatureForCommmande))) {
            // A signature is required when none is attached and the document is a BLC, or when the
            // document needs one and the DEMANDER_SIGNATURE_CLIENT setting is on. The listener is
            // asked for it and the process stops; nothing in this class resumes it.
            Log_Dev.vente.i(DocValidationProcess.class, "validate", "Validation impossible : besoin d'une signature" +
                    "\nisBLC : " + isBLC +
                    "\nneedSignature : " + needsignature +
                    "\naskSignatureForCommmande : " + askSignatureForCommmande +
                    "\nhasSignature : " + hasSign);
            onDocValidation.onRequestSignature(document);
            return;
        }

        /* Coffret Smartbox */
        lancementEffetArticle();
    }

    /**
     * Runs the CoffretSmartbox effect for the vente_validation trigger. Finalization starts only
     * when the callback answers true; on false the process stops without any listener call.
     */
    private void lancementEffetArticle() {
        GetResponse<Boolean> callback = new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean done) {
                if (done) {
                    // Validation or cancellation of the document itself is done by
                    // FinalizeDocAsync on SAFE_THREAD_POOL_EXECUTOR. Everything after it continues
                    // from onDocFinalized.
                    new FinalizeDocAsync(document, intention, new FinalizeDocListener() {
                        @Override
                        public void onDocFinalized(FinalizeDocResult finalizeDocResult) {
                            // Both marketing tables are cleared here, after finalization and
                            // before AMValidationProcess runs later in preparePrintings.
                            AMDocContenu.cleanTable();
                            AMVenteEntete.cleanTable();
                            // The result is kept in a field because saveAndPrint is reached later
                            // through callbacks that carry no result parameter.
                            DocValidationProcess.this.finalizeDocResult = finalizeDocResult;
                            // For validation and closing, saveAndPrint is reached through the
                            // coupon manager's onDone. A cancellation calls it directly and skips
                            // loyalty and coupons.
                            if (DocValidationProcess.this.intention != DocIntention.ANNULATION) {
                                updateClientFidelityPoints();
                                Log_Dev.vente.d(DocValidationProcess.class, "validate", "Update des point fidélité client en cas d'une " + DocValidationProcess.this.intention.name() + " de document");
                            } else {
                                saveAndPrint();
                            }
                        }
                    }).executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
                }
            }
        };

        ArticleEffetProcess_Document.processed(activity, document, new CoffretSmartbox(), LMBArticleEffetAssocie.Declenchement.vente_validation, callback);
    }

    /**
     * Exactly one of four branches runs, chosen by client type, and each one continues to
     * initCouponsManager through its own callbacks. Loyalty errors never stop validation. The GL
     * logging block at the end only explains why no ticket was posted.
     */
    private void updateClientFidelityPoints() {
        /* Update fidélité du client */
        final Client client = document.getClient();

        Log_Dev.client.i(getClass(), "updateClientFidelityPoints", "Update fidelité de " + (client != null ? client.getDisplayableName() : "null"));
        if (client != null) {
            Log_Dev.client.i(getClass(), "updateClientFidelityPoints", "Class : " + client.getClass() + "\nHasFidAccount : " + client.hasActiveFidelityAccount());
        }
        if (client instanceof GLClient) {
            Log_Dev.client.i(GLHttpRequest.PostTickDegrade.class, "PostTickDegrade", "Id socle du client : " + document.getContactRefInterne());
            Log_Dev.client.i(GLHttpRequest.PostTickDegrade.class, "PostTickDegrade", "Numéro de fidélité du client : " + document.getNumCarteFidelite());
        }

        /* Un client LMB fidèle */
        if (client instanceof LMBClient && client.hasActiveFidelityAccount()) {
            // For an LMB client, the task works out and records the earned points, then runs this
            // Runnable to go on to coupons.
            new FidelityProgramApplicationTask((LMBClient) client, document, new Runnable() {
                @Override
                public void run() {
                    initCouponsManager();
                }
            }).execute();

            /* Un client d'un tier fidèle */
        } else if (client instanceof ClientTierce && client.hasActiveFidelityAccount()) {
            // For a third-party client, success stores the returned detail under detail_fidelites.
            // Failure continues without it.
            ClientTierceFideliteUtils.earnClientFideliteTierce(activity, (ClientTierce) client, document, new ClientTierceFideliteUtils.EarnCompteFideliteTierceListener() {
                @Override
                public void onFailed(int errorCode, String message) {
                    initCouponsManager();
                }

                @Override
                public void onSuccess(DetailFidelite.TierceDetailFidelite detailFidelite) {
                    JSONArray array = new JSONArray();
                    array.put(detailFidelite.toJson());
                    document.setData("detail_fidelites", array);
                    initCouponsManager();
                }
            });

            /* Un client GL fidèle de cette enseigne */
        } else if (client instanceof GLClient &&
                client.isFromThisEnseigne() &&
                ApplicationTemplate.isGL() &&
                !((GLClient) client).isClientRH() &&
                (client.hasActiveFidelityAccount() || StringUtils.isNotBlank(document.getNumCarteFidelite()))) {
            // This branch needs a GL client from this enseigne under the GL template, not an RH
            // client, and either an active account or a card number on the document. A local
            // detail is written first, so the document carries one even if the post fails; a
            // successful post replaces it.
            majDetailFid();
            GLHttpRequest.PostTicketRequest.postTicket(document, new GLPostListener());
        } else {
            Log_Dev.client.i(getClass(), "updateClientFidelityPoints", "Pas de gestion de la fidélité");
            // Any other client, or no client at all, goes straight to coupons.
            initCouponsManager();
        }
        // Logging only: this runs right after the branch above has started its async work and has
        // no effect on the flow.
        if (client == null || !ApplicationTemplate.isGL()) {
            if (ApplicationTemplate.isGL()) {
                Log_Dev.client.i(DocValidationProcess.class, "updateClientFidelityPoints", "Pas de post ticket, pas de client");
            }
        } else {
            if (!client.isFromThisEnseigne()) {
                Log_Dev.client.i(DocValidationProcess.class, "updateClientFidelityPoints", "Pas de post ticket, le client n'est pas dans la bonne enseigne");
            }
            if (!client.hasActiveFidelityAccount() && !StringUtils.isNotBlank(document.getNumCarteFidelite())) {
                Log_Dev.client.i(DocValidationProcess.class, "updateClientFidelityPoints", "Pas de post ticket, le client n'est pas fid");
            }
            if (client instanceof GLClient && ((GLClient) client).isClientRH()) {
                Log_Dev.client.i(DocValidationProcess.class, "updateClientFidelityPoints", "Pas de post ticket, client RH");
            }
        }
    }

    /**
     * Overwrites detail_fidelites with a one-element array built from the data column named by
     * getContactRefInterneCol and the document's card number.
     */
    private void majDetailFid() {
        DetailFidelite.GLDetailFidelite detailFidelite = new DetailFidelite.GLDetailFidelite();
        detailFidelite.setIdGLClient(document.getDataAsLong(document.getContactRefInterneCol()));
        detailFidelite.setNumGLCompte(document.getNumCarteFidelite());

        JSONArray array = new JSONArray();
        array.put(detailFidelite.toJson());
        document.setData("detail_fidelites", array);
    }

    /**
     * All three outcomes of the GL ticket post continue to coupons; only onSuccess replaces the
     * stored detail.
     */
    private class GLPostListener implements GLHttpRequest.CompteFidelityRequest.GLPostTicketListener {

        @Override
        public void onFailed(int errorCode, String message) {
            initCouponsManager();
        }

        @Override
        public void onNoAccount() {
            initCouponsManager();
        }

        @Override
        public void onSuccess(DetailFidelite.GLDetailFidelite detailFidelite) {
            JSONArray array = new JSONArray();
            array.put(detailFidelite.toJson());
            document.setData("detail_fidelites", array);
            initCouponsManager();
        }
    }

    /**
     * A new coupon manager is created on each call. With no internet the listener is asked for a
     * connection and the process waits; the listener can then call manageCoupons to retry or
     * forceCouponsNoInternet. onDone leads to saveAndPrint.
     */
    private void initCouponsManager() {
        couponsManagerProcess = new CouponsManagerProcess(document, new CouponsManagerProcess.ManageCouponsListener() {
            @Override
            public void onNoInternet() {
                onDocValidation.askInternetConnection();
            }

            @Override
            public void onDone() {
                saveAndPrint();
            }
        });
        manageCoupons();
    }

    /**
     * Reruns the current coupon manager on the same document; this needs initCouponsManager to
     * have run first.
     */
    public void manageCoupons() {
        couponsManagerProcess.runProcess(document);
    }

    /**
     * Passes the call to the current coupon manager's forceNoInternet, with the same precondition
     * as manageCoupons.
     */
    public void forceCouponsNoInternet() {
        couponsManagerProcess.forceNoInternet();
    }

    /**
     * Persists the document according to finalizeDocResult, handles return sales, then starts
     * printing. Only the blc case ends here.
     */
    private void saveAndPrint() {
        switch (finalizeDocResult) {

            // Reached only for a cancellation: the state change was already made by cancel() in
            // the background, so nothing is saved here.
            case do_nothing:
                break;

            // Returns before the return-sale handling, the print queue and endOnDocValidated, so a
            // BLC is never sent as a ticket to LMB.
            case blc:
                document.saveAndSend();
                onDocValidation.onDocValidated(document);
                return;

            // For an LMBCommande that has a related sale, whether created by closing or earlier,
            // the commande data is also sent as a CREATE event.
            case send_creation:
                document.doSaveOrUpdate(true);

                /* Envoit du document à LMB */
                if (document instanceof LMBCommande && ((LMBCommande) document).getRelatedVente() != null) {
                    DocumentUtils.addDataFromCommande((LMBCommande) document).send(LMBEvent.Type.CREATE);
                }
                break;

            // Any value not listed above is handled like already_validated.
            default:
            case already_validated:
                document.saveAndSend();
                break;
        }
        /* On gère les éventuels étapes supplémentaires  */
        if (document instanceof LMBVente && document.isRetour()) {
            ((LMBVente) document).setDetailsRetour();
            // For a return sale, the return details are set first; the external web service step
            // runs only when the current return process says a check is needed.
            if(RetourWebServiceExterneProcess.getCurrent().needCheck()){
                RetourWebServiceExterneProcess.getCurrent().processEndVente(activity, onDocValidation, (LMBVente)document);
                Log_Dev.vente.i(DocValidationProcess.class, "validate", "Envoi de la vente au web service en cas de retour");
            }
        }

        // Printing runs for every result except blc, including a cancellation.
        preparePrintings();
    }

    /**
     * Queues the ticket and the generated credit notes, starts the extra-ticket and marketing
     * steps, and posts serials before ending. endOnDocValidated is reached once per path.
     */
    private void preparePrintings() {
        /* Si le ticket n'est pas déjà en attente d'impression, on le place dans la file */
        if ((!document.isCancelled() && !document.isCancelling()) || !document.getReglements().isEmpty()) {
            // The ticket is considered when the document is not cancelled or cancelling, or when
            // it has payments. It is queued only under active Legislation, when eticket is 0 or
            // less, and when it is not already queued. For example, a cancelled document with one
            // payment and eticket 0 is still queued. autoPrint is 1 when hasToBePrint is true,
            // else 0.
            boolean docInQueue = DocQueueBuilder.getInstance().containsToPrint(document);
            int autoPrint = document.hasToBePrint() ? 1 : 0;
            if (Legislation.isActive() && document.getDataAsInt("eticket") <= 0 && !docInQueue) {
                DocQueueBuilder.getInstance().queue(document, autoPrint);
                Log_Dev.printers.i(DocValidationProcess.class, "validate", "Ticket placé dans la file d'attente pour impression");
            }
        }

        /* Ajout des avoirs */
        final List<LMBClientAvoir> avoirs = document.getReglements().getClientAvoirsGenerated();
        // Each credit note created by the payments gets its own print job, whatever the
        // cancellation state.
        for (LMBClientAvoir avoir : avoirs) {
            RCSinglePrinterManager.Queue(ClientAvoirWrapper.createAvoirWrapper(avoir, document));
        }
        Log_Dev.effetArticle.d(DocValidationProcess.class, "preparePrintings", "Effet de ticket supplémentaire : document.isCancelled() : " + document.isCancelled() + " ; document.isCancelling() : " + document.isCancelling());

        /* Ticket supplémentaire */
        if (!document.isCancelled() && !document.isCancelling()) {
            Log_Dev.effetArticle.d(DocValidationProcess.class, "preparePrintings", "Lancement de l'effet de ticket supplémentaire.");
            // The extra-ticket effect runs on its own; its result is ignored and does not hold
            // back the end of validation.
            ArticleEffetProcess_Document.processed(activity, document, new TicketSupplementaire(), LMBArticleEffetAssocie.Declenchement.vente_validation, new GetResponse<Boolean>() {
                @Override
                public void onResponse(Boolean data) {
                }
            });
        }

        Log_Dev.vente.i(DocValidationProcess.class, "validate", "Lancement des AM avant l'impression d'un ticket");
        // Marketing actions run for every document that reaches this point, cancellations
        // included.
        new AMValidationProcess(document).execute();

        // Serials are posted only for a non-cancelled LMBVente while the octo module is active.
        // All three outcomes continue to endOnDocValidated; only onFail shows the rfid_non_dispo
        // toast.
        if (!this.document.isCancelled() && !this.document.isCancelling() && document instanceof LMBVente && ModulesHolder.isActif(LMBModule.RefModules.octo)) {
            OctoHttpRequest.postArticleSerials((LMBVente) this.document, new OctoHttpRequest.OctoServiceListener() {
                @Override
                public void onDone() {
                    endOnDocValidated();
                }

                @Override
                public void onFail() {
                    onDocValidation.onToastErrorToDisplay(activity.getString(R.string.rfid_non_dispo));
                    endOnDocValidated();
                }

                @Override
                public void onError() {
                    endOnDocValidated();
                }
            });
            Log_Dev.vente.d(DocValidationProcess.class, "validate", "OctoHttpRequest postArticleSerials");

        } else {
            /* Tout est impression lancé de fin de validation */
            endOnDocValidated();
        }
    }

    /**
     * Under an LMB profile, the sale, or a commande's related sale, is wrapped and queued as a
     * CREATE event on a new thread. In that case the listener's onDocValidated is called from that
     * thread rather than from the caller's.
     */
    private void endOnDocValidated() {
        /* Envoi du ticket à LMB si le profil actif est LMB */
        if (ProfileHolder.isActiveProfileLMB()) {
            LMDocument finalToSend = null;
            if (document instanceof LMBVente) {
                finalToSend = document;
            } else if (document instanceof LMBCommande && ((LMBCommande) document).getRelatedVente() != null) {
                finalToSend = ((LMBCommande) document).getRelatedVente();
            }

            if (finalToSend != null) {
                final LMDocument finalToSend1 = finalToSend;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // initJsonWrapper needs the activity, and it runs on the worker thread
                        // before the document is queued to the connector.
                        DocumentWrapper dw = DocumentWrapper.createDocumentWrapper(finalToSend1, LMBImpression.TypeImpressions.impression, false, null);
                        dw.initJsonWrapper(activity);
                        ConnecteurManager.queueIn(dw, LMBEvent.Type.CREATE);
                        Log_Dev.vente.i(DocValidationProcess.class, "validate", "Envoit du ticket JSON a LMB");
                        endDocValidation();
                    }
                }).start();
            } else {
                endDocValidation();
            }
        } else {
            endDocValidation();
        }
    }

    /**
     * Without a listener, the queued resend mails are sent instead of a notification.
     */
    private void endDocValidation() {
        Log_Dev.vente.i(DocValidationProcess.class, "validate", "Fin du processus de validation (" + (onDocValidation != null) + ")");
        if (onDocValidation != null) {
            onDocValidation.onDocValidated(document);
        } else {
            LMBResendMail.sendQueue(activity, null);
        }
    }

    /**
     * Adds each string element of the JSON array text sucker to ltm and returns that same list.
     * Blank text leaves the list unchanged, and elements that fail getString are skipped silently.
     */
    private static List<String> addMailsToList(List<String> ltm, String sucker) {
        if (StringUtils.isBlank(sucker)) {
            return ltm;
        }
        JSONArray array = GetterUtil.getJsonArray(sucker);
        for (int i = 0; i < array.length(); i++) {
            try {
                ltm.add(array.getString(i));
            } catch (Exception e) {
            }
        }
        return ltm;
    }

    private interface FinalizeDocListener {
        void onDocFinalized(FinalizeDocResult finalizeDocResult);
    }

    /**
     * Static, so it holds only the document, intention and listener, and not the enclosing
     * process. It decides which FinalizeDocResult saveAndPrint will act on.
     */
    private static class FinalizeDocAsync extends RCAsyncTask<Void, Void, FinalizeDocResult> {
        private LMDocument document;
        private DocIntention intention;
        private FinalizeDocListener listener;

        FinalizeDocAsync(LMDocument document, DocIntention intention, FinalizeDocListener listener) {
            super("Validation du document");
            this.document = document;
            this.intention = intention;
            this.listener = listener;
        }

        @Override
        protected FinalizeDocResult doInBackground(Void... params) {
            // Runs before any state check in this method.
            document.refreshExtraParams();
            Log_Dev.vente.d(DocValidationProcess.class, "FinalizeDocAsync.doInBackground", "RefreshExtraParams : OK");

            /* Si la vente a déjà été validé */
            if (document.isValidated()) {
                // This check comes before the intention check, so an already validated document
                // given ANNULATION is reported as already_validated and is not cancelled here.
                Log_Dev.vente.d(DocValidationProcess.class, "validate", "Vente déjà validée");
                return FinalizeDocResult.already_validated;
            }

            /* Si on est en face d'une annulation, la vente ne fait que passé en état annulation */
            if (intention == DocIntention.ANNULATION) {
                // Cancellation only changes state; do_nothing makes saveAndPrint skip saving.
                document.cancel();
                Log_Dev.vente.d(DocValidationProcess.class, "validate", "Vente annulée");
                return FinalizeDocResult.do_nothing;
            }

            // Reached for VALIDATION and CLOTURATION. A BLC returns blc; every other document,
            // closed commande included, returns send_creation.
            document.validate();
            Log_Dev.vente.d(DocValidationProcess.class, "validate", "Document validé");

            if (document instanceof LMBBlc) {
                return FinalizeDocResult.blc;

            } else if (document instanceof LMBCommande) {
                /* Si la commande est cloturé, alors on va la transformé en vente. */
                if (intention == DocIntention.CLOTURATION) {
                    // Closing sets each line's quantity to its delivered quantity, for example 10
                    // ordered and 6 delivered gives 6, then validates the commande, cancels its
                    // linked BLCs and creates the sale. The cast assumes every line is an
                    // LMBDocLineCdc.
                    List<LMBDocLineCdc> contentList = (List<LMBDocLineCdc>) document.getContentList();
                    for (LMBDocLineCdc docLineCdc : contentList) {
                        docLineCdc.setQuantity(docLineCdc.getQteLivree());
                    }
                    Log_Dev.vente.d(DocValidationProcess.class, "validate", "Modification de la quantité commandé par la qté livré");

                    ((LMBCommande) document).setValidated();
                    ((LMBCommande) document).cancelLinkedBlcs();
                    DocumentUtils.validateCommandeAndCreateVente((LMBCommande) document, false, true, false);
                    Log_Dev.vente.d(DocValidationProcess.class, "validate", "Validation de la commande et création de la vente");
                }
            }


            /* Le document est validé, on veut donc l'envoyer. */
            return FinalizeDocResult.send_creation;
        }

        @Override
        protected void onPostExecute(FinalizeDocResult finalizeDocResult) {
            // Passes the result on so that onDocFinalized can pick the next step.
            listener.onDocFinalized(finalizeDocResult);
        }
    }

    /**
     * Works out earned points in doInBackground and saves the history and the account in
     * onPostExecute. onTaskEnded always runs at the end, even when no detail was built, so the
     * coupon step always follows.
     */
    private static class FidelityProgramApplicationTask extends AsyncTask<Void, Void, DetailFidelite.LMBDetailFidelite> {

        private LMBClient client;
        private LMDocument doc;

        private Runnable onTaskEnded;

        private FidelityProgramApplicationTask(LMBClient client, LMDocument doc, Runnable onTaskEnded) {
            this.client = client;
            this.doc = doc;
            this.onTaskEnded = onTaskEnded;
        }

        @Override
        protected DetailFidelite.LMBDetailFidelite doInBackground(Void... params) {
            DetailFidelite.LMBDetailFidelite detailFidelite = null;
            Log_Dev.client.i(DocValidationProcess.class, "FidelityProgramApplicationTask", "Début calcul fidélité");
            // Only a total including tax of zero or more earns points; a refund of -20.00 yields a
            // null detail, so nothing is recorded and detail_fidelites is left untouched.
            if (doc.getMontantTTC().compareTo(BigDecimal.ZERO) >= 0) {
                LMBFideliteCompteClient compteFidelite = client.getCompteFidelite();
                LMBFideliteProgramme programme = compteFidelite.getProgramme();
                if (programme != null) {
                    detailFidelite = new DetailFidelite.LMBDetailFidelite(programme);
                    FideliteAcquisitionRule acquisitionRule = programme.getAcquisitionRule();

                    if (acquisitionRule != null) {
                        // Points are cut to the programme's decimal count with RoundingMode.DOWN:
                        // 12.789 with 2 decimals gives 12.78, and with 0 decimals gives 12.
                        BigDecimal points = acquisitionRule.getAcquisitionResumeFor(doc).getWonPoints().setScale(programme.getNbDecimals(), RoundingMode.DOWN);
                        detailFidelite.setEarnPoints(points);
                        Log_Dev.client.w(DocValidationProcess.class, "FidelityProgramApplicationTask", "Point fidélité gagné " + points.toPlainString());
                    } else {
                        Log_Dev.client.w(DocValidationProcess.class, "FidelityProgramApplicationTask", "acquisitionRule null, programme id " + programme.getKeyValue());
                    }
                } else {
                    Log_Dev.client.w(DocValidationProcess.class, "FidelityProgramApplicationTask", "programme null, compte id " + compteFidelite.getKeyValue());
                }
            } else {
                Log_Dev.client.i(DocValidationProcess.class, "FidelityProgramApplicationTask", "Pas de gains de points de fidélité. Montant : " + doc.getMontantTTC());
            }
            return detailFidelite;
        }

        @Override
        protected void onPostExecute(DetailFidelite.LMBDetailFidelite detailFidelite) {
            // A null detail, from a negative total or a missing programme, skips all persistence.
            if (detailFidelite != null) {
                BigDecimal amount = doc.getMontantHT();
                BigDecimal amountTTC = doc.getMontantTTC();
                String docType = doc.getSourceType();
                long idSalesAgent = doc.getIdVendeur();
                List<? extends Remise> remises = doc.getRemises(Remise.Origine.REMISE_FIDELITE);
                BigDecimal remFidAmount = BigDecimal.ZERO;
                BigDecimal remFidAmountTTC = BigDecimal.ZERO;
                BigDecimal consoFidPoints = doc.getNbUsedPoints();
                BigDecimal points = GetterUtil.getBigDecimal(detailFidelite.getEarnPoints());
                LMBFideliteCompteClient compteFidelite = client.getCompteFidelite();

                // Only the first loyalty discount supplies the discount amounts stored in the
                // history rows.
                if (!remises.isEmpty()) {
                    Remise.RemiseFidelite rem = (Remise.RemiseFidelite) remises.get(0);
                    remFidAmount = rem.getMontantHT();
                    remFidAmountTTC = rem.getMontantTTC();
                }

                /* Définis les points de fidélité gagné */
                if (points.compareTo(BigDecimal.ZERO) != 0) {
                    // Non-zero earned points create a history row, then are added to the account
                    // before it is saved.
                    LMBFideliteHisto histo = new LMBFideliteHisto(compteFidelite, points, amount, amountTTC, remFidAmount, remFidAmountTTC, idSalesAgent, docType, doc.getKeyValue(), "");
                    histo.save();
                    compteFidelite.addFidelityPoints(points);
                    compteFidelite.save();
                }

                /* Définis les points de fidélité qui ont été consommé */
                detailFidelite.setBurnPoints(consoFidPoints);
                // Consumed points are stored negated with a CONSO- label: 50 used points give -50
                // and CONSO-50.
                if (consoFidPoints.compareTo(BigDecimal.ZERO) != 0) {
                    LMBFideliteHisto histoConso = new LMBFideliteHisto(compteFidelite, consoFidPoints.negate(), amount, amountTTC, remFidAmount, remFidAmountTTC, idSalesAgent, docType, doc.getKeyValue(), "CONSO-" + consoFidPoints.toPlainString());
                    histoConso.save();
                }

                /* Définis le nouveau solde de point fidélité */
                detailFidelite.setNewSolde(compteFidelite.getNbFidelityPoints());

                // The new balance in the detail is read after the earned points were added. The
                // array is also copied to a commande's related sale, and both documents are saved.
                JSONArray array = new JSONArray();
                array.put(detailFidelite.toJson());
                Log_Dev.client.d(DocValidationProcess.class, "onPostExecute", "detail fidélité : " + array.toString());
                doc.setData("detail_fidelites", array);
                if (doc instanceof LMBCommande) {
                    final LMBVente relatedVente = ((LMBCommande) doc).getRelatedVente();
                    if (relatedVente != null) {
                        relatedVente.setData("detail_fidelites", array);
                        relatedVente.save();
                    }
                }
                doc.save();
            }
            onTaskEnded.run();
        }
    }

    /**
     * Queues the document for printing with autoPrint 1 before validation starts, so
     * preparePrintings may find it already queued and not add it twice. The new process is not
     * kept; its callbacks carry it on.
     */
    public static void simpleValidation(Activity activity, LMDocument document, OnDocValidation onDocValidation){
        DocQueueBuilder.getInstance().queue(document, 1, false);
        new DocValidationProcess(activity, document, onDocValidation);
    }

    /**
     * Every callback has a default that only logs a warning, so subclasses override just the ones
     * they handle. docValidationProcess gives them access to manageCoupons and
     * forceCouponsNoInternet.
     */
    public static abstract class OnDocValidation {

        protected DocValidationProcess docValidationProcess;

        public void onDocNotPayed() {
            Log_Dev.vente.w(DocValidationProcess.class, "onDocNotPayed", "");
        }

        public void onDocTropPercu() {
            Log_Dev.vente.w(DocValidationProcess.class, "onDocTropPercu", "");
        }

        public void onToastErrorToDisplay(String msg) {
            Log_Dev.vente.w(DocValidationProcess.class, "onToastErrorToDisplay", msg);
        }

        public void onAfficheMessage(String message) {
            Log_Dev.vente.w(DocValidationProcess.class, "onAfficheMessage", message);
        }

        /**
         * Called at the end of a successful run, either directly for a BLC or from
         * endDocValidation, which may run on a background thread.
         */
        public void onDocValidated(LMDocument document) {
            Log_Dev.vente.w(DocValidationProcess.class, "onDocValidated", "");
        }

        public void onRequestSignature(LMDocument document) {
            Log_Dev.vente.w(DocValidationProcess.class, "onRequestSignature", "");
        }

        public void askInternetConnection() {
            Log_Dev.vente.w(DocValidationProcess.class, "askInternetConnection", "");
        }

        public void setDocValidationProcess(DocValidationProcess docValidationProcess) {
            this.docValidationProcess = docValidationProcess;
        }
    }
}
