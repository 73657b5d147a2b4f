/*
 * Runs the follow-up steps of a settled document on a worker thread, one after another, and
 * reports the outcome to a listener on the main thread. The static start builds an instance
 * holding an ordered queue of steps. The worker pops each step and calls doExecute, which hands
 * the step a LockableObject and takes the returned Boolean as the step's outcome; the step
 * supplies that value by calling end. A false outcome stops the queue and posts onCancel, while an
 * emptied queue posts onEnd. Steps reach the user only through IDocSoldeProcess (onWait, onError,
 * message), and they share the enclosing document and listener.
 */
package fr.zalritia.core.process;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceFideliteUtils;
import fr.zalritia.core.model.clients.ClientTierceUtils;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.core.process.effetArticle.ArticleEffetProcess_Document;
import fr.zalritia.core.process.retourArticle.CheckLinesAlreadyReturned;
import fr.zalritia.core.process.retourArticle.ControleExterne;
import fr.zalritia.core.process.retourArticle.GetVentesSources;
import fr.zalritia.core.process.retourArticle.RetourUtils;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DocSoldeProcess {
    public interface UIDocSoldeProcess {
        void refresh();

        void onEnd(boolean success);

        void onCancel();
    }

    /**
     * Callbacks the steps use to talk to the host screen. Only message and getActivity lack
     * defaults, so a host must supply at least those two.
     */
    public interface IDocSoldeProcess {
        void message(String titre, String message, Runnable onEnd);

        /**
         * The default ignores the title, message and retry label and calls the handler's cancel at
         * once. A host that keeps it never offers a retry: each error goes straight down the
         * handler's give-up path. Callers pass a null retryButton when they offer no retry.
         */
        default void onError(String titre, String message, String retryButton, IOnErrorArticleEffet onError) {
            onError.cancel();
        }

        ;

        /**
         * Handler passed with each error: action is the retry path and cancel is the give-up path.
         * The step handlers here return true from cancel after failing their step. The
         * article-effect handler returns false after cancelling the single effect.
         */
        interface IOnErrorArticleEffet {
            default void action() {
            }

            default boolean retryOnClose() {
                return true;
            }

            boolean cancel();
        }

        /**
         * Called with a label to show progress and with null to clear it. Steps clear it before
         * they end or report a result.
         */
        default void onWait(String libelle) {
        }

        ;

        default void onEnd() {
        }

        ;

        default void onCancel() {
        }

        ;

        Activity getActivity();
    }

    /**
     * Private, so the only entry point is the static start, and each run gets a fresh step queue.
     */
    private DocSoldeProcess(LMDocument document, IDocSoldeProcess listener) {
        this.document = document;
        this.listener = listener;

        // Steps run in this order; the first one that fails cancels the remaining ones
        process.add(new BurnAvoirsProcess());
        process.add(new ControleRetourProcess());
        process.add(new SoldePorteMonnaieProcess());
        process.add(new ArticleEffetProcess());
        process.add(new BurnFideliteTierceProcess());
    }

    /**
     * Queue of pending steps. start consumes it from the head, so an instance can run its steps
     * only once.
     */
    private List<ThreadSoldeProcess> process = new ArrayList();
    private DocSoldeProcess.IDocSoldeProcess listener;
    private LMDocument document;

    public static void start(LMDocument document, DocSoldeProcess.IDocSoldeProcess documentListener) {
        new DocSoldeProcess(document, documentListener).start();
    }

    /**
     * Base class for one step. doRun starts the work, possibly through asynchronous callbacks, and
     * whichever callback completes it must call end with the outcome that doExecute returns.
     */
    private abstract static class ThreadSoldeProcess {

        /**
         * Lock handle of the current execution. It is set inside run before doRun, so end can
         * release it from any later callback.
         */
        private LockableObject lockableTask;

        /**
         * The cast assumes the lock yields a Boolean, which is the value the step passed to end
         * through release.
         */
        public final boolean doExecute() {
            return (Boolean) LockableObject.start(new LockableObject.ILocked() {
                @Override
                public void run(LockableObject objectLocked) {
                    lockableTask = objectLocked;
                    doRun();
                }
            });
        }

        ;

        protected final void end(boolean success) {
            lockableTask.release(success);
        }


        protected abstract void doRun();
    }

    /**
     * The queue runs on a worker thread, not the caller's. Each step is removed before it runs. On
     * a failure, the remaining steps are dropped unrun and cancel is posted instead of end.
     */
    private void start() {
        Utils.ThreadUtils.createAndStart(getClass(), "start", new Runnable() {
            @Override
            public void run() {
                while (!process.isEmpty()) {
                    if (!process.remove(0).doExecute()) {
                        cancel();
                        return;
                    }
                }
                end();
            }
        });
    }

    /**
     * Both outcomes are posted to the main looper, so onEnd and onCancel run on the UI thread
     * rather than the worker.
     */
    private void end() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEnd();
            }
        });
    }

    private void cancel() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }


    /**
     * Consumes the credit notes used as payment. Every AvoirUse among the document's payments is
     * passed to LMBClientAvoir.burnAvoirsClient.
     */
    private class BurnAvoirsProcess extends ThreadSoldeProcess {

        private List<ReglementAvoir.AvoirUse> avoirs = new ArrayList<>();

        @Override
        public void doRun() {
            final Reglements reglements = document.getReglements();

            // Reset before collecting, so only the document's current payments are sent.
            avoirs = new ArrayList<>();

            for (Reglement reglement : reglements.getList()) {
                if (reglement instanceof ReglementAvoir.AvoirUse) {
                    ReglementAvoir.AvoirUse avoir = (ReglementAvoir.AvoirUse) reglement;
                    avoirs.add(avoir);
                }
            }

            // The step never fails. end(true) follows any finished result, whatever the per-credit
            // outcomes. The list is passed even when empty.
            LMBClientAvoir.burnAvoirsClient(document, avoirs, new LMBClientAvoir.AvoirsUseResult() {
                @Override
                public void onFinished(List<LMBClientAvoir.ResultAvoirUse> resultAvoirUses) {
                    end(true);
                }

                @Override
                public void onModeDegrade(LMBClientAvoir clientAvoir, fr.zalritia.core.utils.Utils.BooleanListener booleanListener) {
                    booleanListener.run(true);
                }
            });
        }
    }

    /**
     * Checks a return sale before settlement. A document that is not a sale, a sale that is not a
     * return, or a return being cancelled or already cancelled passes straight through with
     * end(true).
     */
    private class ControleRetourProcess extends ThreadSoldeProcess {

        @Override
        protected void doRun() {
            Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - DEBUT");

            if (!(document instanceof LMBVente)) {
                end(true);
                Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, le document n'est pas une vente");
                return;
            }
            LMBVente vente = (LMBVente) document;
            if (!vente.isRetour()) {
                end(true);
                Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, le document n'est pas un retour");
                return;
            }

            if (vente.isCancelling() || vente.isCancelled()) {
                end(true);
                Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, le document est en cours d'annulation");
                return;
            }

            // Shows a wait label, then fetches the sales the returned lines come from. These
            // source sales feed both the already-returned check and the external controls.
            listener.onWait(CommonsCore.getResourceString(listener.getActivity(), R.string.doc_solde_process_validate_return));
            List<LMBVente> ventesSources = GetVentesSources.start(vente);

            CheckLinesAlreadyReturned alreadyReturned = CheckLinesAlreadyReturned.start(vente, ventesSources);

            // A line already returned from a source sale fails the step. No retry label is passed,
            // so the only exit is cancel, which clears the wait label and ends with false.
            if (!alreadyReturned.isSuccess()) {
                listener.onError(CommonsCore.getResourceString(listener.getActivity(), R.string.alert),
                        alreadyReturned.getMessage(listener.getActivity()), null, new IDocSoldeProcess.IOnErrorArticleEffet() {
                            @Override
                            public boolean cancel() {
                                listener.onWait(null);
                                end(false);
                                Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, le document contient des lignes déjà retournées");
                                return true;
                            }
                        });
                return;
            }

            // External controls report progress through onWait. A non-empty list of failed
            // controls fails the step the same way as an already-returned line.
            List<ControleExterne.ResultControleExterne> controleExterne = RetourUtils.getControlesExternesFailed(document, ventesSources, new ControleExterne.IControlProgress() {
                @Override
                public void onProgress(String message) {
                    listener.onWait(message);
                }
            });
            if (!controleExterne.isEmpty()) {
                // Failed controls are joined as HTML lines; two failures with messages A and B
                // give "- A<br/>- B<br/>".
                String messageError = "";
                for (ControleExterne.ResultControleExterne temp : controleExterne) {
                    messageError += "- " + temp.getMessage() + "<br/>";
                }
                listener.onError(CommonsCore.getResourceString(listener.getActivity(), R.string.alert), messageError, null, new IDocSoldeProcess.IOnErrorArticleEffet() {
                    @Override
                    public boolean cancel() {
                        listener.onWait(null);
                        end(false);
                        Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, echec du controle de détaxe sur le document");
                        return true;
                    }
                });
                return;
            }

            // All checks passed, so the wait label is cleared and the step succeeds.
            listener.onWait(null);
            end(true);
            Log_Dev.retourArticle.i(ControleRetourProcess.class, "doRun", "Controle du retour lors de la validation de la vente - FIN, le document peut être annulé");
        }

    }

    /**
     * Debits the customer's wallet once for each positive ReglementCompteClient payment, one
     * transaction at a time.
     */
    private class SoldePorteMonnaieProcess extends ThreadSoldeProcess {

        private List<ReglementCompteClient> porteMonnaieDebits = new ArrayList<>();

        @Override
        protected void doRun() {
            final Reglements reglements = document.getReglements();

            porteMonnaieDebits = new ArrayList<>();

            for (Reglement reglement : reglements.getList()) {
                // Only amounts above zero count as debits. Zero or negative wallet payments are
                // skipped.
                if (reglement instanceof ReglementCompteClient && reglement.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                    ReglementCompteClient porteMonnaie = (ReglementCompteClient) reglement;
                    porteMonnaieDebits.add(porteMonnaie);
                }
            }

            burnReglements();
        }

        /**
         * Drives the sequential loop: it takes the head of the list and debits it, and the
         * transaction's onSuccess calls back here for the next one. With three debits this runs
         * three transactions in turn, then clears the wait label and ends with true. With no
         * debits it ends at once.
         */
        private void burnReglements() {
            if (porteMonnaieDebits.isEmpty()) {
                listener.onWait(null);
                end(true);
                return;
            }
            ReglementCompteClient reglement = porteMonnaieDebits.remove(0);
            burnReglement(reglement);
        }

        /**
         * Shows the formatted amount, then requests the debit for this payment's uuid, the
         * document's client and the payment amount.
         */
        private void burnReglement(ReglementCompteClient reglement) {
            String amountStr = LMBPriceDisplay.getDisplayablePrice(reglement.getAmount(), true);
            listener.onWait(CommonsCore.getResourceString(listener.getActivity(), R.string.debit_porte_monnaie, amountStr));

            ReglementCompteClient.transaction(document, reglement.getLmUuid(), document.getClient(), true, reglement.getAmount(), new ReglementCompteClient.TransactionListener() {
                @Override
                public void onSuccess() {
                    burnReglements();
                }

                @Override
                public void onError(ReglementCompteClient.Error error) {
                    String titre = CommonsCore.getResourceString(listener.getActivity(), R.string.alert);
                    listener.onError(titre, error.getLibelle(listener.getActivity()),
                            CommonsCore.getResourceString(listener.getActivity(), R.string.retry),
                            new IDocSoldeProcess.IOnErrorArticleEffet() {
                                // Retry reruns only this payment. It was already removed from the
                                // list, so it is not attempted a second time later.
                                @Override
                                public void action() {
                                    burnReglement(reglement);
                                }

                                @Override
                                public boolean cancel() {
                                    // Giving up cancels this payment on the document and saves it
                                    // before failing the step. Earlier successful debits are not
                                    // reversed here, and later payments in the list are never
                                    // attempted.
                                    document.annulationReglement(reglement);
                                    document.save();
                                    listener.onWait(null);
                                    end(false);
                                    return true;
                                }
                            });
                }
            });
        }
    }

    /**
     * Triggers the article effects of a fully settled document. A document whose amount to pay is
     * not exactly zero, or one being cancelled or already cancelled, passes with end(true).
     */
    private class ArticleEffetProcess extends ThreadSoldeProcess {

        @Override
        public void doRun() {
            BigDecimal topay = document.getToPayValue();
            if (topay.compareTo(BigDecimal.ZERO) != 0) {
                end(true);
            } else {
                if (document.isCancelling() || document.isCancelled()) {
                    end(true);
                    return;
                }
                declencher();
            }
        }

        private void declencher() {
            // First asks ArticleEffetProcess_Document whether the effects may run, passing the
            // wallet-refund setting and the vente_solde trigger. A true result leads to
            // declencherArticlesEffets; false leads to an alert whose only exit fails the step.
            ArticleEffetProcess_Document.processed(listener.getActivity(), document, ArticleEffetListener.get().getRemboursementPorteMonnaie(), LMBArticleEffetAssocie.Declenchement.vente_solde, new GetResponse<Boolean>() {
                @Override
                public void onResponse(Boolean result) {
                    Log_Dev.general.i(ArticleEffetProcess.class, "start.ArticleEffetProcessNew", "success : " + result);
                    if (result) {
                        document.declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement.vente_solde, new ArticlesEffetsProcess.ListenerArticlesEffets() {
                            @Override
                            public void onEffectFailed(String message, ArticlesEffetsProcess.ArticleEffetFailed effetListener) {
                                // A failing effect is handed back to the effect process: retry
                                // reruns it and cancel drops it. The step itself does not end
                                // here; it waits for onEnd.
                                listener.onError("", message, CommonsCore.getResourceString(listener.getActivity(), R.string.retry), new IDocSoldeProcess.IOnErrorArticleEffet() {
                                    @Override
                                    public void action() {
                                        effetListener.retry();
                                    }

                                    @Override
                                    public boolean cancel() {
                                        effetListener.cancel();
                                        return false;
                                    }
                                });
                            }

                            @Override
                            public void onStartDeclencher(String message) {
                                listener.onWait(message);
                            }

                            @Override
                            public void onEnd(ArticlesEffetsProcess.ResultArticleEffets results) {
                                listener.onWait(null);
                                // Success messages are concatenated with no separator and shown to
                                // the user. The step ends only when the host runs the Runnable
                                // passed to message, so a host that never runs it leaves the step
                                // unfinished.
                                List<ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet.ResultSuccess> success = results.getSuccessList();
                                if (!success.isEmpty()) {
                                    String message = "";
                                    for (ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet.ResultSuccess temp : success) {
                                        message += temp.getMessage(getActivity());
                                    }
                                    listener.message(CommonsCore.getResourceString(getActivity(), R.string.success), message, new Runnable() {
                                        @Override
                                        public void run() {
                                            end(true);
                                        }
                                    });
                                } else {
                                    // With no successful effect, no message is shown and the step
                                    // succeeds.
                                    end(true);
                                }
                            }

                            @Override
                            public Activity getActivity() {
                                return listener.getActivity();
                            }
                        });
                    } else {
                        String title = CommonsCore.getResourceString(listener.getActivity(), R.string.alert);
                        String message = CommonsCore.getResourceString(listener.getActivity(), R.string.error_occur);
                        listener.onError(title, message, null, new IDocSoldeProcess.IOnErrorArticleEffet() {
                            @Override
                            public boolean cancel() {
                                listener.onWait(null);
                                end(false);
                                return true;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * For a third-party client only, burns the purchase vouchers carried by fidelity payments.
     * Failure and success both end with true, so a failed burn never stops the sequence and its
     * code and message are not passed on.
     */
    private class BurnFideliteTierceProcess extends ThreadSoldeProcess {

        @Override
        public void doRun() {
            if (document.getClient() instanceof ClientTierce) {
                final Reglements reglements = document.getReglements();
                List<BonAchat> burns = new ArrayList<>();
                for (Reglement reglement : reglements.getList()) {
                    if (reglement instanceof ReglementFidelite) {
                        burns.add(((ReglementFidelite) reglement).getBonAchat());
                    }
                }

                // When no voucher is found among the payments, no request is made.
                if (burns.size() > 0) {
                    ClientTierceFideliteUtils.burnClientFideliteTierce(CommonsCore.getContext(), (ClientTierce) document.getClient(), burns, new ClientTierceUtils.GetClientTierceListener() {
                        @Override
                        public void onFailed(int httpCode, String message) {
                            end(true);
                        }

                        @Override
                        public void onSuccess(ClientTierce clientTierce) {
                            end(true);
                        }
                    });
                } else {
                    end(true);
                }

            } else {
                end(true);
            }
        }
    }
}
