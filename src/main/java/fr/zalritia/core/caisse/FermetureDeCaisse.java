/*
 * Closes the cash register in several steps. The closing count is validated first; then the cash
 * left in the drawer is brought back to the opening float given as fondDeCaisse, using an apport,
 * a prélèvement or both; the caisse is marked closed only after that. Drawer totals come from the
 * shared controleDeCaisse field and target amounts come from fondDeCaisse, one comparison per
 * active currency and payment type. Each step passes its result to the next through callbacks, so
 * the listener's onFinished is reached only after the control and the fund operations have all
 * succeeded, and any failure on the way ends in onFailed.
 */
package fr.zalritia.core.caisse;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation.TiroirCaisseOperationType;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class FermetureDeCaisse {

    /**
     * The drawer count that every comparison reads and that gets passed into the apport and
     * prélèvement processes. Callers reach it through getControleDeCaisse to fill it in before
     * calling valider.
     */
    private final ControleDeCaisseFermeture controleDeCaisse = new ControleDeCaisseFermeture();

    public void ignoreControle(){
        controleDeCaisse.ignore();
    }

    public ControleDeCaisseFermeture getControleDeCaisse() {
        return controleDeCaisse;
    }

    /**
     * The whole sequence is run through Utils.ThreadUtils.createAndStart, and the listener is
     * called from inside these nested callbacks rather than on return from this method.
     */
    public void valider(Context context, LMBVendeur vendeur, CaisseDetails fondDeCaisse, ControleDeCaisse prelevementFond, FermetureValidationListener listener){
        Utils.ThreadUtils.createAndStart(getClass(), "valider", new Runnable() {
            @Override
            public void run() {
                // Only a control that validates successfully leads on to the fund operations, and
                // its key is used as the clôture id for them.
                controleDeCaisse.valider(context, vendeur, new ControleDeCaisse.IControleValidation() {
                    @Override
                    public void onSucess(TiroirCaisseControle cloturedControle) {

                        validerFondDeCaisse(cloturedControle.getKeyValue(), fondDeCaisse, prelevementFond, new OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess() {
                            @Override
                            public void onSuccess(OperationsDeCaisse.ResultValidateProcess resultValidateProcess) {
                                //Opération fond de caisse validée -> fermeture de la caisse
                                fermerCaisse(context, cloturedControle);
                                // The caisse is closed before the listener is told, so onFinished
                                // sees a closed register. When no fund operation was needed,
                                // resultValidateProcess is null.
                                listener.onFinished(new ResultValidationControle(cloturedControle, resultValidateProcess));
                            }

                            @Override
                            public void onError(OperationsDeCaisse.ResultValidateProcess resultValidateProcess) {
                                listener.onFailed(new ResultValidationControle(cloturedControle, resultValidateProcess), null);
                            }
                        });
                    }

                    @Override
                    public void onFailed(TiroirCaisseControle cloturedControle, String message) {
                        // The control itself failed, so no clôtured control is passed on and only
                        // the message is forwarded.
                        listener.onFailed(null, message);
                    }
                });
            }
        });

    }

    public void validerFondDeCaisse(long currentCloturedTiroirCaisseControleId, CaisseDetails fondDeCaisse, ControleDeCaisse prelevementFond, OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess iValidateOperationProcess){
        createFondDeCaisse(currentCloturedTiroirCaisseControleId, fondDeCaisse, prelevementFond, iValidateOperationProcess);
    }


    /**
     * Report de fond de caisse : apport et/ou prélèvement selon l'écart avec le tiroir
     */
    private void createFondDeCaisse(long cloturedControlID, CaisseDetails fondDeCaisse, ControleDeCaisse apportFond, OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess iValidateOperationProcess){
        // Without a float, the incoming control (named apportFond here) is kept and later sent as
        // a prélèvement, because resultNeg stays false.
        ControleDeCaisse prelevementFondCaisse = null;
        boolean resultNeg = false;
        if(apportFond == null){
            apportFond = null;
        }

        if(fondDeCaisse != null){
            //Apport fond de caisse
            List<Long> deviseIDs = QueryExecutor.rawSelectLongs("SELECT id_devise FROM devises WHERE active = 1");

            // The cash comparison decides resultNeg: true as soon as any active currency holds
            // less cash than its target float.
            Pair<ControleDeCaisse, Boolean> especesFondCaisse = getEspecesFondCaisse(deviseIDs, fondDeCaisse);
            apportFond = especesFondCaisse.first;
            resultNeg = especesFondCaisse.second;
            // When cash is short, the other payment types go into a separate prélèvement control
            // built from scratch. Otherwise they are merged into the same control as the cash
            // differences, which may still be null, so everything goes out as one prélèvement.
            if(apportFond != null && resultNeg) prelevementFondCaisse = getPrelevementFondCaisse(deviseIDs, fondDeCaisse, null);
            else apportFond = getPrelevementFondCaisse(deviseIDs, fondDeCaisse, apportFond);
        }
        // A short drawer triggers an apport followed by the separate prélèvement; an excess only
        // triggers one prélèvement. When every amount already equals the float, nothing is created
        // and the process reports success with a null result.
        if(apportFond != null){
            Log_Dev.caisse.i(getClass(), "createFondDeCaisse", "Opération de création de fond de caisse non null");
            if(resultNeg){
                apportCloture(cloturedControlID, apportFond, prelevementFondCaisse , iValidateOperationProcess);
            }else{
                prelevementCloture(cloturedControlID, apportFond, iValidateOperationProcess);
            }
        }else{
            iValidateOperationProcess.onSuccess(null);
        }

    }

    /**
     * Récupération de l'operation -> Apport des espèces suite à la cloture
     */
    private Pair<ControleDeCaisse, Boolean> getEspecesFondCaisse(List<Long> deviseIDs, CaisseDetails fondDeCaisse){
        ControleDeCaisse resultControlDeCaisse = null;
        boolean resultNeg = false;
        //Si le montant tiroir est inférieur au fond de caisse, il faudra faire un apport
        long idTypeEspeceEntrant = ReglementType.getEspeceEntrantID();
        // This first pass only sets resultNeg, so its final value is known before any amount is
        // built. Without it, devises handled before the short one would keep their unnegated sign.
        for (long deviseID : deviseIDs) {
            if(controleDeCaisse.getControleReglementType(idTypeEspeceEntrant).getTotalByDevise(deviseID).compareTo(fondDeCaisse.getTotal(deviseID, idTypeEspeceEntrant)) < 0) resultNeg = true;
        }
        for (long deviseID : deviseIDs) {
            BigDecimal montantFond = fondDeCaisse.getTotal(deviseID, idTypeEspeceEntrant);
            ControleReglementType typeReglementTiroir = controleDeCaisse.getControleReglementType(idTypeEspeceEntrant);
            BigDecimal montantTiroir = typeReglementTiroir.getTotalByDevise(deviseID);
            //Si le montant tiroir est différent du montant fond de caisse à reporter, on créé une opération
            if(!(montantTiroir.compareTo(montantFond) == 0)){
                if(montantTiroir.compareTo(montantFond) < 0){
                    // When any devise is short, the whole control is sent as an apport, and
                    // excess amounts of other devises are negated so they are withdrawn.
                    resultNeg = true;
                }
                // The control is created only once some currency actually differs, so a drawer
                // that already matches everywhere returns a null control.
                if(resultControlDeCaisse == null) resultControlDeCaisse = new ControleDeCaisse();
                ControleReglementType typeReglementFermeture = resultControlDeCaisse.getControleReglementType(idTypeEspeceEntrant);
                // Difference rounded HALF_UP to the currency's decimals. Example: drawer 120.00
                // and float 150.00 give -30.00, which is negated to 30.00 because the cash is
                // short. With no shortage anywhere, a drawer of 200.00 against 150.00 keeps 50.00
                // to withdraw.
                BigDecimal apport = montantTiroir.subtract(montantFond).setScale(LMBDevise.getByID(deviseID).getNbDecimals(), RoundingMode.HALF_UP);
                if(resultNeg) apport = apport.negate();
                typeReglementFermeture.add(deviseID, apport, 1);
                // The drawer's individual cash payments travel with the summary amount in the
                // closing control.
                typeReglementFermeture.addReglementList(typeReglementTiroir.getReglements());
                resultControlDeCaisse.addControle(typeReglementFermeture);
            }
        }
        return new Pair<>(resultControlDeCaisse, resultNeg);
    }

    /**
     * Récupération des operation -> Prélevement de l'ensemble des autres moyens de réglement suite à la cloture
     */
    private ControleDeCaisse getPrelevementFondCaisse(List<Long> deviseIDs, CaisseDetails fondDeCaisse, ControleDeCaisse apportFond){
        ControleDeCaisse resultControlDeCaisse = apportFond;
        long idTypeEspeceEntrant = ReglementType.getEspeceEntrantID();
        List<Long> entrantsActifID = ReglementType.getEntrantsActifID();
        // Cash is skipped because getEspecesFondCaisse already handled it. Each other active
        // incoming payment type is compared, currency by currency, against its float target.
        for (long id : entrantsActifID) {
            if(id == idTypeEspeceEntrant) continue;
            for (long deviseID : deviseIDs) {
                BigDecimal montantFond = fondDeCaisse.getTotal(deviseID, id);
                ControleReglementType typeReglementTiroir = controleDeCaisse.getControleReglementType(id);
                BigDecimal montantTiroir = typeReglementTiroir.getTotalByDevise(deviseID);
                //Si le montant tiroir est différent du montant fond de caisse à reporter, on créé un prélevement
                if(!(montantTiroir.compareTo(montantFond) == 0)){
                    if(resultControlDeCaisse == null) resultControlDeCaisse = new ControleDeCaisse();
                    ControleReglementType typeReglementFermeture = resultControlDeCaisse.getControleReglementType(id);
                    //Pour les moyens de réglement autre qu'espece, on reprend les réglements du tiroir s'il y en a
                    if (!typeReglementTiroir.getReglements().isEmpty()) {
                        typeReglementFermeture.addReglementList(typeReglementTiroir.getReglements());
                    }else{
                        // With no individual payments to carry over, a single line of drawer minus
                        // float is added, for example 80.00 - 0.00 = 80.00. It is never negated,
                        // so a drawer that holds less than the float gives a negative line.
                        typeReglementFermeture.add(deviseID, montantTiroir.subtract(montantFond).setScale(LMBDevise.getByID(deviseID).getNbDecimals(), RoundingMode.HALF_UP), 1);
                    }
                    resultControlDeCaisse.addControle(typeReglementFermeture);
                }
            }
        }
        return resultControlDeCaisse;
    }


    private void apportCloture(long cloturedControlID, ControleDeCaisse apportFond, ControleDeCaisse prelevementFond, OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess iValidateOperationProcess){
        ////////////////////// Espece Entrante ////////////////////////
        OperationsDeCaisse.OperationType operationType = OperationsDeCaisse.OperationType.apport;
        TiroirCaisseOperationType type = TiroirCaisseOperationType.apport_transfert_ouverture;
        TiroirCaisseOperationType.Infos infos = new TiroirCaisseOperationType.Infos();
        // The apport is linked to the tiroir's opening-transfer id, whereas the prélèvement in
        // prelevementCloture uses the closing-transfer id.
        String operationReference = String.valueOf(TerminalCaisseHolder.getInstance().getTiroirCaisse().getTiroirCaisseTransfertOuvertureID());
        infos.addTo(type, operationReference);
        OperationsDeCaisse.ValidateOperationProcess.OuvertureApport apportFondDeCaisse = new OperationsDeCaisse.ValidateOperationProcess.OuvertureApport(operationType, controleDeCaisse, type, infos);
        // The apport must succeed before the prélèvement is attempted. Once the apport fails, the
        // prélèvement is never tried and the error goes straight to the caller's callback.
        OperationsDeCaisse.validateOperation(cloturedControlID, apportFondDeCaisse, apportFond, new OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess() {
            @Override
            public void onSuccess(OperationsDeCaisse.ResultValidateProcess resultValidateProcess) {
                //Validation de l'apport en espèce -> Prelevement des autres moyens de réglement
                if(prelevementFond != null){
                    prelevementCloture(cloturedControlID, prelevementFond, iValidateOperationProcess);
                }else{
                    iValidateOperationProcess.onSuccess(resultValidateProcess);
                }
            }

            @Override
            public void onError(OperationsDeCaisse.ResultValidateProcess resultValidateProcess) {
                //Erreur lors de l'apport, on renvoie une erreur
                iValidateOperationProcess.onError(resultValidateProcess);
            }
        });
    }


    private void prelevementCloture(long cloturedControlID,  ControleDeCaisse prelevementFond, OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess iValidateOperationProcess){
        OperationsDeCaisse.OperationType operationType = OperationsDeCaisse.OperationType.prelevement;
        TiroirCaisseOperationType type = TiroirCaisseOperationType.prelevement_transfert_caisse;
        TiroirCaisseOperationType.Infos infos = new TiroirCaisseOperationType.Infos();
        String operationReference = String.valueOf(TerminalCaisseHolder.getInstance().getTiroirCaisse().getTiroirCaisseTransfertFermetureID());
        infos.addTo(type, operationReference);
        OperationsDeCaisse.ValidateOperationProcess.FermeturePrelevement prelevementFondDeCaisse = new OperationsDeCaisse.ValidateOperationProcess.FermeturePrelevement(operationType, controleDeCaisse, type, infos);
        // The caller's callback is passed straight through, so the outcome of this prélèvement is
        // the final outcome of the fund step.
        OperationsDeCaisse.validateOperation(cloturedControlID, prelevementFondDeCaisse, prelevementFond, iValidateOperationProcess);
    }


    /**
     * Trace le fond de caisse sur les NF si la législation est active, puis ferme la caisse
     */
    private void fermerCaisse(Context context, TiroirCaisseControle tiroirCaisseControle){
        // The NF trace records both the last caisse control and the clôtured control, and is
        // written before the register is marked closed.
        if (Legislation.isActive()) {
            JetNF.tracerJetFondCaisse(context, NFEvenement.TRAITEMENT_FOND_CAISSE, CaisseControleUtils.getLastCaisseControle(), tiroirCaisseControle);
        }
        FermetureDeCaisse.fermer();
    }

    /**
     * Fermeture caisse logique
     */
    public static void fermer() {

        Log_Dev.caisse.i(FermetureDeCaisse.class, "fermer", "Caisse fermée");
        // Marking the tiroir closed and clearing the current document are done together, so no
        // document stays open on a closed register.
        TerminalCaisseHolder.getInstance().getTiroirCaisse().setOpen(false);
        // Réinitialisation du doc courant
        DocHolder.getInstance().clearCurrentDoc();
    }


    //////////////////////////// Classe de passage de resultat /////////////////////////////
    public static class ResultValidationControle{
        /**
         * Either field may be null: the control after a control failure, and the process result
         * when no fund operation was required.
         */
        TiroirCaisseControle tiroirCaisseControle;
        OperationsDeCaisse.ResultValidateProcess resultValidateProcess;

        public ResultValidationControle(TiroirCaisseControle tiroirCaisseControle, OperationsDeCaisse.ResultValidateProcess resultValidateProcess) {
            this.tiroirCaisseControle = tiroirCaisseControle;
            this.resultValidateProcess = resultValidateProcess;
        }

        public TiroirCaisseControle getTiroirCaisseControle() {
            return tiroirCaisseControle;
        }

        public OperationsDeCaisse.ResultValidateProcess getResultValidateProcess() {
            return resultValidateProcess;
        }
    }

    /**
     * onFailed receives a null result when the control validation itself failed, and a filled
     * result when a fund operation failed afterwards.
     */
    public interface FermetureValidationListener {
        void onFailed(ResultValidationControle result, String message);
        void onFinished(ResultValidationControle resultValidationControle);
    }

}
