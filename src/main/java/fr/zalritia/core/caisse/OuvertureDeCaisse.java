/*
 * Opens the cash register on a background thread. It validates the opening count, records an
 * optional opening float as an apport operation, then marks the terminal and drawer open and
 * reports to an OuvertureValidationListener. Each asynchronous callback step becomes a sequential
 * one through LockableObject: the value handed to lockTask.release is read back as the return of
 * LockableObject.start. The ControleDeCaisseOuverture held here is validated first and then passed
 * to the apport operation, so both steps work on the same object.
 */
package fr.zalritia.core.caisse;

import android.content.Context;

import fr.zalritia.core.caisse.OperationsDeCaisse.OperationType;
import fr.zalritia.core.caisse.OperationsDeCaisse.ResultValidateProcess;
import fr.zalritia.core.caisse.OperationsDeCaisse.ValidateOperationProcess;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

public class OuvertureDeCaisse {

    /**
     * One instance per opening. valider validates it and ValidateOperationProcess.OuvertureApport
     * receives it, so both read the same count.
     */
    private ControleDeCaisseOuverture controleDeCaisse = new ControleDeCaisseOuverture();

    public ControleDeCaisseOuverture getControleDeCaisse() {
        return controleDeCaisse;
    }

    /**
     * Everything runs on a new thread, so the listener is called from that thread and not from the
     * caller's. apport may be null; then no float is recorded and onFinished receives a null
     * process.
     */
    public void valider(Context context, LMBVendeur vendeur, ControleDeCaisse apport, OuvertureValidationListener listener){
        Utils.ThreadUtils.createAndStart(getClass(), "valider", new Runnable() {
            // Filled from the validation callback and later passed to the NF trace in
            // ouvrirCaisse.
            private TiroirCaisseControle controle;
            // Set in onFailed before release, so it is already assigned when start returns null
            // and onError is called with it.
            private String errorMessage;
            @Override
            public void run() {
                purgeBDD();

                // Waits for one of the two callbacks to call release. The validated control comes
                // back as the result, or null on failure.
                controle = (TiroirCaisseControle) LockableObject.start(new LockableObject.ILocked() {
                    @Override
                    public void run(final LockableObject lockTask) {
                        controleDeCaisse.valider(context, vendeur, new ControleDeCaisse.IControleValidation() {

                            @Override
                            public void onSucess(TiroirCaisseControle controleValide) {
                                lockTask.release(controleValide);
                            }

                            @Override
                            public void onFailed(TiroirCaisseControle controleValide, String message) {
                                errorMessage = message;
                                lockTask.release(null);
                            }
                        });
                    }
                });

                // A failed count stops here: no float is recorded and ouvrir is not called.
                if(controle == null){
                    listener.onError(errorMessage);
                    return;
                }

                // The float is recorded before the register is opened. A failed or absent float
                // still lets the opening go ahead.
                ResultValidateProcess process = createFondDeCaisse();

                ouvrirCaisse();
                listener.onFinished(controle, process);

            }

            private ResultValidateProcess createFondDeCaisse(){
                ResultValidateProcess process = null;
                if(apport != null) {
                    TiroirCaisseOperationType.Infos infos = new TiroirCaisseOperationType.Infos();
                    // Tags the operation with the drawer's opening-transfer id under the
                    // apport_transfert_caisse type.
                    infos.addTo(TiroirCaisseOperationType.apport_transfert_caisse, String.valueOf(TerminalCaisseHolder.getInstance().getTiroirCaisse().getTiroirCaisseTransfertOuvertureID()));
                    ValidateOperationProcess validationApport = new ValidateOperationProcess.OuvertureApport(OperationType.apport, controleDeCaisse, TiroirCaisseOperationType.apport_transfert_caisse, infos);

                    // Both callbacks release the result, so success is judged afterwards by
                    // isSuccess rather than by which callback fired.
                    process = (ResultValidateProcess) LockableObject.start(new LockableObject.ILocked() {
                        @Override
                        public void run(final LockableObject lockTask) {

                            OperationsDeCaisse.validateOperation(validationApport, apport, new ValidateOperationProcess.IValidateOperationProcess() {
                                @Override
                                public void onSuccess(ResultValidateProcess result) {
                                    lockTask.release(result);
                                }

                                @Override
                                public void onError(ResultValidateProcess result) {
                                    lockTask.release(result);
                                }
                            });
                        }
                    });

                    // A failed apport is only logged with its reference. Returning null makes it
                    // look like no apport to the listener.
                    if (!process.isSuccess()) {
                        Log_Dev.caisse.w(FermetureDeCaisse.class, "validateOuverture.validateApport", process.getRef());
                        process = null;
                    }
                }
                return process;
            }

            private void ouvrirCaisse() {
                // Drops drawer content rows with a zero amount before the NF trace and the
                // opening.
                QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_contenu WHERE montant_devise = 0");
                // The fond-de-caisse event is traced only when the legislation module is active.
                // It receives the last stored control and the one just validated.
                if(Legislation.isActive()) {
                    JetNF.tracerJetFondCaisse(context, NFEvenement.TRAITEMENT_FOND_CAISSE, CaisseControleUtils.getLastCaisseControle(), controle);
                }
                ouvrir();
            }

            private void purgeBDD() {
            }
        });

    }

    /**
     * Static, so it can be called without a validation run. It sets the terminal flag, sets the
     * drawer flag only when a drawer exists, and clears the current document.
     */
    public static void ouvrir(){
        Log_Dev.caisse.i(OuvertureDeCaisse.class, "ouvrir", "Caisse ouverte");
        TerminalCaisseHolder.getInstance().setTerminalOpen(true);
        if(TerminalCaisseHolder.getInstance().hasTiroir()) {
            TerminalCaisseHolder.getInstance().getTiroirCaisse().setOpen(true);
        }
        DocHolder.getInstance().clearCurrentDoc();
    }

    /**
     * valider calls onError when the count fails, otherwise onFinished, on the worker thread in
     * both cases.
     */
    public interface OuvertureValidationListener {

        void onError(String message);
        void onFinished(TiroirCaisseControle controleValide, ResultValidateProcess process);
    }

}
