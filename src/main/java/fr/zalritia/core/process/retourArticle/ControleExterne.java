/*
 * Runs an external acceptance check of a return against a sale through
 * RetourWebServiceExterneProcess and relays its callbacks to an IControleExterne listener.
 * Progress texts are passed on as they arrive. When the final answer comes, the listener first
 * gets progress(null) and then a ResultControleExterne holding the success flag, the details and
 * the message. The static start builds a new instance for each check.
 */
package fr.zalritia.core.process.retourArticle;

import fr.zalritia.core.internet.httpRequest.RetourWebServiceExterneProcess;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsRetour;

public class ControleExterne {

    private LMDocument currentDocument;
    private LMBVente vente;
    private IControleExterne listener;

    private ControleExterne(LMDocument currentDocument, LMBVente vente, IControleExterne listener) {
        this.currentDocument = currentDocument;
        this.vente = vente;
        this.listener = listener;
    }

    public void start(){
        RetourWebServiceExterneProcess.getCurrent().start(currentDocument,
                                vente, new RetourWebServiceExterneProcess.WebServiceReturn() {
                                    @Override
                                    public void isAccepted(boolean success, DetailsRetour detailsRetour, String message) {
                                        // The null progress is sent before the result, so a
                                        // listener can clear its progress display before it
                                        // handles the outcome.
                                        listener.progress(null);
                                        listener.onResult(new ResultControleExterne(success, detailsRetour, message));
                                    }

                                    @Override
                                    public void progress(String progress) {
                                        listener.progress(progress);
                                    }
                                });
    }

    static void start(LMDocument currentDocument, LMBVente vente, IControleExterne listener){
        new ControleExterne(currentDocument, vente, listener).start();
    }

    interface IControleExterne{
        void onResult(ResultControleExterne result);
        /**
         * Empty default, so listeners that ignore progress only need to implement onResult.
         */
        default void progress(String progress){

        }
    }

    public interface IControlProgress{
        void onProgress(String message);
    }

    /**
     * Holds one external answer. success and detailsRetour are package-visible fields, and
     * detailsRetour has no getter, so package code reads it through the field.
     */
    public static class ResultControleExterne {

        private String message;
        boolean success;
        DetailsRetour detailsRetour;

        public ResultControleExterne(boolean success, DetailsRetour detailsRetour, String message){
            this.success = success;
            this.detailsRetour = detailsRetour;
            this.message = message;
        }

        public boolean getSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
