/*
 * Handles the payment of a deposit on an order. When built from an order, it records the order's
 * deposit count and switches its type to CCMPB if the order already has a positive total paid, so
 * the action counts as an additional deposit. It is valid only for a positive amount and always
 * marks its article as editable. On a document line it adds the order comment, attaches the order
 * and saves the row. A static method also supplies a fixed sample order response as JSON.
 */
package fr.zalritia.core.GL.CCM;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class CCM_CommandeActionInfosPaiementAcompte extends CCM_CommandeActionInfos {

    /**
     * Deposit number, given directly by the code-based constructor or taken from the order's
     * deposit count in refreshInfoWith.
     */
    private Integer numAcompte;

    public CCM_CommandeActionInfosPaiementAcompte(CCMActionsType actionsType, String refCommande, BigDecimal amt, int numAcompte, String idSocle) {
        super(actionsType, refCommande, amt, idSocle);
        this.numAcompte = numAcompte;
    }

    public CCM_CommandeActionInfosPaiementAcompte(CCMActionsType _actionsType, GLClientCommande _commande) {
        super(_actionsType, _commande);
    }

    @Override
    public void refreshInfoWith(GLClientCommande _commande) {
        super.refreshInfoWith(_commande);
        this.numAcompte = _commande.getNbAcompte();

        //Cas pose accompte multiples
        BigDecimal totalPaid = _commande.getTotalPaid();
        if (totalPaid.compareTo(BigDecimal.ZERO) > 0) {
            this.actionsType = CCMActionsType.CCMPB;
        }
    }

    @Override
    public boolean articleMustBeEdited() {
        return true;
    }

    @Override
    public ResultCheckValidity getValidity() {
        // A zero or negative amount means the initial deposit is already covered, so the error
        // resource is returned; for example 0 fails and 0.01 passes.
        BigDecimal amt = getAmt();
        if (amt.compareTo(BigDecimal.ZERO) <= 0) {
            Log_Dev.ccm.w(getClass(), "getValidity", "Accompte initiale déjà payé");
            return new ResultCheckValidity(R.string.accompte_init_deja_paye);
        }
       Log_Dev.ccm.i(getClass(), "getValidity", "Ok, montant " + amt);
        return new ResultCheckValidity();
    }

    @Override
    public void addInfosToDocLine(Context context, LMBDocLineStandard dli) {
        // The order of steps matters: the comment is set first, then the order is attached through
        // getCommande, which builds one from the stored fields if none was cached, and only then
        // is the row written to the database.
        super.addInfosToDocLine(context, dli);
        dli.addCCMCommande(getCommande());
        dli.updateRowInDatabase();
    }

    /**
     * Returns a fixed sample order listing as a JSON object; the string is parsed on every call,
     * and on a parse error the stack trace is printed and an empty JSON object is returned rather
     * than null.
     */
    public static JSONObject bouchon(){
        JSONObject jsonObject;
        try {
            String jsonS = "{\"content\":[{\"code\":\"7751100000333\",\"commercial_code\":\"7751100000332\",\"website\":\"7511\",\"customer\":{\"title\":\"Madame\",\"last_name\":\"Test\",\"first_name\":\"Camille\",\"email\":\"camille.test@mail.example\",\"loyalty_card_number\":\"000000\",\"fixed_phone_number\":\"0100000000\",\"mobile_phone_number\":\"0600000000\"},\"articles\":[{\"entry_number\":1,\"code\":\"99614224\",\"name\":\"Jeans 7 For All Mankind Gis\u00e8le\",\"description\":\"Jeans 7 For All Mankind Gis\u00e8le\",\"brand_name\":\"7 For All Mankind\",\"size\":\"24\",\"size_code\":null,\"color\":\"Bleu fonc\u00e9\",\"color_code\":\"119\",\"quantity\":1,\"base_price\":215.0,\"regular_price\":215.0,\"adjusted_price\":215.0,\"total_price\":215.0,\"image_url\":\"http://static.store.example/media/996/99614208/G_99614208_119_VPM_1.jpg\",\"catalog_url\":\"https://www-rec.store.example/p/99614208/119\",\"give_away\":false,\"returnable_quantity\":0,\"entry_status\":\"CANCELED\",\"payment_status\":\"CAPTURE_OK\",\"logistic_status\":\"CANCELED\",\"info_status\":\"CANCELED_PAYMENT_TIMEOUT\",\"group\":\"RG10\",\"eligible_to_return\":false,\"stored_and_delivered_by_supplier\":null}],\"delivery\":0.0,\"creation_date\":\"2020-07-02T07:46:13.000Z\",\"status\":\"CANCELED\",\"status_details\":\"CANCELED_PAYMENT_TIMEOUT\",\"logistic_status\":\"CANCELED\",\"payment_status\":\"CAPTURE_OK\",\"scoring_status\":\"OK\",\"type\":\"GL\",\"seller\":null,\"channel\":\"VENDOR_PORTAL\",\"price\":215.0,\"discounts\":0.0,\"discount_codes\":null,\"currency\":\"EUR\",\"transactions\":[],\"payments\":[{\"type\":\"BURN\",\"number\":\"000000000000000\",\"amount\":null}],\"street\":\"1 Rue de l'Exemple\",\"town\":\"VILLE-EXEMPLE\",\"postal\":\"00000\",\"country\":\"France M\u00e9tropolitaine\",\"delivery_mode\":\"Livraison \u00e0 domicile\",\"returns\":null,\"return_requests\":null,\"min_delivery\":\"2017-12-14T23:00:00.000Z\",\"max_delivery\":\"2017-12-12T23:00:00.000Z\",\"user\":\"000000000\",\"hybris_user\":null,\"tracking_url\":null,\"shipment_tracking\":[],\"payment_address\":{\"street\":\"1 Rue de l'Exemple\",\"town\":\"VILLE-EXEMPLE\",\"postal\":\"00000\",\"country\":\"France M\u00e9tropolitaine\"},\"payment_history\":[{\"status\":\"CAPTURE_OK\",\"details\":null,\"date\":\"2020-07-03T08:07:34.178Z\"}],\"status_history\":[{\"status\":\"WAITING_FOR_SUPPLIER_ORDER\",\"details\":null,\"date\":\"2020-07-03T08:07:34.170Z\"},{\"status\":\"CANCELED\",\"details\":\"CANCELED_PAYMENT_TIMEOUT\",\"date\":\"2020-07-03T08:17:40.908Z\"}],\"associated_orders\":null,\"oms_url\":\"http://ws-oms-rec.store.example/#/commandes/description/7751100000333\",\"smiles\":null}],\"last\":true,\"totalElements\":1,\"totalPages\":1,\"sort\":null,\"numberOfElements\":1,\"first\":true,\"size\":20,\"number\":0}";
            jsonObject = new JSONObject(jsonS);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return  jsonObject;
    }

}
