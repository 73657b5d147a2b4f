/*
 * Handles returning a deposit on an order as a negative basket line. When built from an order, the
 * amount to return drops to the amount actually paid if the order's JSON reports a positive total
 * paid below the order amount. It is valid for any nonzero amount. On a document line it adds the
 * order comment, records the return with the cancellation number and saves the row.
 */
package fr.zalritia.core.GL.CCM;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CCM_CommandeActionInfosRendreAcompte extends CCM_CommandeActionInfos {

    /**
     * Cancellation number; stays null after the order-based constructor until setNumAnnulation is
     * called.
     */
    private String numAnnulation;

    public CCM_CommandeActionInfosRendreAcompte(CCMActionsType actionsType, String refCommande, String numAnnulation, BigDecimal amt, String idSocle) {
        super(actionsType, refCommande, amt, idSocle);
        this.numAnnulation = numAnnulation;
    }

    public CCM_CommandeActionInfosRendreAcompte(CCMActionsType _actionsType, GLClientCommande _commande) {
        super(_actionsType, _commande);
        // Runs refreshInfoWith a second time with the same order, after the call made inside the
        // superclass constructor.
        refreshInfoWith(_commande);
    }

    public void setNumAnnulation(String numAnnulation) {
        this.numAnnulation = numAnnulation;
    }

    @Override
    public void refreshInfoWith(GLClientCommande _commande) {
        this.commande = _commande;
        JSONObject json = _commande.getFullJSON();

        if(json.has("total_paid")){
            String totalString = Utils.JSONUtils.getString(json, "total_paid");

            // A missing, blank or literal "null" total keeps the full amount.
            if(StringUtils.isBlank(totalString) || totalString.equals("null")){
                //Pas de paiement
                return;
            }

            BigDecimal montantR = CCM_CommandeActionFactory.computeAmount(totalString);
            BigDecimal initial = getAmt();

            // Example: an order amount of 100 with a total paid of 40 gives 40; a total paid of 0
            // or 120 keeps 100.
            if(montantR.compareTo(BigDecimal.ZERO) > 0 && montantR.compareTo(initial) < 0) {
                //Montant déjà payé inférieur au montant initial : c'est lui qu'on rend
                setAmount(montantR);
            }
        }
    }

    @Override
    public BigDecimal getQuantityForPanier() {
        // A negative quantity turns the positive unit price from generateArticle into a refund
        // line.
        return BigDecimal.ONE.negate();
    }

    @Override
    public ResultCheckValidity getValidity() {
        BigDecimal amt = getAmt();
        // Only an amount of exactly zero fails; a negative amount still counts as valid.
        if (amt.compareTo(BigDecimal.ZERO) == 0) {
            Log_Dev.ccm.w(getClass(), "getValidity", "Commande entièrement réglée");
            return new ResultCheckValidity(R.string.error_amount_equal_zero);
        }
        Log_Dev.ccm.i(getClass(), "getValidity", "Rendre accompte OK");
        return new ResultCheckValidity();
    }

    @Override
    public void addInfosToDocLine(Context context, LMBDocLineStandard dli) {
        super.addInfosToDocLine(context, dli);
        // numAnnulation can still be null here if it was never set.
        dli.addCCMRetour(getCommande(), numAnnulation);
        dli.updateRowInDatabase();
    }

    @Override
    public boolean articleMustBeEdited() {
        return true;
    }
}
