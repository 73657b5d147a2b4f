/*
 * Validates and records cash drawer operations: deposits (apport), withdrawals (prelevement) and
 * corrections. It also builds a payment-type breakdown of the drawer contents for display. A
 * ValidateOperationProcess turns a ControleDeCaisse, grouped by payment type, into a
 * TiroirCaisseOperation. That operation holds one content entry per currency total, or per
 * individual payment, after a check that enough cash remains for a withdrawal. The operation is
 * then saved locally or, when the drawer is shared, posted to the server, and the outcome reaches
 * the IValidateOperationProcess callbacks inside a ResultValidateProcess. SyntheseAffichage sums
 * the drawer contents per payment type, from the local table or from server totals, into entries
 * with percentages.
 */
package fr.zalritia.core.caisse;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBCaisseHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.caisseControle.MouvementDetail;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseApport;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseContenu;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove.SourceRef;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType.MOUVEMENT_TYPE;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaissePrelevement;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OperationsDeCaisse {

    /**
     * Runs the same steps as validateOperation, with -1 as the closing ID, on a new thread created
     * by Utils.ThreadUtils, so this method returns at once and the listener is called later from
     * that thread or from the HTTP request's listener.
     */
    public static void validateOperationInThread(final ValidateOperationProcess operationProcess, final ControleDeCaisse controleDeCaisse, final ValidateOperationProcess.IValidateOperationProcess listener) {
        Utils.ThreadUtils.createAndStart(OperationsDeCaisse.class, "validateOperation", new Runnable() {
            @Override
            public void run() {
                try {
                    operationProcess.start(-1, controleDeCaisse, listener);
                } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                    // A missing drawer only surfaces here as an exception from start; it becomes a
                    // NO_TIROIR_CAISSE error so the caller still gets a callback instead of the
                    // thread ending without one.
                    operationProcess.result.type = ResultType.NO_TIROIR_CAISSE;
                    listener.onError(operationProcess.result);
                }
            }
        });
    }

    /**
     * Convenience overload: -1 is used as the closing ID, which the base createTiroirCaisseMove
     * passes on as each move's key value.
     */
    public static void validateOperation(ValidateOperationProcess operationProcess, ControleDeCaisse controleDeCaisse, ValidateOperationProcess.IValidateOperationProcess listener) {
        validateOperation(-1, operationProcess, controleDeCaisse, listener);
    }


    /**
     * Synchronous entry point; tiroirCaisseFermetureID becomes the key value of each move built by
     * the base process, while Correction takes the first existing move's key value instead.
     */
    public static void validateOperation(long tiroirCaisseFermetureID, ValidateOperationProcess operationProcess, ControleDeCaisse controleDeCaisse, ValidateOperationProcess.IValidateOperationProcess listener) {
        try {
            operationProcess.start(tiroirCaisseFermetureID, controleDeCaisse, listener);
        } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
            operationProcess.result.type = ResultType.NO_TIROIR_CAISSE;
            listener.onError(operationProcess.result);
        }
    }

    /**
     * Unlike the other entry points, lets NoTiroirCaisseException propagate to the caller instead
     * of reporting it through the listener.
     */
    public static void testValidationOperation(ValidateOperationProcess operationProcess, ControleDeCaisse controleDeCaisse, ValidateOperationProcess.IValidateOperationProcess listener) throws TerminalCaisseHolder.NoTiroirCaisseException {
        operationProcess.start(-1, controleDeCaisse, listener);
    }

    /**
     * Kind of operation requested; each constant carries a string resource for its label, a
     * reference code, and the movement type stamped on every move created through
     * createTiroirCaisseMove.
     */
    public enum OperationType {
        apport(R.string.apport_fond, "APPORT", MOUVEMENT_TYPE.apport),
        prelevement(R.string.prelev_fond, "PRELVMNT", MOUVEMENT_TYPE.prelevement),
        correction(R.string.type_correction_erreur, "CORRECTION", MOUVEMENT_TYPE.correction);

        public int resId;
        public String refMotif;
        public TiroirCaisseMoveType.MOUVEMENT_TYPE mouvementType;

        OperationType(int resId, String refMotif, TiroirCaisseMoveType.MOUVEMENT_TYPE mouvementType) {
            this.resId = resId;
            this.refMotif = refMotif;
            this.mouvementType = mouvementType;
        }

        public String getLib(Context context) {
            return context.getString(resId);
        }
    }

    /**
     * Template for validating one operation: start drives the fixed sequence of steps, and
     * subclasses only change behaviour through the protected hooks below.
     */
    public abstract static class ValidateOperationProcess {
        protected OperationType operationType;
        protected TiroirCaisseOperationType tiroirCaisseOperationType;
        protected TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos;
        protected ControleDeCaisse controleDeCaisse;
        /**
         * Filled in place by each step and handed to the listener on success or error; start does
         * not reset it between runs.
         */
        private ResultValidateProcess result = new ResultValidateProcess();

        protected ValidateOperationProcess(OperationType operationType, TiroirCaisseOperationType tiroirCaisseOperationType, TiroirCaisseOperationType.Infos infos) {
            this.operationType = operationType;
            this.tiroirCaisseOperationType = tiroirCaisseOperationType;
            this.tiroirCaisseOperationInfos = infos;
        }

        /**
         * Lets the caller replace the infos after construction; start reads them when it calls
         * addInfos.
         */
        public void setTiroirCaisseOperationInfos(TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos) {
            this.tiroirCaisseOperationInfos = tiroirCaisseOperationInfos;
        }

        /**
         * Order: reject a null operation type, build a withdrawal or deposit operation, let it
         * check its infos, stamp user and current date, turn each payment-type control into
         * contents, then save or send. The first failing step reports through onError and returns,
         * so validate is not reached and the partly filled operation is neither saved nor sent.
         */
        private void start(long tiroirCaisseFermetureID, ControleDeCaisse controleDeCaisse, IValidateOperationProcess listener) throws TerminalCaisseHolder.NoTiroirCaisseException {
            if (tiroirCaisseOperationType == null) {
                result.type = ResultType.MISSING_TYPE;
                listener.onError(result);
                return;
            }
            TiroirCaisseOperation operation;
            // Withdrawals build a TiroirCaissePrelevement and everything else a
            // TiroirCaisseApport; for Correction the choice depends on the type of the first
            // corrected move.
            if (isPrelevement()) {
                Log_Dev.caisse.i(getClass(), "start", "create prelevement");
                operation = new TiroirCaissePrelevement(tiroirCaisseOperationType);
            } else {
                Log_Dev.caisse.i(getClass(), "start", "create apport");
                operation = new TiroirCaisseApport(tiroirCaisseOperationType);
            }
            // addInfos checks the infos against the operation type; its failure type is copied
            // into the result unchanged.
            TiroirCaisseOperationType.ResultEvaluate evaluate = operation.addInfos(tiroirCaisseOperationType, tiroirCaisseOperationInfos);
            if (!evaluate.success) {
                result.type = evaluate.type;
                listener.onError(result);
                return;
            }

            Log_Dev.caisse.i(getClass(), "start", "set user ID : " + VendeurHolder.getCurrentID());
            operation.setUserID(VendeurHolder.getCurrentId());

            operation.setDate(new Date());
            // Controls are processed in the order getControlesReglementType returns them; contents
            // added for earlier payment types remain in the operation when a later one fails.
            for (ControleReglementType controleByReg : controleDeCaisse.getControlesReglementType()) {
                if (!validateControleDetail(tiroirCaisseFermetureID, controleByReg, operation)) {
                    //ResultValidateProcess result déjà rempli
                    listener.onError(result);
                    return;
                }
            }

            validate(operation, listener);
        }

        //si le return est faux  result est remplit
        private final boolean validateControleDetail(long tiroirCaisseFermetureID, ControleReglementType controleByReg, TiroirCaisseOperation operation) throws TerminalCaisseHolder.NoTiroirCaisseException {
            // A withdrawal whose control lists individual payments gets one move per payment;
            // every other case gets one move per currency total from getTotalsByDevises.
            if (isPrelevement() && !controleByReg.getReglements().isEmpty()) {
                Log_Dev.caisse.d(getClass(), "validateControleDetail", "Validation d'un prelevement de cheques");
                validatePrelevementCheques(tiroirCaisseFermetureID, controleByReg, operation);
            } else {

                for (Map.Entry<Long, BigDecimal> totalByDevise : controleByReg.getTotalsByDevises().entrySet()) {
                    long idDevise = totalByDevise.getKey();
                    BigDecimal montant = totalByDevise.getValue();

                    Log_Dev.caisse.d(getClass(), "validateControleDetail", "Validation d'un detail de devise");


                    // In Correction, ignoreIfZero is false, so a zero entry still goes through
                    // applyModification, which can turn it into a non-zero difference against the
                    // existing moves.
                    if (!ignoreIfZero() || montant.compareTo(BigDecimal.ZERO) != 0) {
                        TiroirCaisseMove movement = validateDeviseDetail(tiroirCaisseFermetureID, controleByReg, idDevise, montant, operation);
                        if (movement == null)
                            return false;
                    }
                }
            }
            return true;
        }

        /**
         * Builds one move per listed payment, with the amount forced negative, so 45.00 and -45.00
         * both become -45.00. Unlike validateDeviseDetail, neither the cash sufficiency check nor
         * applyModification is applied here.
         */
        private final void validatePrelevementCheques(long tiroirCaisseFermetureID, ControleReglementType controleByReg, TiroirCaisseOperation operation) throws TerminalCaisseHolder.NoTiroirCaisseException {
            long idReglementType = controleByReg.getReglementTypeID();
            for (ControleReglement reglements : controleByReg.getReglements()) {
                BigDecimal montantTotal = reglements.getMontant().abs().negate();

                // Création de tiroir caisse move
                TiroirCaisseMove move = createTiroirCaisseMove(montantTotal, reglements.getDeviseID(), idReglementType, tiroirCaisseFermetureID);

                // The origin payment is identified by its UUID when one is set, otherwise by its
                // numeric ID; only one of the two keys is stored on the move.
                if (StringUtils.isNotBlank(reglements.getUuidReglement())) {
                    move.addInfoSupp("uuid_reglement_origine", reglements.getUuidReglement());
                } else {
                    move.addInfoSupp("id_reglement_origine", reglements.getIdReglement());
                }

                move.addInfoSupp("operateur_reglement", reglements.getOperateurReglement());
                move.addInfoSupp("code_barre_reglement", reglements.getCodeBarreReglement());

                // On lui ajoute à l'opération
                TiroirCaisseContenu contenu;
                if (isPrelevement()) {
                    contenu = new TiroirCaissePrelevement.TiroirCaissePrelevementContenu(move, idReglementType);
                } else {
                    contenu = new TiroirCaisseApport.TiroirCaisseApportContenu(move, idReglementType);
                }
                operation.addContenu(contenu);
                Log_Dev.caisse.d(getClass(), "validateControleDetail", "Ajout d'un tiroir caisse contenu de " + montantTotal.toPlainString());

            }
        }

        /**
         * Builds the move for one currency total: sign the amount, let the subclass adjust it,
         * check cash for a withdrawal, attach the counted denominations, and add the move to the
         * operation. Returns null only on insufficient cash, with result already filled.
         */
        private final TiroirCaisseMove validateDeviseDetail(long tiroirCaisseFermetureID, ControleReglementType controleReglement, long idDevise, BigDecimal montant, TiroirCaisseOperation operation) throws TerminalCaisseHolder.NoTiroirCaisseException {
            long idReglementType = controleReglement.getReglementTypeID();
            // Both the incoming and outgoing cash payment type IDs count as cash; the cash check
            // and Correction's adjustment both depend on this flag.
            boolean isEspece = (idReglementType == ReglementType.getEspeceEntrantID()) || (idReglementType == ReglementType.getEspeceSortantID());
            // Withdrawal amounts are made negative before the adjustment, so a withdrawal of 50
            // enters applyModification as -50 whatever sign the control held.
            BigDecimal montantAvecPrevalidation = applyModification(isPrelevement() ? montant.abs().negate() : montant, idReglementType, isEspece);

            // The cash check runs only for cash withdrawals on a non-shared drawer; in shared mode
            // no local check is made before sending.
            if (isEspece && isPrelevement() && !TerminalCaisseHolder.getInstance().isCaissePartage()) {
                BigDecimal especesTheo = getEspecesAvantPrelevement(idDevise);
                Log_Dev.caisse.i(getClass(), "validateDeviseDetailEspeces", "especes theo idDevise : " + idDevise + " > " + especesTheo.toPlainString());
                // Example: 120 of theoretical cash and a withdrawal adjusted to -150 give -30,
                // which is below zero, so the step fails with MONNAIE_INSUFFISANTE. A result of
                // exactly 0 is accepted.
                BigDecimal especeTheoAvecCalculPrevalidation = especesTheo.add(montantAvecPrevalidation);

                if (especeTheoAvecCalculPrevalidation.compareTo(BigDecimal.ZERO) < 0) {
                    result.type = ResultType.MONNAIE_INSUFFISANTE;
                    // The currency symbol is inserted into the error message later by
                    // ResultValidateProcess.getMessage.
                    result.param = LMBDevise.getByID(idDevise).getSymbole();
                    return null;
                }
            }

            TiroirCaisseMove move = createTiroirCaisseMove(montantAvecPrevalidation, idDevise, idReglementType, tiroirCaisseFermetureID);

            // Each control element, a quantity with its total value, becomes one MouvementDetail,
            // so the move keeps the denomination breakdown next to its total.
            List<ControleReglementElement> globalElements = controleReglement.getControleByDevise(idDevise);
            DeviseDetail dd = new DeviseDetail(idDevise);
            for (ControleReglementElement global : globalElements) {
                int nb = global.getQuantite();
                BigDecimal valeurTotale = global.getMontant();
                MouvementDetail md = new MouvementDetail(idDevise,
                        idReglementType,
                        nb,
                        valeurTotale);
                dd.addMove(md);
            }
            move.setDetails(dd);


            TiroirCaisseContenu contenu;
            if (isPrelevement()) {
                contenu = new TiroirCaissePrelevement.TiroirCaissePrelevementContenu(move, idReglementType);
            } else {
                contenu = new TiroirCaisseApport.TiroirCaisseApportContenu(move, idReglementType);
            }
            operation.addContenu(contenu);
            return move;
        }

        /**
         * Default rule: only the prelevement operation type counts as a withdrawal; Correction
         * overrides this.
         */
        protected boolean isPrelevement() {
            return operationType == OperationType.prelevement;
        }

        /**
         * The default cash reference is the drawer's theoretical cash for the currency;
         * FermeturePrelevement uses the counted closing cash instead.
         */
        protected BigDecimal getEspecesAvantPrelevement(long deviseID) {
            return TiroirCaisseContenu.getEspecesTheo(deviseID);
        }

        /**
         * keyValue is the closing ID passed to validateOperation (-1 when there is none), and each
         * move is tagged with the transfer source.
         */
        protected TiroirCaisseMove createTiroirCaisseMove(BigDecimal montant, long deviseID, long idReglementType, long keyValue) {
            return TiroirCaisseMove.create(montant,
                    deviseID,
                    idReglementType,
                    operationType.mouvementType,
                    SourceRef.transfert,
                    keyValue);
        }

        /**
         * A shared drawer posts the operation to the server and reports from the HTTP callbacks.
         * Otherwise the operation is saved and sent locally and success is reported at once, with
         * the moves and operation attached.
         */
        private final void validate(TiroirCaisseOperation operation, IValidateOperationProcess resultValidateListener) {
            if (TerminalCaisseHolder.getInstance().isCaissePartage()) {
                Log_Dev.caisse.i(getClass(), "validate", "Mode TC partagé");
                switch (operationType) {
                    case apport:
                        sendOperationToLMB(operation, resultValidateListener, ApiUtil.APIs.CAISSE_APPORT.toString(), ResultType.APPORT_SUCCESS);
                        break;
                    case prelevement:
                        sendOperationToLMB(operation, resultValidateListener, ApiUtil.APIs.CAISSE_PRELEVEMENT.toString(), ResultType.PRELEVEMENT_SUCCESS);
                        break;
                    case correction:
                        // La correction n'est pas envoyée en mode caisse partagée
                        result.type = ResultType.ERROR;
                        resultValidateListener.onError(result);
                        break;
                }
            } else {
                Log_Dev.caisse.i(getClass(), "validate", "Mode TC non partagé");
                operation.saveAndSend();
                //Dans tous les cas, l'operation c'est passé le message de success est le mm, seul le type diffère
                result.type = ResultType.SUCCESS;
                switch (operationType) {
                    case apport:
                        result.type = ResultType.APPORT_SUCCESS;
                        break;
                    case prelevement:
                        result.type = ResultType.PRELEVEMENT_SUCCESS;
                        break;
                    case correction:
                        result.type = ResultType.CORRECTION_SUCCESS;
                        break;
                }
                // Setting moves is what makes ResultValidateProcess.isSuccess return true; the
                // error paths in this class never set it.
                result.moves = operation.getTiroirCaisseMoves();
                result.operation = operation;
                resultValidateListener.onSuccess(result);
            }
        }

        /**
         * suffixApi selects the API endpoint and successSend is the result type reported on a
         * successful response; the operation itself is passed to executePost.
         */
        private void sendOperationToLMB(final TiroirCaisseOperation operation, final IValidateOperationProcess resultValidateListener, final String suffixApi, final ResultType successSend) {
            try {
                final Long tiroirId = TerminalCaisseHolder.getInstance().getTiroirId();
                Log_Dev.caisse.i(getClass(), "validate", "Appel de l'API LMB CAISSE " + suffixApi + " pour le tiroir caisse " + tiroirId);
                new LMBCaisseHttpRequest(suffixApi, tiroirId, new httpResponseListenerNew() {
                    @Override
                    public void onFailed(int code, String message) {
                        Log_Dev.caisse.w(OperationsDeCaisse.class, "validate#onFailed", "Echec lord de l'appel api : caisse" + suffixApi + " code " + code + " meessage " + message);
                        // The server code and message are turned into a readable text; getRef then
                        // returns that text ahead of the type's reference.
                        result.message = LMBCaisseHttpRequest.getMessage(CommonsCore.getContext(), code, message);
                        result.type = ResultType.ERROR;
                        resultValidateListener.onError(result);
                    }

                    @Override
                    public void onSuccess(HttpResponseNew hrn) {
                        Log_Dev.caisse.i(OperationsDeCaisse.class, "validate", "L'envoi de " + suffixApi + " du tiroir caisse " + String.valueOf(tiroirId) + " s'est déroulé correctement");
                        result.type = successSend;
                        result.moves = operation.getTiroirCaisseMoves();
                        result.operation = operation;
                        resultValidateListener.onSuccess(result);
                    }
                }).executePost(operation);
            } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                Log_Dev.caisse.w(OperationsDeCaisse.class, "validate", "Pas de tiroir caisse sur le terminal");
                result.type = ResultType.ERROR;
                resultValidateListener.onError(result);
            }
        }

        /**
         * Hook called with the already signed amount, before the cash check and before the move is
         * built; the default returns it unchanged.
         */
        protected BigDecimal applyModification(BigDecimal montant, long idReglementType, boolean isEspece) {
            return montant;
        }

        // Si vrai, les montants nuls ne génèrent pas de mouvement
        protected boolean ignoreIfZero() {
            return true;
        }

        /**
         * Uses every default hook unchanged.
         */
        public static class Classic extends ValidateOperationProcess {
            public Classic(OperationType operationType,
                           TiroirCaisseOperationType tiroirCaisseOperationType,
                           TiroirCaisseOperationType.Infos infos) {
                super(operationType, tiroirCaisseOperationType, infos);
            }
        }

        /**
         * Recomputes amounts against existing moves. caisseMoves must not be empty, because its
         * first move decides whether this is a withdrawal and supplies the key value of the new
         * moves.
         */
        public static class Correction extends ValidateOperationProcess {
            private final List<TiroirCaisseMove> caisseMoves;

            public Correction(List<TiroirCaisseMove> caisseMoves,
                              TiroirCaisseOperationType.Infos infos) {
                super(OperationType.correction, TiroirCaisseOperationType.correction, infos);
                this.caisseMoves = caisseMoves;
            }

            @Override
            protected boolean isPrelevement() {
                // List.get(0) throws IndexOutOfBoundsException when the list of corrected moves is
                // empty.
                return caisseMoves.get(0).getType() == MOUVEMENT_TYPE.prelevement;
            }

            @Override
            protected BigDecimal applyModification(BigDecimal montant, long idReglementType, boolean isEspece) {
                for (TiroirCaisseMove move : caisseMoves) {
                    if (move.getSourceRef() == SourceRef.controle) {

                        if (isEspece) {
                            montant = montant.subtract(move.getDeviseDetails().getTotalEspeces().abs());
                        } else {
                            montant = montant.subtract(move.getDeviseDetails().getTotal(idReglementType).abs());
                        }
                    } else {
                        if (isPrelevement()) { //Si on a un prélèvement le montantDevise est negatif
                            // Example: an old withdrawal of -80 and a newly entered 50, which
                            // arrives here as -50, give 80 - 50 = 30.
                            montant = move.getMontantDevise().abs().subtract(montant.abs());
                        } else {
                            if (move.isCorrection()) {
                                // Earlier corrections are compared through the cash total of their
                                // detail rather than through their amount.
                                montant = montant.subtract(move.getDeviseDetails().getTotalEspeces().abs());
                            } else {
                                // Example: an old deposit of 80 and a new entry of 50 give 50 - 80
                                // = -30.
                                montant = montant.subtract(move.getMontantDevise().abs());
                            }
                        }
                    }
                }
                return montant;
            }

            @Override
            protected TiroirCaisseMove createTiroirCaisseMove(BigDecimal montant, long idDevise, long idReglementType, long keyValue) {
                // Ignores keyValue: the move is linked to the first corrected move's key value and
                // tagged with the caisseMove source.
                return TiroirCaisseMove.create(montant,
                        idDevise,
                        idReglementType,
                        operationType.mouvementType,
                        SourceRef.caisseMove,
                        caisseMoves.get(0).getKeyValue());
            }

            //Dans cette classe je ne veux pas m'arrêter si le total est à zero.
            @Override
            protected boolean ignoreIfZero() {
                return false;
            }

        }

        /**
         * Withdrawal at closing: the cash check compares against the cash counted in the closing
         * control instead of the drawer's theoretical cash.
         */
        public static class FermeturePrelevement extends ValidateOperationProcess {
            private final ControleDeCaisseFermeture controleDeCaisseFermeture;

            public FermeturePrelevement(OperationType operationType,
                                        ControleDeCaisseFermeture controleDeCaisseFermeture,
                                        TiroirCaisseOperationType tiroirCaisseOperationType,
                                        TiroirCaisseOperationType.Infos infos) {
                super(operationType, tiroirCaisseOperationType, infos);
                this.controleDeCaisseFermeture = controleDeCaisseFermeture;
            }

            @Override
            protected BigDecimal getEspecesAvantPrelevement(long deviseID) {
                // Reads the incoming cash payment type's total for the currency; the outgoing cash
                // type's total is not added.
                return controleDeCaisseFermeture.getControleReglementType(ReglementType.getEspeceEntrantID()).getTotalByDevise(deviseID);
            }
        }

        /**
         * Overrides no hook, so it validates exactly like Classic.
         */
        public static class OuvertureApport extends ValidateOperationProcess {
            private ControleDeCaisse controleDeCaisse;

            public OuvertureApport(OperationType operationType,
                                   ControleDeCaisse controleDeCaisse,
                                   TiroirCaisseOperationType tiroirCaisseOperationType,
                                   TiroirCaisseOperationType.Infos infos) {
                super(operationType, tiroirCaisseOperationType, infos);
                this.controleDeCaisse = controleDeCaisse;
            }
        }

        /**
         * Receives the process's shared result object; each error and success path fills in its
         * fields before making the call.
         */
        public interface IValidateOperationProcess {
            void onSuccess(ResultValidateProcess result);

            void onError(ResultValidateProcess result);
        }
    }


    public interface ResultValidateListener {
        void onFinish(ResultValidateProcess result);
    }

    /**
     * Outcome of a validation: message is only set from a server failure, and param only for
     * insufficient cash.
     */
    public static class ResultValidateProcess {
        public String message = null;
        public ResultType type;
        public List<TiroirCaisseMove> moves;
        public Object param;
        public TiroirCaisseOperation operation;

        public String getMessage(Context context) {
            try {
                // Formats the type's message and inserts param when it is set; any exception, such
                // as one caused by a null type, yields an empty string.
                return param != null ? CommonsCore.getResourceString(context, type.messageID, param.toString()) : CommonsCore.getResourceString(context, type.messageID);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Priority: the server message, then the type's reference, then "UNKNOWN ERROR" when no
         * type was set.
         */
        public String getRef() {
            if (StringUtils.isNotBlank(message)) {
                return message;
            }
            if (type == null) {
                return "UNKNOWN ERROR";
            } else {
                return type.ref;
            }
        }

        /**
         * Success is judged by moves being set rather than by the type, since only the success
         * paths fill moves.
         */
        public boolean isSuccess() {
            return moves != null;
        }
    }

    /**
     * Result kinds held as shared static instances, each pairing a reference code with a message
     * resource; validate assigns these instances directly.
     */
    public static class ResultType {
        public String ref;
        public int messageID;

        public ResultType(String ref, int messageID) {
            this.ref = ref;
            this.messageID = messageID;
        }

        public String getMessage(Context context) {
            return CommonsCore.getResourceString(context, messageID);
        }

        public static ResultType SUCCESS = new ResultType("SUCCESS", R.string.success);
        public static ResultType CORRECTION_SUCCESS = new ResultType("CORRECTION_SUCCESS", R.string.correction_done);
        public static ResultType APPORT_SUCCESS = new ResultType("APPORT_SUCCESS", R.string.apport_fond_added);
        public static ResultType PRELEVEMENT_SUCCESS = new ResultType("PRELEVEMENT_SUCCESS", R.string.prelev_fond_added);
        public static ResultType ERROR = new ResultType("ERROR", R.string.error_occur);
        public static ResultType MISSING_TYPE = new ResultType("MISSING_TYPE", R.string.validation_operation_missing_type);
        public static ResultType MONNAIE_INSUFFISANTE = new ResultType("MONNAIE_INSUFFISANTE", R.string.pas_assez_monnaie);
        public static ResultType NO_TIROIR_CAISSE = new ResultType("NO_TIROIR_CAISSE", R.string.no_tiroir_caisse);

    }

    /**
     * Payment-type breakdown of the drawer contents: each row in liste carries a sum under SUM and
     * an id_reglement_type, and generate turns the rows into entries with percentages.
     */
    public static class SyntheseAffichage {

        private static final String SUM = "sum";
        private BigDecimal total = BigDecimal.ZERO;
        private List<SyntheseEntry> entries = new ArrayList<SyntheseEntry>();
        private List<HashMap<String, Object>> liste;

        /**
         * Local source: the cash rows come first, then every other payment type, each summed per
         * payment type for the terminal's drawer.
         */
        public SyntheseAffichage() {
            liste = QueryExecutor.rawSelect(generateSqlEspeceEnCaisse());
            liste.addAll(QueryExecutor.rawSelect(generateSqlReglementsWithoutEspece()));
        }

        /**
         * Server source: each total is converted from its currency into the current currency so
         * all sums share one unit; totals in an unknown currency are logged and skipped.
         */
        public SyntheseAffichage(TiroirCaisseFromLMB tiroirCaisseFromLMB) {
            liste = new ArrayList<HashMap<String, Object>>();
            for(TiroirCaisseFromLMB.TotalFromLMB totalFromLMB : tiroirCaisseFromLMB.getTotalFromLMBList()){
                HashMap<String, Object> element = new HashMap<String, Object>();
                long idDevise = totalFromLMB.getIdDevise();
                LMBDevise devise = LMBDevise.getByID(idDevise);

                if(devise != null){
                    element.put(SUM, devise.convertir(totalFromLMB.getMontant(), DeviseHolder.getInstance().getCurrentDevise()));
                    element.put("id_reglement_type", totalFromLMB.getIdReglementType());
                    element.put("id_devise", idDevise);
                    liste.add(element);
                } else {
                    Log_Dev.caisse.w(OperationsDeCaisse.class, "SyntheseAffichage", "Devise " + idDevise + " non présente en caisse");
                }
            }
        }

        private String generateSqlEspeceEnCaisse() {
            // Sums the montant column over both cash payment types, grouped by type, so it yields
            // at most two rows; the drawer filter is appended only when the terminal reports a
            // drawer ID.
            String query = "SELECT SUM(montant) AS " + SUM + ", * " +
                    "FROM tiroir_caisses_contenu" +
                    " WHERE id_reglement_type IN (" + ReglementType.getEspeceEntrantID() + "," + ReglementType.getEspeceSortantID() + ")";
            try {
                query += " AND id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirId();
            } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                e.printStackTrace();
            }

            query += " GROUP BY id_reglement_type";
            return query;
        }

        private String generateSqlReglementsWithoutEspece() {
            // Same sum for every non-cash payment type, giving one row per type.
            String query = "SELECT *, SUM(montant) AS " + SUM + " " +
                    "FROM tiroir_caisses_contenu" +
                    " WHERE id_reglement_type != " + ReglementType.getEspeceEntrantID() + " AND id_reglement_type != " + ReglementType.getEspeceSortantID();
            try {
                query += " AND id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirId();
            } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                e.printStackTrace();
            }

            query += " GROUP BY id_reglement_type";

            return query;
        }

        /**
         * total is the sum of all rows, negative ones included. Only positive non-cash rows become
         * entries, and the merged cash entry is added last. percent is 100 × value / total,
         * rounded HALF_UP to two decimals, or 0 when total is 0.
         */
        public SyntheseAffichage generate() {

            // Calcul du total
            for (HashMap<String, Object> map : liste) {
                total = total.add(GetterUtil.getBigDecimal(map.get(SUM)));
            }

            // Example: a total of 500 gives a threshold of 45, so a row summing 40 keeps an empty
            // label while one summing 60 is labelled.
            BigDecimal marge = total.multiply(new BigDecimal(".09"));

            SyntheseEntry monnaie = null;

            for (HashMap<String, Object> map : liste) {
                BigDecimal sum = GetterUtil.getBigDecimal(map.get(SUM));
                if (sum.compareTo(BigDecimal.ZERO) != 0) {
                    long id_type_reglement = GetterUtil.getLong(map.get("id_reglement_type"));
                    ReglementType type = ReglementType.get(id_type_reglement);
                    String label = "";
                    // Sous 9 % du total, l'entrée n'a pas d'étiquette
                    if (sum.compareTo(marge) >= 0) {
                        // Spaces become line breaks so the label can wrap over several lines.
                        label = type.getLibelle().replace(" ", "\n");
                    }
                    // Les espèces (entrant et sortant) sont cumulées dans une seule entrée
                    SyntheseEntry currentMonnaie = monnaie;
                    if (id_type_reglement == ReglementType.getEspeceEntrantID() || id_type_reglement == ReglementType.getEspeceSortantID()) {
                        // The first cash row opens the merged entry and the next one is added to
                        // it. If the combined value is zero or below, the entry is dropped: for
                        // example, 100 incoming and -100 outgoing leave no cash entry.
                        if (monnaie == null) {
                            currentMonnaie = new SyntheseEntry(sum.floatValue(), label, type.getLibelle());
                        } else {
                            currentMonnaie.value += sum.floatValue();
                            if (currentMonnaie.value <= 0) {
                                currentMonnaie = null;
                            }
                        }
                        monnaie = currentMonnaie;
                    } else if (sum.compareTo(BigDecimal.ZERO) > 0) {
                        entries.add(new SyntheseEntry(sum.abs().floatValue(), label, type.getLibelle()));
                    }
                }
            }

            if (monnaie != null) {
                entries.add(monnaie);
            }

            BigDecimal cent = new BigDecimal(100);
            for (SyntheseEntry entry : entries) {
                // Example: a total of 200 and a cash entry of 50 give 5000 / 200 = 25.00.
                BigDecimal p = cent.multiply(new BigDecimal(entry.value));
                if (total.compareTo(BigDecimal.ZERO) != 0) {
                    entry.percent = p.divide(total, 2, RoundingMode.HALF_UP);
                } else {
                    entry.percent = BigDecimal.ZERO;
                }
            }
            return this;
        }

        public BigDecimal getTotal() {
            return total;
        }

        public List<SyntheseEntry> getEntries() {
            return entries;
        }

        /**
         * One slice of the breakdown: the value as a float, a label that may be empty, the full
         * payment-type name, and percent, which stays null until generate sets it.
         */
        public static class SyntheseEntry {
            private float value;
            private String label;
            private String libelle;
            private BigDecimal percent;

            public SyntheseEntry(float value, String label, String libelle) {
                this.value = value;
                this.label = label;
                this.libelle = libelle;
            }

            public float getValue() {
                return value;
            }

            public String getLabel() {
                return label;
            }

            public String getLibelle() {
                return libelle;
            }

            public BigDecimal getPercent() {
                return percent;
            }
        }

    }

    /**
     * Plain holder of a count, label, amount, currency and payment type, with no behaviour of its
     * own.
     */
    public static class Move {
        public int nb;
        public String label;
        public BigDecimal value;
        public LMBDevise devise;
        public ReglementType type;

        public Move(int nb, String label, BigDecimal value, LMBDevise devise, ReglementType type) {
            this.nb = nb;
            this.label = label;
            this.value = value;
            this.devise = devise;
            this.type = type;
        }
    }
}
