/*
 * Makes sure a sale has an invoice and hands it to the listener. start creates the invoice when it
 * is missing, then getFacture fetches it asynchronously, attaches the loaded client, and asks
 * whether to edit only when the invoice was just created. A new invoice is validated and saved
 * before onFactureReady, while closing the question or cancelling the edit deletes it; an existing
 * invoice is delivered as is.
 */
package fr.zalritia.core.process.document;

import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;

public class GenerationFactureProcess {

    /**
     * Whether the invoice of the current run was created by it; reset at each start.
     */
    boolean isCreation = false;

    public void start(LMBVente vente, IGenerationFactureProcess listener) {
        isCreation = false;
        if (!vente.hasFacture()) {
            isCreation = true;
            // A refused invoicing stops the run with onCannotFacture before any invoice is
            // fetched.
            if (vente.facturer(false) == LMBVente.ResultFacturation.CANNOT_FACTURE) {
                listener.onCannotFacture();
                return;
            }
        }
        getFacture(vente, listener);
    }

    private void getFacture(LMBVente vente, IGenerationFactureProcess listener) {
        vente.getFacture((facture) -> {
            if (facture == null) {
                listener.onFactureNotFound();
                return;
            }
            ClientUtils.loadClientFromDoc(facture, (client) -> {
                // When no client is loaded, the invoice keeps whatever client it already had.
                if (client != null) {
                    facture.setClient(client);
                }
                if (isCreation) {
                    listener.askEditFacture(new YesNoListener() {
                        @Override
                        public void onClose() {
                            // Closing the question without answering deletes the newly created
                            // invoice.
                            vente.deleteFacture(facture);
                        }

                        @Override
                        public void onAnswer(boolean doEdit) {
                            // Shared by the no-edit answer and the edit screen's validation: marks
                            // the invoice validated, saves it, then reports it ready.
                            Runnable onValidateOrCancel = () -> {
                                facture.setValidated();
                                facture.doSaveOrUpdate(true);
                                listener.onFactureReady(facture);
                            };
                            Runnable onCancel = () -> vente.deleteFacture(facture);
                            if (doEdit) {
                                listener.onEditFacture(facture, onValidateOrCancel, onCancel);
                            } else {
                                onValidateOrCancel.run();
                            }
                        }
                    });
                } else {
                    listener.onFactureReady(facture);
                }
            });
        });
    }

    public interface YesNoListener {
        void onAnswer(boolean bool);

        void onClose();
    }

    public interface IGenerationFactureProcess {
        void askEditFacture(YesNoListener listener);

        void askGenerateFacture(YesNoListener listener);

        void onFactureReady(LMBFacture facture);

        void onCannotFacture();

        void onFactureNotFound();

        void onEditFacture(LMBFacture facture, Runnable onValidateOrCancel, Runnable onCancel);
    }
}
