/*
 * Models a refund action on a customer order and also holds fixed order documents in JSON. A
 * refund is built either with an amount and a return-request code or from an order alone.
 * refreshInfoWith then looks that code up among the order's return requests, takes the refundable
 * amount and records an error resource id when no usable request matches. getValidity reads the
 * recorded id and the amount in a fixed order, and addInfosToDocLine writes the order and the
 * return code onto a document line. The static bouchon methods and mock return paged order
 * documents, and test feeds mock into GLClientCommande and prints how many return requests come
 * back.
 */
package fr.zalritia.core.GL.CCM;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of CCM_CommandeActionInfos whose own instance state is only the return-request code and
 * the last lookup result. Type, order, amount and category are handed to the superclass
 * constructors and later reached through the inherited commande field, setAmount, getAmt and
 * getCommande. The static document builders share no state with instances and need no instance to
 * be called.
 */
public class CCM_CommandeActionInfosRemboursement extends CCM_CommandeActionInfos {

    /**
     * JSON key read from a matched return request to get the refund amount. It is public, static
     * and not final, so assigning another value changes the key that every later refreshInfoWith
     * call looks up, for all instances at once.
     */
    public static String REFUNDABLE_AMOUNT = "refundable_amount";

    /**
     * Code of the return request this refund is tied to. The first constructor copies it from
     * id_doc, the second leaves it null, and setCodeRetour replaces it. A blank value (null, empty
     * or whitespace only) turns off the lookup in refreshInfoWith and makes articleMustBeEdited
     * return true. The raw value, blank or not, is still passed to addCCMRetour.
     */
    private String refRetourCommande;
    /**
     * Result of the last return lookup. It is 0 before any lookup (the int default), a string
     * resource id when no usable request was found, and -1 after a refundable match. getValidity
     * treats only values above zero as errors, relying on Android resource ids being positive.
     * Both 0 and -1 therefore let validation go on to the amount check.
     */
    private int errorID;

    /**
     * Builds a refund with a known amount and return code: id_doc becomes refRetourCommande, and
     * the other arguments go to the superclass unchanged. errorID stays 0 until refreshInfoWith
     * runs, so a refund validated straight after construction is judged on montant alone. For
     * example, montant 0 with any id_doc gives error_amount_equal_zero from getValidity if no
     * lookup has run.
     */
    public CCM_CommandeActionInfosRemboursement(CCMActionsType type, String refCommande, String id_doc, BigDecimal montant, String categorie) {
        super(type, refCommande, montant, categorie);
        this.refRetourCommande = id_doc;
    }

    /**
     * Builds a refund from an order only. refRetourCommande stays null, so articleMustBeEdited is
     * true, and refreshInfoWith just stores the order until setCodeRetour supplies a code.
     * Whatever amount the superclass takes from the order is not touched here.
     */
    public CCM_CommandeActionInfosRemboursement(CCMActionsType type, GLClientCommande commande) {
        super(type, commande);
    }

    /**
     * Reports a basket quantity of -1 instead of the inherited value. The result is fixed and
     * depends on no state of this object: not on the amount, the code or the last lookup.
     */
    @Override
    public BigDecimal getQuantityForPanier() {
        return BigDecimal.ONE.negate();
    }

    /**
     * True exactly when no return code is set: null, "" or "   " all give true, and any other text
     * gives false. A refund built from an order alone therefore needs editing until setCodeRetour
     * gives it a code. The result is independent of errorID, so a code that matched nothing still
     * returns false here.
     */
    @Override
    public boolean articleMustBeEdited() {
        return StringUtils.isBlank(refRetourCommande);
    }

    /**
     * Replaces the code without re-running the lookup and without clearing errorID. A result
     * computed for the old code stays in force until refreshInfoWith is called again with a
     * non-null order. Passing null or a blank string makes articleMustBeEdited true, and the next
     * refreshInfoWith then leaves errorID and the amount as they were.
     */
    public void setCodeRetour(String refRetourCommande) {
        this.refRetourCommande = refRetourCommande;
    }

    /**
     * Refreshes this refund from a newer copy of the order. With a blank code, only the order
     * reference changes. With a code, errorID is first set to error_no_return, and only the scan
     * can replace it. Example: requests [{code A}, {code B, refundable true, refundable_amount
     * "12.50"}] with code B skip A, match B, set the amount to 12.50 and errorID to -1. A matched
     * non-refundable request gives error_return_not_available instead.
     */
    @Override
    public void refreshInfoWith(GLClientCommande commande) {
        // A null order is ignored entirely: the previous order, amount and errorID all stay as
        // they were, so a null argument never clears an earlier lookup result.
        if(commande == null) return;
        // The inherited field is replaced before the code check, so the stored order changes even
        // when no lookup follows.
        this.commande = commande;
        if(StringUtils.isNotBlank(refRetourCommande)) {
            // Set before scanning, so an empty request list, or one whose codes all differ, ends
            // with this error. Only the two branches inside the match can leave it.
            errorID = R.string.error_no_return;
            // Each element of this array is read as an object with a code key. Only a matching
            // element is read further, for its refundable and refundable_amount values; other keys
            // are ignored.
            JSONArray jsonArray = commande.getReturnRequests(false);
            JSONObject jsonObject;
            // Linear scan in array order. Because of the break after the first code match, when
            // two requests share a code only the earlier one counts, even if a later duplicate is
            // refundable.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = Utils.JSONUtils.getJSONObject(jsonArray, i);
                // Exact, case-sensitive String.equals with the request's code on the left. Nothing
                // is trimmed, so a stored code with surrounding spaces does not match the same
                // code without them.
                if (GetterUtil.getString(jsonObject, "code").equals(refRetourCommande)) {
                    // Only a matched request whose refundable value reads as true through this
                    // helper sets an amount. Any other outcome for a matched code ends in
                    // error_return_not_available.
                    if(Utils.JSONUtils.getBoolean(jsonObject, "refundable", false)){
                        // The amount is read as a string and parsed with the BigDecimal(String)
                        // constructor, which keeps the exact decimal text: "32.68" becomes 32.68
                        // with scale 2, with no binary rounding. Text that is not a valid decimal
                        // makes that constructor throw NumberFormatException, which leaves this
                        // method with errorID still at error_no_return and the amount unchanged.
                        String refundable_amount = GetterUtil.getString(jsonObject, REFUNDABLE_AMOUNT);
                        setAmount(new BigDecimal(refundable_amount));
                        // -1 marks success. Being below zero, it makes getValidity skip the error
                        // branch and run the amount test, which can still reject a refundable
                        // amount of 0.
                        errorID = -1;
                    } else {
                        // The code exists but the request is not refundable. This gives
                        // getValidity a message id distinct from the no-match case.
                        errorID = R.string.error_return_not_available;
                    }
                    // Stops at the first match whatever its outcome, so later requests cannot
                    // override a non-refundable result.
                    break;
                }
            }
        }
    }

    /**
     * Checks in a fixed order. A positive errorID from the last lookup wins over everything, then
     * a zero amount is refused, and anything else is accepted, including negative amounts.
     * Refusals are logged as warnings through Log_Dev.ccm and acceptance as info. Example: errorID
     * -1 with amount 12.50 returns the no-argument ResultCheckValidity, while errorID -1 with
     * amount 0.00 returns error_amount_equal_zero.
     */
    @Override
    public ResultCheckValidity getValidity() {
        // The stored id is returned as is, so the message is whichever of error_no_return or
        // error_return_not_available the last refreshInfoWith recorded. A code changed later
        // through setCodeRetour is not reflected until refreshInfoWith runs again.
        if (errorID > 0) {
            Log_Dev.ccm.w(getClass(), "getValidity", "Erreur " + errorID);
            return new ResultCheckValidity(errorID);
        }
        else if(getAmt().compareTo(BigDecimal.ZERO) == 0){
            // Reached even after a successful lookup: a matched request whose refundable amount is
            // "0" ends here with error_amount_equal_zero.
            Log_Dev.ccm.w(getClass(), "getValidity", "Commande entièrement réglée");
            return new ResultCheckValidity(R.string.error_amount_equal_zero);
        }
        else {
            Log_Dev.ccm.i(getClass(), "getValidity", "Remboursement OK");
            return new ResultCheckValidity();
        }
    }

    /**
     * The superclass adds its own data to the line first, then the order and the return code are
     * attached, and only then is updateRowInDatabase called, so that call runs after both
     * additions. refRetourCommande is passed even when blank, so a refund without a return code
     * still goes through addCCMRetour with a null or empty code.
     */
    @Override
    public void addInfosToDocLine(Context context, LMBDocLineStandard docline) {
        super.addInfosToDocLine(context, docline);
        docline.addCCMRetour(getCommande(), refRetourCommande);
        docline.updateRowInDatabase();
    }

    /**
     * Returns a fixed paged result holding one closed order, parsed from a JSON text literal. The
     * envelope has content (one order) and paging keys such as number, size and totalPages. The
     * order carries two articles, two return requests, payments and transaction history. Its
     * figures agree: article one is 3 × 18.9 = 56.7, and 56.7 + 29 + delivery 5.9 = 91.6 equals
     * price and also the payments, 10 + 81.6.
     */
    public static JSONObject bouchon(){
        try {
            // The text is a concatenation of literals with \n at each line end; the parser treats
            // those newlines as whitespace. The two return requests hold their amounts, 56.7 and
            // 29, under the amount key and carry no refundable key. The three refund transactions
            // add up to 10 + 46.7 + 34.9 = 91.6, the full price.
            return new JSONObject("{\n" +
                    "   \"content\":[\n" +
                    "      {\n" +
                    "         \"code\":\"1751100148105\",\n" +
                    "         \"commercial_code\":\"1751100148104\",\n" +
                    "         \"website\":\"7511\",\n" +
                    "         \"customer\":{\n" +
                    "            \"title\":\"Madame\",\n" +
                    "            \"last_name\":\"NomTest\",\n" +
                    "            \"first_name\":\"PrenomTest\",\n" +
                    "            \"email\":\"client1@mail.example\",\n" +
                    "            \"loyalty_card_number\":\"243005\",\n" +
                    "            \"fixed_phone_number\":null,\n" +
                    "            \"mobile_phone_number\":\"0600000001\"\n" +
                    "         },\n" +
                    "         \"articles\":[\n" +
                    "            {\n" +
                    "               \"entry_number\":1,\n" +
                    "               \"code\":\"53398156\",\n" +
                    "               \"name\":\"Luminaire à Piles Nightlux Stair blanc\",\n" +
                    "               \"description\":\"Luminaire à Piles Nightlux Stair blanc\",\n" +
                    "               \"brand_name\":\"Osram\",\n" +
                    "               \"size\":\"Taille Unique\",\n" +
                    "               \"size_code\":\"TODO\",\n" +
                    "               \"color\":\"Coloris Unique\",\n" +
                    "               \"color_code\":\"378\",\n" +
                    "               \"quantity\":3,\n" +
                    "               \"base_price\":18.9,\n" +
                    "               \"regular_price\":18.9,\n" +
                    "               \"adjusted_price\":18.9,\n" +
                    "               \"total_price\":56.7,\n" +
                    "               \"image_url\":\"http://static.shop.example/media/533/53395804/G_53395804_378_VPM_1.jpg\",\n" +
                    "               \"catalog_url\":\"http://localhost:9002/p/53395804/378\",\n" +
                    "               \"give_away\":false,\n" +
                    "               \"returnable_quantity\":1,\n" +
                    "               \"entry_status\":\"REFUNDED\",\n" +
                    "               \"payment_status\":\"CAPTURE_OK\",\n" +
                    "               \"logistic_status\":\"REFUNDED\",\n" +
                    "               \"info_status\":null,\n" +
                    "               \"group\":\"TODO\",\n" +
                    "               \"eligible_to_return\":true,\n" +
                    "               \"stored_and_delivered_by_supplier\":null\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"entry_number\":2,\n" +
                    "               \"code\":\"48556724\",\n" +
                    "               \"name\":\"Ensemble poignées de porte Alba sur rosaces bdc inox\",\n" +
                    "               \"description\":\"Ensemble poignées de porte Alba sur rosaces bdc inox\",\n" +
                    "               \"brand_name\":\"Essentiels Maison\",\n" +
                    "               \"size\":\"Taille unique\",\n" +
                    "               \"size_code\":\"TODO\",\n" +
                    "               \"color\":\"Coloris Unique\",\n" +
                    "               \"color_code\":\"378\",\n" +
                    "               \"quantity\":1,\n" +
                    "               \"base_price\":29,\n" +
                    "               \"regular_price\":29,\n" +
                    "               \"adjusted_price\":29,\n" +
                    "               \"total_price\":29,\n" +
                    "               \"image_url\":\"http://static.shop.example/media/485/48556716/G_48556716_378_VPM_1.jpg\",\n" +
                    "               \"catalog_url\":\"http://localhost:9002/p/48556716/378\",\n" +
                    "               \"give_away\":false,\n" +
                    "               \"returnable_quantity\":1,\n" +
                    "               \"entry_status\":\"REFUNDED\",\n" +
                    "               \"payment_status\":\"CAPTURE_OK\",\n" +
                    "               \"logistic_status\":\"REFUNDED\",\n" +
                    "               \"info_status\":null,\n" +
                    "               \"group\":\"TODO\",\n" +
                    "               \"eligible_to_return\":true,\n" +
                    "               \"stored_and_delivered_by_supplier\":null\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"delivery\":5.9,\n" +
                    "         \"creation_date\":\"2020-06-29T06:58:46.761Z\",\n" +
                    "         \"status\":\"CLOSED\",\n" +
                    "         \"status_details\":null,\n" +
                    "         \"logistic_status\":\"CLOSED\",\n" +
                    "         \"payment_status\":\"CAPTURE_OK\",\n" +
                    "         \"scoring_status\":\"OK\",\n" +
                    "         \"type\":\"GL\",\n" +
                    "         \"seller\":null,\n" +
                    "         \"channel\":\"WEB\",\n" +
                    "         \"price\":91.6,\n" +
                    "         \"discounts\":0,\n" +
                    "         \"discount_codes\":null,\n" +
                    "         \"currency\":\"EUR\",\n" +
                    "         \"transactions\":[\n" +
                    "            {\n" +
                    "               \"date\":\"2020-06-29T07:37:05.571Z\",\n" +
                    "               \"description\":\"REFUND_FOLLOW_ON\",\n" +
                    "               \"amount\":10,\n" +
                    "               \"status\":\"Acceptée\",\n" +
                    "               \"details\":null\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"date\":\"2020-06-29T06:59:07.047Z\",\n" +
                    "               \"description\":\"AUTHORIZATION\",\n" +
                    "               \"amount\":81.6,\n" +
                    "               \"status\":\"Acceptée\",\n" +
                    "               \"details\":\"SUCCESFULL\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"date\":\"2020-06-29T07:11:11.554Z\",\n" +
                    "               \"description\":\"CAPTURE\",\n" +
                    "               \"amount\":81.6,\n" +
                    "               \"status\":\"Acceptée\",\n" +
                    "               \"details\":null\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"date\":\"2020-06-29T08:13:57.000Z\",\n" +
                    "               \"description\":\"REFUND_FOLLOW_ON\",\n" +
                    "               \"amount\":46.7,\n" +
                    "               \"status\":\"Acceptée\",\n" +
                    "               \"details\":\"Transaction not found - no ticket available\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"date\":\"2020-06-29T09:30:29.000Z\",\n" +
                    "               \"description\":\"REFUND_FOLLOW_ON\",\n" +
                    "               \"amount\":34.9,\n" +
                    "               \"status\":\"Acceptée\",\n" +
                    "               \"details\":\"Transaction not found - no ticket available\"\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"payments\":[\n" +
                    "            {\n" +
                    "               \"type\":\"BURN\",\n" +
                    "               \"number\":\"002100000643875\",\n" +
                    "               \"amount\":10\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"type\":\"CREDIT_CARD\",\n" +
                    "               \"number\":\"XXXXXXXXXXXX1111\",\n" +
                    "               \"amount\":81.6\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"street\":\"1 RUE EXEMPLE\",\n" +
                    "         \"town\":\"PARIS\",\n" +
                    "         \"postal\":\"75002\",\n" +
                    "         \"country\":\"France Métropolitaine\",\n" +
                    "         \"delivery_mode\":\"Livraison à Domicile\",\n" +
                    "         \"min_delivery\":\"2020-06-30T22:00:00.000Z\",\n" +
                    "         \"max_delivery\":\"2020-07-02T22:00:00.000Z\",\n" +
                    "         \"user\":\"400067527\",\n" +
                    "         \"hybris_user\":\"HYB0087754\",\n" +
                    "         \"tracking_url\":\"https://tracking-staging.example/home/NISS_public_ttr_aisie.php?key=KEY_PLACEHOLDER\",\n" +
                    "         \"shipment_tracking\":[\n" +
                    "            {\n" +
                    "               \"parcel_number\":\"000000000000000000\",\n" +
                    "               \"url\":null,\n" +
                    "               \"transporter\":null,\n" +
                    "               \"shipment_events\":[\n" +
                    "\n" +
                    "               ]\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"payment_address\":{\n" +
                    "            \"street\":\"1 RUE EXEMPLE\",\n" +
                    "            \"town\":\"PARIS\",\n" +
                    "            \"postal\":\"75002\",\n" +
                    "            \"country\":\"France Métropolitaine\"\n" +
                    "         },\n" +
                    "         \"payment_history\":[\n" +
                    "            {\n" +
                    "               \"status\":\"AUTHORIZATION_OK\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T06:59:08.747Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"REQUEST_CAPTURE\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:00.328Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"CAPTURE_OK\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:11.554Z\"\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"status_history\":[\n" +
                    "            {\n" +
                    "               \"status\":\"NEW\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T06:59:08.743Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"WAITING_FOR_SCORING\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T06:59:14.231Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"RESERVED\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:00:17.947Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"RESERVED\",\n" +
                    "               \"details\":\"WAITING_SENDING_ODP\",\n" +
                    "               \"date\":\"2020-06-29T07:00:24.797Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"WAITING_FOR_WAREHOUSE\",\n" +
                    "               \"details\":\"SEND_TO_GLCOM\",\n" +
                    "               \"date\":\"2020-06-29T07:00:17.947Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"SHIPPED\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:00.097Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"WAITING_FOR_PAYMENT\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:00.328Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"REQUEST_CAPTURE\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:06.144Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"RECEIVED\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T07:11:11.554Z\"\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"status\":\"CLOSED\",\n" +
                    "               \"details\":null,\n" +
                    "               \"date\":\"2020-06-29T09:42:11.459Z\"\n" +
                    "            }\n" +
                    "         ],\n" +
                    "         \"associated_orders\":null,\n" +
                    "         \"oms_url\":\"http://localhost:9000/#/commandes/description/1751100148105\",\n" +
                    "         \"smiles\":0,\n" +
                    "         \"return_requests\":[\n" +
                    "            {\n" +
                    "               \"code\":\"00214000\",\n" +
                    "               \"shipment_download_url\":\"https://www-int.shop.example/return/shipmentLabel?token=TOKEN_PLACEHOLDER\",\n" +
                    "               \"return_status\":\"RETURN_RECEIVED_OK\",\n" +
                    "               \"creation_date\":\"2020-06-29T07:36:23.333Z\",\n" +
                    "               \"return_mode\":null,\n" +
                    "               \"return_shop\":null,\n" +
                    "               \"qualifiable\":null,\n" +
                    "               \"entries\":[\n" +
                    "                  {\n" +
                    "                     \"articles\":{\n" +
                    "                        \"entry_number\":1,\n" +
                    "                        \"code\":\"53398156\",\n" +
                    "                        \"name\":\"Luminaire à Piles Nightlux Stair blanc\",\n" +
                    "                        \"description\":\"Luminaire à Piles Nightlux Stair blanc\",\n" +
                    "                        \"brand_name\":\"Osram\",\n" +
                    "                        \"size\":\"Taille Unique\",\n" +
                    "                        \"size_code\":\"TODO\",\n" +
                    "                        \"color\":\"Coloris Unique\",\n" +
                    "                        \"color_code\":\"378\",\n" +
                    "                        \"quantity\":3,\n" +
                    "                        \"base_price\":18.9,\n" +
                    "                        \"regular_price\":18.9,\n" +
                    "                        \"adjusted_price\":18.9,\n" +
                    "                        \"total_price\":56.7,\n" +
                    "                        \"image_url\":\"http://static.shop.example/media/533/53395804/G_53395804_378_VPM_1.jpg\",\n" +
                    "                        \"catalog_url\":\"http://localhost:9002/p/53395804/378\",\n" +
                    "                        \"give_away\":false,\n" +
                    "                        \"returnable_quantity\":1,\n" +
                    "                        \"entry_status\":\"REFUNDED\",\n" +
                    "                        \"payment_status\":\"CAPTURE_OK\",\n" +
                    "                        \"logistic_status\":\"REFUNDED\",\n" +
                    "                        \"info_status\":null,\n" +
                    "                        \"group\":\"TODO\",\n" +
                    "                        \"eligible_to_return\":true,\n" +
                    "                        \"stored_and_delivered_by_supplier\":null\n" +
                    "                     },\n" +
                    "                     \"expected_quantity\":3,\n" +
                    "                     \"received_quantity\":3,\n" +
                    "                     \"defective_quantity\":null,\n" +
                    "                     \"status\":\"RETURN_RECEIVED_OK\",\n" +
                    "                     \"reason\":\"Trop grand\",\n" +
                    "                     \"reason_category\":null,\n" +
                    "                     \"qualifiable\":null,\n" +
                    "                     \"amount\":56.7,\n" +
                    "                     \"qualified_quantities\":null,\n" +
                    "                     \"receipt_date\":1593417060000\n" +
                    "                  }\n" +
                    "               ],\n" +
                    "               \"amount\":56.7\n" +
                    "            },\n" +
                    "            {\n" +
                    "               \"code\":\"00214002\",\n" +
                    "               \"shipment_download_url\":\"https://www-int.shop.example/return/shipmentLabel?token=TOKEN_PLACEHOLDER\",\n" +
                    "               \"return_status\":\"RETURN_RECEIVED_OK\",\n" +
                    "               \"creation_date\":\"2020-06-29T08:48:29.253Z\",\n" +
                    "               \"return_mode\":null,\n" +
                    "               \"return_shop\":null,\n" +
                    "               \"qualifiable\":null,\n" +
                    "               \"entries\":[\n" +
                    "                  {\n" +
                    "                     \"articles\":{\n" +
                    "                        \"entry_number\":2,\n" +
                    "                        \"code\":\"48556724\",\n" +
                    "                        \"name\":\"Ensemble poignées de porte Alba sur rosaces bdc inox\",\n" +
                    "                        \"description\":\"Ensemble poignées de porte Alba sur rosaces bdc inox\",\n" +
                    "                        \"brand_name\":\"Essentiels Maison\",\n" +
                    "                        \"size\":\"Taille unique\",\n" +
                    "                        \"size_code\":\"TODO\",\n" +
                    "                        \"color\":\"Coloris Unique\",\n" +
                    "                        \"color_code\":\"378\",\n" +
                    "                        \"quantity\":1,\n" +
                    "                        \"base_price\":29,\n" +
                    "                        \"regular_price\":29,\n" +
                    "                        \"adjusted_price\":29,\n" +
                    "                        \"total_price\":29,\n" +
                    "                        \"image_url\":\"http://static.shop.example/media/485/48556716/G_48556716_378_VPM_1.jpg\",\n" +
                    "                        \"catalog_url\":\"http://localhost:9002/p/48556716/378\",\n" +
                    "                        \"give_away\":false,\n" +
                    "                        \"returnable_quantity\":1,\n" +
                    "                        \"entry_status\":\"REFUNDED\",\n" +
                    "                        \"payment_status\":\"CAPTURE_OK\",\n" +
                    "                        \"logistic_status\":\"REFUNDED\",\n" +
                    "                        \"info_status\":null,\n" +
                    "                        \"group\":\"TODO\",\n" +
                    "                        \"eligible_to_return\":true,\n" +
                    "                        \"stored_and_delivered_by_supplier\":null\n" +
                    "                     },\n" +
                    "                     \"expected_quantity\":1,\n" +
                    "                     \"received_quantity\":1,\n" +
                    "                     \"defective_quantity\":null,\n" +
                    "                     \"status\":\"RETURN_RECEIVED_OK\",\n" +
                    "                     \"reason\":\"Trop petit\",\n" +
                    "                     \"reason_category\":null,\n" +
                    "                     \"qualifiable\":null,\n" +
                    "                     \"amount\":29,\n" +
                    "                     \"qualified_quantities\":null,\n" +
                    "                     \"receipt_date\":1593420660000\n" +
                    "                  }\n" +
                    "               ],\n" +
                    "               \"amount\":29\n" +
                    "            }\n" +
                    "         ]\n" +
                    "      }\n" +
                    "   ],\n" +
                    "   \"number\":0,\n" +
                    "   \"size\":20,\n" +
                    "   \"totalPages\":1,\n" +
                    "   \"numberOfElements\":1,\n" +
                    "   \"totalElements\":1,\n" +
                    "   \"previousPage\":false,\n" +
                    "   \"firstPage\":false,\n" +
                    "   \"nextPage\":false,\n" +
                    "   \"lastPage\":false,\n" +
                    "   \"sort\":null,\n" +
                    "   \"last\":true,\n" +
                    "   \"first\":true\n" +
                    "}");
        } catch (JSONException e) {
            // JSONException is the checked failure the JSONObject(String) constructor can throw
            // here. It is printed to standard error by printStackTrace, and execution then falls
            // through to the empty-object return.
            e.printStackTrace();
        }
        // Reached only when parsing failed, because the try block returns on success. Callers then
        // get an empty JSONObject with no content key, not null.
        return new JSONObject();
    }


    /**
     * Builds, key by key, a paged result with one received order of three identical units, two
     * refundable return requests and four documents. Beyond the keys of bouchon, it also carries
     * total_paid, balance, order_origin_type, delivery_address, customer, cancel_requests,
     * documents and delivery_mode_infos. Price 98.04 is 3 × 32.68.
     */
    public static JSONObject bouchon2(){

        // The try is needed because JSONObject.put is declared to throw the checked JSONException,
        // raised for example for a NaN or infinite double. Every put below sits inside this single
        // block.
        try{
            // json is the outer paged envelope; tmpJson is the single order that becomes its only
            // content element at the end of the method.
            JSONObject json = new JSONObject();
            JSONArray content = new JSONArray();
            JSONObject tmpJson = new JSONObject();
            // tmpJsonArray and tmpArticle are reused for every list built below (transactions,
            // payments, payment_history, status_history). Each list is attached to tmpJson before
            // the variable is pointed at a new array or object, so no two keys end up holding the
            // same list.
            JSONArray tmpJsonArray;
            JSONObject tmpArticle;
            tmpJson.put("code","3751000002144");
            tmpJson.put("commercial_code","3751000002143");
            tmpJson.put("website","7511");
            tmpJson.put("delivery",0);
            tmpJson.put("creation_date","2021-02-18T15:35:02.144Z");
            // RECEIVED, RECEIVED and CAPTURE_OK for status, logistic_status and payment_status are
            // the same three values the article below carries in entry_status, logistic_status and
            // payment_status.
            tmpJson.put("status","RECEIVED");
            // JSONObject.NULL keeps the key present with a JSON null value. Calling org.json's put
            // with a plain Java null removes the mapping instead, so readers checking for the key
            // would find it missing.
            tmpJson.put("status_details",JSONObject.NULL);
            tmpJson.put("logistic_status","RECEIVED");
            tmpJson.put("payment_status","CAPTURE_OK");
            tmpJson.put("scoring_status","OK");
            tmpJson.put("type","GL");
            tmpJson.put("seller",JSONObject.NULL);
            // channel and, further down, order_origin_type are codes rather than free text:
            // VENDOR_PORTAL here and SHOP below, as in bouchon3 to bouchon5.
            tmpJson.put("channel","VENDOR_PORTAL");
            // Decimal amounts go through put(String, double) and are stored as doubles. Whole
            // amounts such as delivery 0 or discounts 0 go through put(String, int) and are stored
            // as integers, so readers meet both number types under amount keys.
            tmpJson.put("price",98.04);
            tmpJson.put("total_paid",98.04);
            // -65.36 is the negative of 2 × 32.68, the two return request amounts. With price and
            // total_paid both 98.04, it equals price − returns − total_paid: 98.04 − 65.36 −
            // 98.04.
            tmpJson.put("balance",-65.36);
            tmpJson.put("discounts",0);
            tmpJson.put("discount_codes",JSONObject.NULL);
            tmpJson.put("currency","EUR");
            // Transactions list: two PARTIAL_CAPTURE entries, 10 and 88.04, whose sum 98.04
            // matches total_paid and price.
            tmpJsonArray = new JSONArray();
            tmpArticle = new JSONObject();
            tmpArticle.put("date","2021-02-19T17:26:02.000Z");
            tmpArticle.put("description","PARTIAL_CAPTURE");
            tmpArticle.put("amount",10);
            tmpArticle.put("status","Acceptée");
            tmpArticle.put("details","SUCCESFULL");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("date","2021-03-02T09:08:51.000Z");
            tmpArticle.put("description","PARTIAL_CAPTURE");
            tmpArticle.put("amount",88.04);
            tmpArticle.put("status","Acceptée");
            tmpArticle.put("details","SUCCESFULL");
            tmpJsonArray.put(tmpArticle);
            tmpJson.put("transactions",tmpJsonArray);
            // A single CASH_DESK payment covers the whole 98.04 price; its number is JSON null
            // because that payment type has no card number in this document.
            tmpJsonArray = new JSONArray();
            tmpArticle = new JSONObject();
            tmpArticle.put("type","CASH_DESK");
            tmpArticle.put("number",JSONObject.NULL);
            tmpArticle.put("amount",98.04);
            tmpJsonArray.put(tmpArticle);
            tmpJson.put("payments",tmpJsonArray);
            tmpJson.put("street","2 RUE EXEMPLE");
            tmpJson.put("town","PARIS");
            tmpJson.put("postal","75002");
            tmpJson.put("country","France");
            tmpJson.put("delivery_mode","CO_STD - Chronopost standard");
            tmpJson.put("min_delivery","2021-02-21T00:00:00.000Z");
            tmpJson.put("max_delivery","2021-02-21T00:00:00.000Z");
            tmpJson.put("user","400071491");
            tmpJson.put("hybris_user",JSONObject.NULL);
            tmpJson.put("tracking_url",JSONObject.NULL);
            // shipment_tracking is an empty array rather than null, so code iterating it sees zero
            // entries instead of a missing key.
            tmpJson.put("shipment_tracking",new JSONArray());
            // payment_history holds two statuses in time order, ending with CAPTURE_OK, the same
            // value as the order's payment_status.
            tmpJsonArray = new JSONArray();
            tmpArticle = new JSONObject();
            tmpArticle.put("status","WAITING_FOR_CAPTURE_INFO");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-18T15:21:02.050Z");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("status","CAPTURE_OK");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-22T14:41:26.674Z");
            tmpJsonArray.put(tmpArticle);
            tmpJson.put("payment_history",tmpJsonArray);
            // status_history holds five statuses in time order. Its last entry, RECEIVED, matches
            // the order's status and logistic_status set above.
            tmpJsonArray = new JSONArray();
            tmpArticle = new JSONObject();
            tmpArticle.put("status","NEW");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-18T15:21:02.045Z");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("status","WAITING_FOR_ORDER");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-19T17:28:35.459Z");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("status","ORDER_IN_PROGRESS");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-22T14:21:00.969Z");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("status","WAITING_FOR_ISSUANCE");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-02-22T14:41:26.674Z");
            tmpJsonArray.put(tmpArticle);
            tmpArticle = new JSONObject();
            tmpArticle.put("status","RECEIVED");
            tmpArticle.put("details",JSONObject.NULL);
            tmpArticle.put("date","2021-03-02T09:09:26.365Z");
            tmpJsonArray.put(tmpArticle);
            tmpJson.put("status_history",tmpJsonArray);
            tmpJson.put("associated_orders",JSONObject.NULL);
            tmpJson.put("oms_url","http://oms-bo-int.store.example/#/commandes/description/3751000002144");
            tmpJson.put("smiles",JSONObject.NULL);
            tmpJson.put("order_origin_type","SHOP");
            // Two return requests built the same way, differing only in code and creation time.
            // refreshInfoWith compares a request's code and reads its refundable value, and both
            // keys are set here, with refundable true on each.
            JSONArray return_requests = new JSONArray();
            JSONObject return_requests_obj = new JSONObject();
            return_requests_obj.put("code","90000546");
            return_requests_obj.put("shipment_download_url",JSONObject.NULL);
            return_requests_obj.put("return_status","RETURN_RECEIVED_OK");
            return_requests_obj.put("creation_date","2021-03-03T08:57:59.722Z");
            return_requests_obj.put("return_mode",JSONObject.NULL);
            return_requests_obj.put("return_shop",JSONObject.NULL);
            return_requests_obj.put("qualifiable",JSONObject.NULL);
            {
                // The plain block keeps entries_js, entry_js and art local, so the second request
                // below can declare the same names in its own block without clashing.
                JSONArray entries_js = new JSONArray();
                JSONObject entry_js = new JSONObject();
                entry_js.put("expected_quantity",1);
                entry_js.put("received_quantity",1);
                entry_js.put("defective_quantity",JSONObject.NULL);
                entry_js.put("status","RETURN_RECEIVED_OK");
                entry_js.put("reason","C’est trop petit");
                entry_js.put("reason_category",JSONObject.NULL);
                entry_js.put("qualifiable",JSONObject.NULL);
                // The entry amount is one unit at the adjusted price: expected_quantity 1 × 32.68
                // = 32.68, which is also the request amount set after this block.
                entry_js.put("amount",32.68);
                entry_js.put("qualified_quantities",JSONObject.NULL);
                entry_js.put("receipt_date",JSONObject.NULL);
                entry_js.put("status_code",JSONObject.NULL);
                entry_js.put("reason_code",JSONObject.NULL);
                entry_js.put("reason_category_code",JSONObject.NULL);
                // The returned article is nested as a single object under the entry's articles key
                // (an object, not an array), the same shape the entries in bouchon use.
                JSONObject art = new JSONObject();
                art.put("entry_number",0);
                art.put("code","18613868");
                art.put("name","Cas 2 multi art 2");
                art.put("description","Cas 2 multi art 2");
                art.put("brand_name","WONDERBRA");
                art.put("size",JSONObject.NULL);
                art.put("size_code",JSONObject.NULL);
                art.put("color",JSONObject.NULL);
                art.put("color_code",JSONObject.NULL);
                // quantity 3 at 32.68 each gives total_price 98.04, the same figure as the order
                // price, since delivery is 0.
                art.put("quantity",3);
                art.put("base_price",32.68);
                art.put("regular_price",32.68);
                art.put("adjusted_price",32.68);
                art.put("total_price",98.04);
                art.put("image_url",JSONObject.NULL);
                art.put("catalog_url","http://www-int.shop.example/p/18613867/null");
                art.put("give_away",false);
                art.put("cancellable_quantity",0);
                art.put("returnable_quantity",1);
                art.put("entry_status","RECEIVED");
                art.put("payment_status","CAPTURE_OK");
                art.put("logistic_status","RECEIVED");
                art.put("info_status",JSONObject.NULL);
                art.put("group","5");
                art.put("shop_order_type","COMMAND");
                art.put("discounts",JSONObject.NULL);
                art.put("is_special_order",true);
                art.put("eligible_to_return",true);
                art.put("stored_and_delivered_by_supplier",JSONObject.NULL);
                entry_js.put("articles",art);
                entries_js.put(entry_js);
                return_requests_obj.put("entries",entries_js);
            }
            // The request amount repeats the single entry amount, 32.68. With one entry per
            // request, request and entry totals match.
            return_requests_obj.put("amount",32.68);
            return_requests_obj.put("return_status_code",JSONObject.NULL);
            return_requests_obj.put("return_mode_code",JSONObject.NULL);
            return_requests_obj.put("artis_shipping_id",JSONObject.NULL);
            return_requests_obj.put("manual_refund",JSONObject.NULL);
            return_requests_obj.put("origin",JSONObject.NULL);
            // refundable true here means a code equal to this request's code takes refreshInfoWith
            // down the refundable branch, the one that reads the amount and sets errorID to -1.
            return_requests_obj.put("refundable",true);
            return_requests.put(return_requests_obj);
            // The second request repeats the first field for field; only code and creation_date
            // differ. Both therefore report the same amount, 32.68, and both are refundable.
            JSONObject return_requests_obj2 = new JSONObject();
            return_requests_obj2.put("code","90000547");
            return_requests_obj2.put("shipment_download_url",JSONObject.NULL);
            return_requests_obj2.put("return_status","RETURN_RECEIVED_OK");
            return_requests_obj2.put("creation_date","2021-03-03T09:03:51.563Z");
            return_requests_obj2.put("return_mode",JSONObject.NULL);
            return_requests_obj2.put("return_shop",JSONObject.NULL);
            return_requests_obj2.put("qualifiable",JSONObject.NULL);
            {
                JSONArray entries_js = new JSONArray();
                JSONObject entry_js = new JSONObject();
                entry_js.put("expected_quantity",1);
                entry_js.put("received_quantity",1);
                entry_js.put("defective_quantity",JSONObject.NULL);
                entry_js.put("status","RETURN_RECEIVED_OK");
                entry_js.put("reason","C’est trop petit");
                entry_js.put("reason_category",JSONObject.NULL);
                entry_js.put("qualifiable",JSONObject.NULL);
                entry_js.put("amount",32.68);
                entry_js.put("qualified_quantities",JSONObject.NULL);
                entry_js.put("receipt_date",JSONObject.NULL);
                entry_js.put("status_code",JSONObject.NULL);
                entry_js.put("reason_code",JSONObject.NULL);
                entry_js.put("reason_category_code",JSONObject.NULL);
                JSONObject art = new JSONObject();
                art.put("entry_number",0);
                art.put("code","18613868");
                art.put("name","Cas 2 multi art 2");
                art.put("description","Cas 2 multi art 2");
                art.put("brand_name","WONDERBRA");
                art.put("size",JSONObject.NULL);
                art.put("size_code",JSONObject.NULL);
                art.put("color",JSONObject.NULL);
                art.put("color_code",JSONObject.NULL);
                art.put("quantity",3);
                art.put("base_price",32.68);
                art.put("regular_price",32.68);
                art.put("adjusted_price",32.68);
                art.put("total_price",98.04);
                art.put("image_url",JSONObject.NULL);
                art.put("catalog_url","http://www-int.shop.example/p/18613867/null");
                art.put("give_away",false);
                art.put("cancellable_quantity",0);
                art.put("returnable_quantity",1);
                art.put("entry_status","RECEIVED");
                art.put("payment_status","CAPTURE_OK");
                art.put("logistic_status","RECEIVED");
                art.put("info_status",JSONObject.NULL);
                art.put("group","5");
                art.put("shop_order_type","COMMAND");
                art.put("discounts",JSONObject.NULL);
                art.put("is_special_order",true);
                art.put("eligible_to_return",true);
                art.put("stored_and_delivered_by_supplier",JSONObject.NULL);
                entry_js.put("articles",art);
                entries_js.put(entry_js);
                return_requests_obj2.put("entries",entries_js);
            }
            return_requests_obj2.put("amount",32.68);
            return_requests_obj2.put("return_status_code",JSONObject.NULL);
            return_requests_obj2.put("return_mode_code",JSONObject.NULL);
            return_requests_obj2.put("artis_shipping_id",JSONObject.NULL);
            return_requests_obj2.put("manual_refund",JSONObject.NULL);
            return_requests_obj2.put("origin",JSONObject.NULL);
            return_requests_obj2.put("refundable",true);
            return_requests.put(return_requests_obj2);
            tmpJson.put("return_requests",return_requests);
            // The order's own article list holds one article with the same content as each return
            // entry: quantity 3 at 32.68, total_price 98.04, cancellable_quantity 0 and
            // returnable_quantity 1.
            JSONArray articles = new JSONArray();
            {
                JSONObject objArticle = new JSONObject();
                objArticle.put("entry_number",0);
                objArticle.put("code","18613868");
                objArticle.put("name","Cas 2 multi art 2");
                objArticle.put("description","Cas 2 multi art 2");
                objArticle.put("brand_name","WONDERBRA");
                objArticle.put("size",JSONObject.NULL);
                objArticle.put("size_code",JSONObject.NULL);
                objArticle.put("color",JSONObject.NULL);
                objArticle.put("color_code",JSONObject.NULL);
                objArticle.put("quantity",3);
                objArticle.put("base_price",32.68);
                objArticle.put("regular_price",32.68);
                objArticle.put("adjusted_price",32.68);
                objArticle.put("total_price",98.04);
                objArticle.put("image_url",JSONObject.NULL);
                objArticle.put("catalog_url","http://www-int.shop.example/p/18613867/null");
                objArticle.put("give_away",false);
                objArticle.put("cancellable_quantity",0);
                objArticle.put("returnable_quantity",1);
                objArticle.put("entry_status","RECEIVED");
                objArticle.put("payment_status","CAPTURE_OK");
                objArticle.put("logistic_status","RECEIVED");
                objArticle.put("info_status",JSONObject.NULL);
                objArticle.put("group","5");
                objArticle.put("shop_order_type","COMMAND");
                objArticle.put("discounts",JSONObject.NULL);
                objArticle.put("is_special_order",true);
                objArticle.put("eligible_to_return",true);
                objArticle.put("stored_and_delivered_by_supplier",JSONObject.NULL);
                articles.put(objArticle);
            }
            tmpJson.put("articles",articles);
            {
                // The payment address nests an owner object holding the same contact fields as the
                // top-level customer object built further down, plus an address label and
                // shop-related keys set to JSON null.
                JSONObject payment_address = new JSONObject();
                payment_address.put("street","2 RUE EXEMPLE");
                payment_address.put("town","PARIS");
                payment_address.put("postal","75002");
                payment_address.put("country","France");
                payment_address.put("label","Durand");
                payment_address.put("address_supplement",JSONObject.NULL);
                JSONObject owner = new JSONObject();
                owner.put("title","Monsieur");
                owner.put("last_name","Durand");
                owner.put("first_name","Paul");
                owner.put("email","client2@mail.example");
                owner.put("loyalty_card_number","63617216000009519");
                owner.put("fixed_phone_number",JSONObject.NULL);
                owner.put("mobile_phone_number","+33100000000");
                owner.put("company_name",JSONObject.NULL);
                owner.put("title_code","M");
                owner.put("customer_id",JSONObject.NULL);
                payment_address.put("owner",owner);
                payment_address.put("zone_code",JSONObject.NULL);
                payment_address.put("kiala_id",JSONObject.NULL);
                payment_address.put("shop_map_uri",JSONObject.NULL);
                payment_address.put("shop_name",JSONObject.NULL);
                tmpJson.put("payment_address",payment_address);
            }
            {
                // The local name payment_address is reused in this and the following blocks for
                // delivery_address, customer and delivery_mode_infos. Each block declares a fresh
                // object, and only the key passed to tmpJson.put decides where it lands.
                JSONObject payment_address = new JSONObject();
                payment_address.put("street","2 RUE EXEMPLE");
                payment_address.put("town","PARIS");
                payment_address.put("postal","75002");
                payment_address.put("country","France");
                payment_address.put("label","Durand");
                payment_address.put("address_supplement",JSONObject.NULL);
                JSONObject owner = new JSONObject();
                owner.put("title","Monsieur");
                owner.put("last_name","Durand");
                owner.put("first_name","Paul");
                owner.put("email","client2@mail.example");
                owner.put("loyalty_card_number","63617216000009519");
                owner.put("fixed_phone_number",JSONObject.NULL);
                owner.put("mobile_phone_number","+33100000000");
                owner.put("company_name",JSONObject.NULL);
                owner.put("title_code","M");
                owner.put("customer_id",JSONObject.NULL);
                payment_address.put("owner",owner);
                payment_address.put("zone_code",JSONObject.NULL);
                payment_address.put("kiala_id",JSONObject.NULL);
                payment_address.put("shop_map_uri",JSONObject.NULL);
                payment_address.put("shop_name",JSONObject.NULL);
                tmpJson.put("delivery_address",payment_address);
            }
            {
                // Here the block variable named payment_address holds the customer record: flat,
                // with contact fields only and no address keys, stored under customer.
                JSONObject payment_address = new JSONObject();
                payment_address.put("title","Monsieur");
                payment_address.put("last_name","Durand");
                payment_address.put("first_name","Paul");
                payment_address.put("email","client2@mail.example");
                payment_address.put("loyalty_card_number","63617216000009519");
                payment_address.put("fixed_phone_number",JSONObject.NULL);
                payment_address.put("mobile_phone_number",JSONObject.NULL);
                payment_address.put("company_name",JSONObject.NULL);
                payment_address.put("title_code",JSONObject.NULL);
                payment_address.put("customer_id",JSONObject.NULL);
                tmpJson.put("customer",payment_address);
            }
            // cancel_requests is an empty array, so the key exists with no entries, unlike
            // bouchon3 and bouchon5, which each hold one cancel request.
            tmpJson.put("cancel_requests",new JSONArray());
            {
                // Four documents: one purchase order, one invoice and one return confirmation per
                // return request. Each confirmation name ends with the code of its request, which
                // ties it to one of the two entries above.
                JSONArray documents = new JSONArray();
                {
                    JSONObject obj = new JSONObject();
                    obj.put("name","purchase-order-3751000002143");
                    obj.put("document_type","PURCHASE_ORDER");
                    documents.put(obj);
                }
                {
                    JSONObject obj = new JSONObject();
                    obj.put("name","3751000002144-A");
                    obj.put("document_type","INVOICE");
                    documents.put(obj);
                }
                {
                    JSONObject obj = new JSONObject();
                    obj.put("name","return-confirmation-3751000002144-90000546");
                    obj.put("document_type","RETURN_CONFIRMATION");
                    documents.put(obj);
                }
                {
                    JSONObject obj = new JSONObject();
                    obj.put("name","return-confirmation-3751000002144-90000547");
                    obj.put("document_type","RETURN_CONFIRMATION");
                    documents.put(obj);
                }
                tmpJson.put("documents",documents);
            }
            // delivery_cost 0 with delivery_base_price 9.9 and free_delivery true. The top-level
            // delivery is also 0, so the price 98.04 covers the articles only.
            tmpJson.put("delivery_ugservice","18321565");
            tmpJson.put("delivery_cost",0);
            tmpJson.put("delivery_base_price",9.9);
            tmpJson.put("free_delivery",true);
            tmpJson.put("delivery_discounts",JSONObject.NULL);
            {
                JSONObject payment_address = new JSONObject();
                payment_address.put("carrier_code","CO_STD_7510");
                payment_address.put("name","CO_STD - Chronopost standard");
                payment_address.put("speed",2);
                payment_address.put("mode","STANDARD");
                payment_address.put("sub_tenant",JSONObject.NULL);
                payment_address.put("type","HOME_DELIVERY");
                tmpJson.put("delivery_mode_infos",payment_address);
            }
            tmpJson.put("services",new JSONArray());
            // The order is added to content only after all its keys are set. The paging keys then
            // describe one page holding one element: totalElements 1, totalPages 1,
            // numberOfElements 1, page number 0 and page size 20.
            content.put(tmpJson);
            json.put("content",content);
            json.put("last",true);
            json.put("totalElements",1);
            json.put("totalPages",1);
            json.put("sort",JSONObject.NULL);
            json.put("first",true);
            json.put("numberOfElements",1);
            json.put("size",20);
            json.put("number",0);

            return json;

        }catch (Exception e){
        }

        // Reached only after an exception. The catch above logs nothing, unlike bouchon, and any
        // partly built json is dropped in favour of an empty object with no content key.
        return new JSONObject();

    }

    /**
     * Parses a one-line JSON literal describing a cancelled order. No try is needed because this
     * helper's signature throws no checked exception. return_requests is empty, and the only
     * request, refundable true, sits under cancel_requests. Figures: the article is 125 less a
     * 12.5 discount = 112.5, delivery 10 less 1 = 9, and 112.5 + 9 = 121.5, which is the price and
     * the cancel request amount. Balance −30.38 = 121.5 − 121.5 − 30.38.
     */
    public static JSONObject bouchon3(){
        return Utils.JSONUtils.getJSONObject("{\"content\":[{\"code\":\"3305000004610\",\"commercial_code\":\"3305000004609\",\"website\":\"3004\",\"delivery\":9,\"creation_date\":\"2021-03-03T09:22:28.766Z\",\"status\":\"CANCELED\",\"status_details\":null,\"logistic_status\":\"CANCELED\",\"payment_status\":\"CAPTURE_CANCELED\",\"scoring_status\":\"OK\",\"type\":\"GL\",\"seller\":null,\"channel\":\"VENDOR_PORTAL\",\"price\":121.5,\"total_paid\":30.38,\"balance\":-30.38,\"discounts\":26,\"discount_codes\":null,\"currency\":\"EUR\",\"transactions\":[{\"date\":\"2021-03-03T09:21:50.000Z\",\"description\":\"PARTIAL_CAPTURE\",\"amount\":30.38,\"status\":\"Acceptée\",\"details\":\"SUCCESFULL\"}],\"payments\":[{\"type\":\"CASH_DESK\",\"number\":null,\"amount\":121.5}],\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"delivery_mode\":\"Transporteur 1 standard à domicile\",\"min_delivery\":null,\"max_delivery\":null,\"user\":\"400071492\",\"hybris_user\":null,\"tracking_url\":null,\"shipment_tracking\":[],\"payment_history\":[{\"status\":\"WAITING_FOR_CAPTURE_INFO\",\"details\":null,\"date\":\"2021-03-03T09:20:01.773Z\"},{\"status\":\"CAPTURE_CANCELED\",\"details\":null,\"date\":\"2021-03-03T09:55:13.211Z\"}],\"status_history\":[{\"status\":\"NEW\",\"details\":null,\"date\":\"2021-03-03T09:20:01.768Z\"},{\"status\":\"ORDER_IN_PROGRESS\",\"details\":null,\"date\":\"2021-03-03T09:22:37.008Z\"},{\"status\":\"CANCELED\",\"details\":null,\"date\":\"2021-03-03T09:55:14.526Z\"}],\"associated_orders\":null,\"oms_url\":\"http:\\/\\/oms-bo-int.store.example\\/#\\/commandes\\/description\\/3305000004610\",\"smiles\":null,\"order_origin_type\":\"SHOP\",\"return_requests\":[],\"articles\":[{\"entry_number\":0,\"code\":\"18662613\",\"name\":\"Test\",\"description\":\"Test\",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":1,\"base_price\":125,\"regular_price\":125,\"adjusted_price\":112.5,\"total_price\":112.5,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662612\\/null\",\"give_away\":false,\"cancellable_quantity\":0,\"returnable_quantity\":0,\"entry_status\":\"CANCELED\",\"payment_status\":\"CAPTURE_CANCELED\",\"logistic_status\":\"CANCELED\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":[{\"code\":\"\",\"value\":12.5,\"applied_value\":12.5,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"is_special_order\":true,\"eligible_to_return\":false,\"stored_and_delivered_by_supplier\":null}],\"payment_address\":{\"street\":\"4 RUE EXEMPLE\",\"town\":\"PARIS\",\"postal\":\"75016\",\"country\":\"France\",\"label\":\"Lefebvre\",\"address_supplement\":null,\"owner\":{\"title\":\"Madame\",\"last_name\":\"Lefebvre\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":null,\"shop_map_uri\":null,\"shop_name\":null},\"delivery_address\":{\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"label\":\"MAGASIN CENTRE\",\"address_supplement\":null,\"owner\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":\"3050\",\"shop_map_uri\":null,\"shop_name\":\"MAGASIN CENTRE\"},\"customer\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":null,\"customer_id\":null},\"cancel_requests\":[{\"code\":\"90000549\",\"shipment_download_url\":null,\"return_status\":\"RETURN_VALIDATED\",\"creation_date\":\"2021-03-03T09:55:13.162Z\",\"return_mode\":null,\"return_shop\":null,\"qualifiable\":null,\"entries\":[{\"expected_quantity\":1,\"received_quantity\":1,\"defective_quantity\":null,\"status\":\"RETURN_VALIDATED\",\"reason\":\"Annulation : Demande Client\",\"reason_category\":null,\"qualifiable\":null,\"amount\":112.5,\"qualified_quantities\":null,\"receipt_date\":null,\"status_code\":null,\"reason_code\":null,\"reason_category_code\":null,\"articles\":{\"entry_number\":0,\"code\":\"18662613\",\"name\":\"Test\",\"description\":\"Test\",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":1,\"base_price\":125,\"regular_price\":125,\"adjusted_price\":112.5,\"total_price\":112.5,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662612\\/null\",\"give_away\":false,\"cancellable_quantity\":0,\"returnable_quantity\":0,\"entry_status\":\"CANCELED\",\"payment_status\":\"CAPTURE_CANCELED\",\"logistic_status\":\"CANCELED\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":[{\"code\":\"\",\"value\":12.5,\"applied_value\":12.5,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"is_special_order\":true,\"eligible_to_return\":false,\"stored_and_delivered_by_supplier\":null}}],\"amount\":121.5,\"return_status_code\":null,\"return_mode_code\":null,\"artis_shipping_id\":null,\"manual_refund\":null,\"origin\":null,\"refundable\":true}],\"documents\":[{\"name\":\"purchase-order-3305000004609\",\"document_type\":\"PURCHASE_ORDER\"}],\"delivery_ugservice\":\"18537755\",\"delivery_cost\":9,\"delivery_base_price\":10,\"free_delivery\":false,\"delivery_discounts\":[{\"code\":\"\",\"value\":1,\"applied_value\":1,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"delivery_mode_infos\":{\"carrier_code\":\"transporteur1_std_domicile\",\"name\":\"Transporteur 1 standard à domicile\",\"speed\":2,\"mode\":\"EXPRESS\",\"sub_tenant\":\"3050\",\"type\":\"CLICK_AND_COLLECT\"},\"services\":[]}],\"last\":true,\"totalElements\":1,\"totalPages\":1,\"sort\":null,\"first\":true,\"numberOfElements\":1,\"size\":20,\"number\":0}");
    }

    /**
     * Parses a received order whose single return request has status RETURN_WAITING yet refundable
     * true. The article is 1364 less 136.4 = 1227.6, and with delivery 9 the price is 1236.6. That
     * is also the request amount, while the request's entry amount is 1227.6 without delivery.
     * total_paid 1236.6 and balance −1236.6 fit price − request amount − total_paid.
     * cancel_requests is empty.
     */
    public static JSONObject bouchon4(){
        return Utils.JSONUtils.getJSONObject("{\"content\":[{\"code\":\"3305000004614\",\"commercial_code\":\"3305000004613\",\"website\":\"3004\",\"delivery\":9,\"creation_date\":\"2021-03-03T09:34:13.112Z\",\"status\":\"RECEIVED\",\"status_details\":null,\"logistic_status\":\"RECEIVED\",\"payment_status\":\"CAPTURE_OK\",\"scoring_status\":\"OK\",\"type\":\"GL\",\"seller\":null,\"channel\":\"VENDOR_PORTAL\",\"price\":1236.6,\"total_paid\":1236.6,\"balance\":-1236.6,\"discounts\":273.8,\"discount_codes\":null,\"currency\":\"EUR\",\"transactions\":[{\"date\":\"2021-03-03T09:33:26.000Z\",\"description\":\"CAPTURE\",\"amount\":1236.6,\"status\":\"Acceptée\",\"details\":\"SUCCESFULL\"}],\"payments\":[{\"type\":\"CASH_DESK\",\"number\":null,\"amount\":1236.6}],\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"delivery_mode\":\"Transporteur 1 standard à domicile\",\"min_delivery\":null,\"max_delivery\":null,\"user\":\"400071492\",\"hybris_user\":null,\"tracking_url\":null,\"shipment_tracking\":[],\"payment_history\":[{\"status\":\"WAITING_FOR_CAPTURE_INFO\",\"details\":null,\"date\":\"2021-03-03T09:32:01.229Z\"},{\"status\":\"CAPTURE_OK\",\"details\":null,\"date\":\"2021-03-03T09:34:30.576Z\"}],\"status_history\":[{\"status\":\"NEW\",\"details\":null,\"date\":\"2021-03-03T09:32:01.225Z\"},{\"status\":\"ORDER_IN_PROGRESS\",\"details\":null,\"date\":\"2021-03-03T09:34:39.218Z\"},{\"status\":\"RECEIVED\",\"details\":null,\"date\":\"2021-03-03T09:56:00.958Z\"}],\"associated_orders\":null,\"oms_url\":\"http:\\/\\/oms-bo-int.store.example\\/#\\/commandes\\/description\\/3305000004614\",\"smiles\":null,\"order_origin_type\":\"SHOP\",\"return_requests\":[{\"code\":\"90000551\",\"shipment_download_url\":null,\"return_status\":\"RETURN_WAITING\",\"creation_date\":\"2021-03-03T09:59:36.158Z\",\"return_mode\":null,\"return_shop\":null,\"qualifiable\":null,\"entries\":[{\"expected_quantity\":1,\"received_quantity\":null,\"defective_quantity\":null,\"status\":\"RETURN_WAITING\",\"reason\":\"C’est trop grand\",\"reason_category\":null,\"qualifiable\":null,\"amount\":1227.6,\"qualified_quantities\":null,\"receipt_date\":null,\"status_code\":null,\"reason_code\":null,\"reason_category_code\":null,\"articles\":{\"entry_number\":0,\"code\":\"18662615\",\"name\":\"Test remboursements \",\"description\":\"Test remboursements \",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":1,\"base_price\":1364,\"regular_price\":1364,\"adjusted_price\":1227.6,\"total_price\":1227.6,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662614\\/null\",\"give_away\":false,\"cancellable_quantity\":0,\"returnable_quantity\":0,\"entry_status\":\"RECEIVED\",\"payment_status\":\"CAPTURE_OK\",\"logistic_status\":\"RECEIVED\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":[{\"code\":\"\",\"value\":136.4,\"applied_value\":136.4,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"is_special_order\":true,\"eligible_to_return\":true,\"stored_and_delivered_by_supplier\":null}}],\"amount\":1236.6,\"return_status_code\":null,\"return_mode_code\":null,\"artis_shipping_id\":null,\"manual_refund\":null,\"origin\":null,\"refundable\":true}],\"articles\":[{\"entry_number\":0,\"code\":\"18662615\",\"name\":\"Test remboursements \",\"description\":\"Test remboursements \",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":1,\"base_price\":1364,\"regular_price\":1364,\"adjusted_price\":1227.6,\"total_price\":1227.6,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662614\\/null\",\"give_away\":false,\"cancellable_quantity\":0,\"returnable_quantity\":0,\"entry_status\":\"RECEIVED\",\"payment_status\":\"CAPTURE_OK\",\"logistic_status\":\"RECEIVED\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":[{\"code\":\"\",\"value\":136.4,\"applied_value\":136.4,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"is_special_order\":true,\"eligible_to_return\":true,\"stored_and_delivered_by_supplier\":null}],\"payment_address\":{\"street\":\"3 RUE EXEMPLE\",\"town\":\"PARIS\",\"postal\":\"75009\",\"country\":\"France\",\"label\":\"Moreau\",\"address_supplement\":null,\"owner\":{\"title\":\"Madame\",\"last_name\":\"Moreau\",\"first_name\":\"Julie\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"+33600000000\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":null,\"shop_map_uri\":null,\"shop_name\":null},\"delivery_address\":{\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"label\":\"MAGASIN CENTRE\",\"address_supplement\":null,\"owner\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":\"3050\",\"shop_map_uri\":null,\"shop_name\":\"MAGASIN CENTRE\"},\"customer\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":null,\"customer_id\":null},\"cancel_requests\":[],\"documents\":[{\"name\":\"purchase-order-3305000004613\",\"document_type\":\"PURCHASE_ORDER\"},{\"name\":\"3305000004614-A\",\"document_type\":\"INVOICE\"},{\"name\":\"return-confirmation-3305000004614-90000551\",\"document_type\":\"RETURN_CONFIRMATION\"}],\"delivery_ugservice\":\"18537755\",\"delivery_cost\":9,\"delivery_base_price\":10,\"free_delivery\":false,\"delivery_discounts\":[{\"code\":\"\",\"value\":1,\"applied_value\":1,\"absolute\":true,\"iso_code\":\"EUR\",\"description\":\"[135] 10% sur panier >100 euros\",\"accounting_code\":\"42\",\"free_shipping\":false,\"type\":\"PROMOTION\"}],\"delivery_mode_infos\":{\"carrier_code\":\"transporteur1_std_domicile\",\"name\":\"Transporteur 1 standard à domicile\",\"speed\":2,\"mode\":\"EXPRESS\",\"sub_tenant\":\"3050\",\"type\":\"CLICK_AND_COLLECT\"},\"services\":[]}],\"last\":true,\"totalElements\":1,\"totalPages\":1,\"sort\":null,\"first\":true,\"numberOfElements\":1,\"size\":20,\"number\":0}");
    }

    /**
     * Parses an in-progress order with a partial cancellation: three units at 12345 = 37035, plus
     * delivery 10, gives price 37045. Two partial captures, 9261.25 + 6945.94 = 16207.19, make up
     * total_paid. Balance 8492.81 = 37045 − 12345 − 16207.19, the middle term being the single
     * cancelled unit. return_requests is empty, and the only cancel request has refundable false,
     * the one explicit false among these documents.
     */
    public static JSONObject bouchon5(){
        return Utils.JSONUtils.getJSONObject("{\"content\":[{\"code\":\"3305000004616\",\"commercial_code\":\"3305000004615\",\"website\":\"3004\",\"delivery\":10,\"creation_date\":\"2021-03-03T09:58:15.432Z\",\"status\":\"ORDER_IN_PROGRESS\",\"status_details\":\"PARTIAL_CANCELLATION\",\"logistic_status\":\"ORDER_IN_PROGRESS\",\"payment_status\":\"WAITING_FOR_CAPTURE_INFO\",\"scoring_status\":\"OK\",\"type\":\"GL\",\"seller\":null,\"channel\":\"VENDOR_PORTAL\",\"price\":37045,\"total_paid\":16207.19,\"balance\":8492.81,\"discounts\":0,\"discount_codes\":null,\"currency\":\"EUR\",\"transactions\":[{\"date\":\"2021-03-03T09:46:22.000Z\",\"description\":\"PARTIAL_CAPTURE\",\"amount\":9261.25,\"status\":\"Acceptée\",\"details\":\"SUCCESFULL\"},{\"date\":\"2021-03-03T09:51:05.000Z\",\"description\":\"PARTIAL_CAPTURE\",\"amount\":6945.94,\"status\":\"Acceptée\",\"details\":\"SUCCESFULL\"}],\"payments\":[{\"type\":\"CASH_DESK\",\"number\":null,\"amount\":37045}],\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"delivery_mode\":\"Transporteur 1 standard à domicile\",\"min_delivery\":null,\"max_delivery\":null,\"user\":\"400071492\",\"hybris_user\":null,\"tracking_url\":null,\"shipment_tracking\":[],\"payment_history\":[{\"status\":\"WAITING_FOR_CAPTURE_INFO\",\"details\":null,\"date\":\"2021-03-03T09:44:23.137Z\"}],\"status_history\":[{\"status\":\"NEW\",\"details\":null,\"date\":\"2021-03-03T09:44:23.125Z\"},{\"status\":\"ORDER_IN_PROGRESS\",\"details\":null,\"date\":\"2021-03-03T09:48:37.901Z\"},{\"status\":\"ORDER_IN_PROGRESS\",\"details\":\"PARTIAL_CANCELLATION\",\"date\":\"2021-03-03T10:02:52.594Z\"}],\"associated_orders\":null,\"oms_url\":\"http:\\/\\/oms-bo-int.store.example\\/#\\/commandes\\/description\\/3305000004616\",\"smiles\":null,\"order_origin_type\":\"SHOP\",\"return_requests\":[],\"articles\":[{\"entry_number\":0,\"code\":\"18662620\",\"name\":\"Remboursements caiss\",\"description\":\"Remboursements caiss\",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":3,\"base_price\":12345,\"regular_price\":12345,\"adjusted_price\":12345,\"total_price\":37035,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662618\\/null\",\"give_away\":false,\"cancellable_quantity\":2,\"returnable_quantity\":0,\"entry_status\":\"ORDER_IN_PROGRESS\",\"payment_status\":\"WAITING_FOR_CAPTURE_INFO\",\"logistic_status\":\"ORDER_IN_PROGRESS\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":null,\"is_special_order\":true,\"eligible_to_return\":false,\"stored_and_delivered_by_supplier\":null}],\"payment_address\":{\"street\":\"5 RUE EXEMPLE\",\"town\":\"PARIS\",\"postal\":\"75001\",\"country\":\"France\",\"label\":\"Lefebvre\",\"address_supplement\":\"immeuble de droite\",\"owner\":{\"title\":\"Madame\",\"last_name\":\"Lefebvre\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0100000003\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":null,\"shop_map_uri\":null,\"shop_name\":null},\"delivery_address\":{\"street\":\"Boulevard Exemple\",\"town\":\"Paris\",\"postal\":\"75009\",\"country\":\"FRANCE\",\"label\":\"MAGASIN CENTRE\",\"address_supplement\":null,\"owner\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":\"MME\",\"customer_id\":null},\"zone_code\":null,\"kiala_id\":\"3050\",\"shop_map_uri\":null,\"shop_name\":\"MAGASIN CENTRE\"},\"customer\":{\"title\":\"Madame\",\"last_name\":\"LEFEBVRE\",\"first_name\":\"Camille\",\"email\":\"client3@mail.example\",\"loyalty_card_number\":\"62747635000089806\",\"fixed_phone_number\":null,\"mobile_phone_number\":\"0600000002\",\"company_name\":null,\"title_code\":null,\"customer_id\":null},\"cancel_requests\":[{\"code\":\"90000552\",\"shipment_download_url\":null,\"return_status\":\"RETURN_VALIDATED\",\"creation_date\":\"2021-03-03T10:02:48.200Z\",\"return_mode\":null,\"return_shop\":null,\"qualifiable\":null,\"entries\":[{\"expected_quantity\":1,\"received_quantity\":1,\"defective_quantity\":null,\"status\":\"RETURN_VALIDATED\",\"reason\":\"Annulation : Demande Magasin\",\"reason_category\":null,\"qualifiable\":null,\"amount\":12345,\"qualified_quantities\":null,\"receipt_date\":null,\"status_code\":null,\"reason_code\":null,\"reason_category_code\":null,\"articles\":{\"entry_number\":0,\"code\":\"18662620\",\"name\":\"Remboursements caiss\",\"description\":\"Remboursements caiss\",\"brand_name\":\"SARTORE ET CIE\",\"size\":null,\"size_code\":null,\"color\":null,\"color_code\":null,\"quantity\":3,\"base_price\":12345,\"regular_price\":12345,\"adjusted_price\":12345,\"total_price\":37035,\"image_url\":null,\"catalog_url\":\"http:\\/\\/www-int.store.example\\/p\\/18662618\\/null\",\"give_away\":false,\"cancellable_quantity\":2,\"returnable_quantity\":0,\"entry_status\":\"ORDER_IN_PROGRESS\",\"payment_status\":\"WAITING_FOR_CAPTURE_INFO\",\"logistic_status\":\"ORDER_IN_PROGRESS\",\"info_status\":null,\"group\":\"12\",\"shop_order_type\":\"SPECIAL\",\"discounts\":null,\"is_special_order\":true,\"eligible_to_return\":false,\"stored_and_delivered_by_supplier\":null}}],\"amount\":12345,\"return_status_code\":null,\"return_mode_code\":null,\"artis_shipping_id\":null,\"manual_refund\":null,\"origin\":null,\"refundable\":false}],\"documents\":[{\"name\":\"purchase-order-3305000004615\",\"document_type\":\"PURCHASE_ORDER\"}],\"delivery_ugservice\":\"18537755\",\"delivery_cost\":10,\"delivery_base_price\":10,\"free_delivery\":false,\"delivery_discounts\":null,\"delivery_mode_infos\":{\"carrier_code\":\"transporteur1_std_domicile\",\"name\":\"Transporteur 1 standard à domicile\",\"speed\":2,\"mode\":\"EXPRESS\",\"sub_tenant\":\"3050\",\"type\":\"CLICK_AND_COLLECT\"},\"services\":[]}],\"last\":true,\"totalElements\":1,\"totalPages\":1,\"sort\":null,\"first\":true,\"numberOfElements\":1,\"size\":20,\"number\":0}");
    }

    /**
     * Génère un JSON de commande rempli avec des valeurs d'exemple
     */
    public static JSONObject mock(){
        // Every key gets a concrete value: text is the literal "string", numbers are 0, dates are
        // one fixed ISO-8601 timestamp, and each array has exactly one element. The whole build
        // sits in one try, so any exception, including the checked JSONException from put, yields
        // an empty JSONObject rather than a partial one.
        try{
            JSONObject res = new JSONObject();

            // Each nested object is filled inside its own brace block, then added to its list, and
            // the list is then attached to res. The blocks only limit variable scope, so names
            // such as discounts, article and owner can be declared again in later blocks.
            JSONArray articles = new JSONArray();{
                JSONObject articles_JO = new JSONObject();
                {
                    // Prices and quantities are all 0, so every total derived from them is 0 too:
                    // quantity 0 × adjusted_price 0 = total_price 0.
                    articles_JO.put("adjusted_price", 0);
                    articles_JO.put("base_price", 0);
                    articles_JO.put("brand_name", "string");
                    articles_JO.put("catalog_url", "string");
                    articles_JO.put("code", "string");
                    articles_JO.put("color", "string");
                    articles_JO.put("color_code", "string");
                    articles_JO.put("description", "string");

                    // The article's discounts is a one-element array of discount objects typed
                    // PROMOTION. The same nine-key shape repeats for request entries, returns,
                    // services and delivery_discounts below.
                    JSONArray discounts = new JSONArray();{
                        JSONObject discount_JO = new JSONObject();
                        {
                            discount_JO.put("absolute", true);
                            discount_JO.put("accounting_code", "string");
                            discount_JO.put("applied_value", 0);
                            discount_JO.put("code", "string");
                            discount_JO.put("description", "string");
                            discount_JO.put("free_shipping", true);
                            discount_JO.put("iso_code", "string");
                            discount_JO.put("type", "PROMOTION");
                            discount_JO.put("value", 0);
                        }
                        discounts.put(discount_JO);
                    }
                    articles_JO.put("discounts", discounts);

                    // Every boolean key gets true or false, never JSON null, whereas the bouchon
                    // documents leave some of these, such as stored_and_delivered_by_supplier,
                    // null.
                    articles_JO.put("eligible_to_return", true);
                    articles_JO.put("entry_number", 0);
                    articles_JO.put("entry_status", "string");
                    articles_JO.put("give_away", false);
                    articles_JO.put("group", "string");
                    articles_JO.put("image_url", "string");
                    articles_JO.put("info_status", "string");
                    articles_JO.put("is_special_order", false);
                    articles_JO.put("logistic_status", "string");
                    articles_JO.put("name", "string");
                    articles_JO.put("payment_status", "string");
                    articles_JO.put("quantity", 0);
                    articles_JO.put("regular_price", 0);
                    articles_JO.put("returnable_quantity", 0);
                    articles_JO.put("shop_order_type", "string");
                    articles_JO.put("size", "string");
                    articles_JO.put("size_code", "string");
                    articles_JO.put("stored_and_delivered_by_supplier", true);
                    articles_JO.put("total_price", 0);
                }
                articles.put(articles_JO);
            }
            res.put("articles", articles);

            // associated_orders, like discount_codes further down, is an array of plain strings,
            // not objects, holding the single text "string".
            JSONArray associated_orders = new JSONArray();
            {
                associated_orders.put("string");
            }
            res.put("associated_orders", associated_orders);

            // balance, price and total_paid are all 0, as are the request amounts, so price −
            // request amounts − total_paid = balance holds here as it does in the bouchon
            // documents.
            res.put("balance", 0);

            // One cancel request with the full set of request keys: amount, code, entries, refund
            // flags, modes, statuses and a return_shop object. The return_requests list further
            // down is built with the same layout.
            JSONArray cancel_requests = new JSONArray();{
                JSONObject cancel_requests_JO = new JSONObject();{
                    cancel_requests_JO.put("amount", 0);
                    cancel_requests_JO.put("artis_shipping_id", "string");
                    cancel_requests_JO.put("code", "string");
                    cancel_requests_JO.put("creation_date", "2021-03-01T16:18:56.367Z");

                    // Each request entry carries its article as a single object under articles,
                    // the quantities defective, expected and received at 0, and a one-element
                    // qualified_quantities list.
                    JSONArray entries = new JSONArray();{
                        JSONObject entries_JO = new JSONObject();
                        {
                            entries_JO.put("amount", 0);

                            JSONObject article = new JSONObject();{
                                article.put("adjusted_price", 0);
                                article.put("base_price", 0);
                                article.put("brand_name", "string");
                                article.put("catalog_url", "string");
                                article.put("code", "string");
                                article.put("color", "string");
                                article.put("color_code", "string");
                                article.put("description", "string");
                                JSONArray discounts = new JSONArray();
                                {
                                    JSONObject discounts_JO = new JSONObject();
                                    {
                                        discounts_JO.put("absolute", true);
                                        discounts_JO.put("accounting_code", "string");
                                        discounts_JO.put("applied_value", 0);
                                        discounts_JO.put("code", "string");
                                        discounts_JO.put("description", "string");
                                        discounts_JO.put("free_shipping", true);
                                        discounts_JO.put("iso_code", "string");
                                        discounts_JO.put("type", "PROMOTION");
                                        discounts_JO.put("value", 0);
                                    }
                                    discounts.put(discounts_JO);
                                }
                                article.put("discounts", discounts);
                                article.put("eligible_to_return", true);
                                article.put("entry_number", 0);
                                article.put("entry_status", "string");
                                article.put("give_away", false);
                                article.put("group", "string");
                                article.put("image_url", "string");
                                article.put("info_status", "string");
                                article.put("is_special_order", false);
                                article.put("logistic_status", "string");
                                article.put("name", "string");
                                article.put("payment_status", "string");
                                article.put("quantity", 0);
                                article.put("regular_price", 0);
                                article.put("returnable_quantity", 0);
                                article.put("shop_order_type", "string");
                                article.put("size", "string");
                                article.put("size_code", "string");
                                article.put("stored_and_delivered_by_supplier", true);
                                article.put("total_price", 0);
                            }
                            entries_JO.put("articles", article);

                            entries_JO.put("defective_quantity", 0);
                            entries_JO.put("expected_quantity", 0);
                            entries_JO.put("qualifiable", false);
                            // qualified_quantities pairs a qualification object (code and label)
                            // with a quantity. In this file only mock fills this structure; every
                            // bouchon document sets qualified_quantities to null.
                            JSONArray qualified_quantities = new JSONArray(); {
                                JSONObject qualified_quantities_JO = new JSONObject();
                                {
                                    JSONObject qualification = new JSONObject();{
                                        qualification.put("code", "string");
                                        qualification.put("label", "string");
                                    }
                                    qualified_quantities_JO.put("qualification", qualification);
                                    qualified_quantities_JO.put("quantity", 0);
                                }
                                qualified_quantities.put(qualified_quantities_JO);
                            }entries_JO.put("qualified_quantities", qualified_quantities);
                            entries_JO.put("reason", "string");
                            entries_JO.put("reason_category", "string");
                            entries_JO.put("reason_category_code", "string");
                            entries_JO.put("reason_code", "string");
                            // receipt_date is a timestamp string here, while bouchon stores it as
                            // a number of epoch milliseconds, so a reader of this key meets both
                            // types.
                            entries_JO.put("receipt_date", "2021-03-01T16:18:56.367Z");
                            entries_JO.put("received_quantity", 0);
                            entries_JO.put("status", "string");
                            entries_JO.put("status_code", "string");
                        }
                        entries.put(entries_JO);
                    }
                    cancel_requests_JO.put("entries", entries);
                    // manual_refund false and refundable true are real booleans here; the bouchon
                    // documents that carry manual_refund set it to null.
                    cancel_requests_JO.put("manual_refund", false);
                    cancel_requests_JO.put("origin", "string");
                    cancel_requests_JO.put("qualifiable", false);
                    cancel_requests_JO.put("refundable", true);
                    cancel_requests_JO.put("return_mode", "string");
                    cancel_requests_JO.put("return_mode_code", "string");
                    // return_shop is an object with codeContreMarque, description and name,
                    // whereas the bouchon documents set return_shop to null. codeContreMarque is
                    // the only camel-case key in a request.
                    JSONObject return_shop = new JSONObject();{
                        return_shop.put("codeContreMarque", "string");
                        return_shop.put("description", "string");
                        return_shop.put("name", "string");
                    }
                    cancel_requests_JO.put("return_shop", return_shop);
                    cancel_requests_JO.put("return_status", "string");
                    cancel_requests_JO.put("return_status_code", "string");
                    cancel_requests_JO.put("shipment_download_url", "string");
                }
                cancel_requests.put(cancel_requests_JO);
            }
            res.put("cancel_requests", cancel_requests);

            // The top-level keys of res are added in alphabetical order, from articles through
            // website, so a missing key can be spotted by its position.
            res.put("channel", "string");
            res.put("code", "string");
            res.put("commercial_code", "string");
            res.put("country", "string");
            res.put("creation_date", "2021-03-01T16:18:56.367Z");

            res.put("currency", "string");

            // customer is flat, with contact fields only and no address. The same ten fields
            // reappear as the owner object inside delivery_address and payment_address.
            JSONObject customer = new JSONObject();{
                customer.put("company_name", "string");
                customer.put("customer_id", "string");
                customer.put("email", "string");
                customer.put("first_name", "string");
                customer.put("fixed_phone_number", "string");
                customer.put("last_name", "string");
                customer.put("loyalty_card_number", "string");
                customer.put("mobile_phone_number", "string");
                customer.put("title", "string");
                customer.put("title_code", "string");
            }
            res.put("customer", customer);

            res.put("delivery", 0);

            // delivery_address mixes postal keys (street, town, postal, country,
            // address_supplement) with pickup keys (kiala_id, shop_name, shop_map_uri, zone_code)
            // and a nested owner.
            JSONObject delivery_address = new JSONObject();{
                delivery_address.put("address_supplement", "string");

                delivery_address.put("country", "string");

                delivery_address.put("kiala_id", "string");
                delivery_address.put("label", "string");
                JSONObject owner = new JSONObject();{
                    owner.put("company_name", "string");
                    owner.put("customer_id", "string");
                    owner.put("email", "string");
                    owner.put("first_name", "string");
                    owner.put("fixed_phone_number", "string");
                    owner.put("last_name", "string");
                    owner.put("loyalty_card_number", "string");
                    owner.put("mobile_phone_number", "string");
                    owner.put("title", "string");
                    owner.put("title_code", "string");
                }
                delivery_address.put("owner", owner);
                delivery_address.put("postal", "string");
                delivery_address.put("shop_map_uri", "string");
                delivery_address.put("shop_name", "string");
                delivery_address.put("street", "string");
                delivery_address.put("town", "string");
                delivery_address.put("zone_code", "string");
            }
            res.put("delivery_address", delivery_address);

            res.put("delivery_base_price", 0);
            res.put("delivery_cost", 0);

            // delivery_discounts is an array of discount objects, while the top-level discounts
            // key set further down is a plain number, 0; the two keys hold different types.
            JSONArray delivery_discounts = new JSONArray();
            {
                JSONObject delivery_discounts_JO = new JSONObject();{

                    delivery_discounts_JO.put("absolute", true);
                    delivery_discounts_JO.put("accounting_code", "string");
                    delivery_discounts_JO.put("applied_value", 0);
                    delivery_discounts_JO.put("code", "string");
                    delivery_discounts_JO.put("description", "string");
                    delivery_discounts_JO.put("free_shipping", true);
                    delivery_discounts_JO.put("iso_code", "string");
                    delivery_discounts_JO.put("type", "PROMOTION");
                    delivery_discounts_JO.put("value", 0);
                }
                delivery_discounts.put(delivery_discounts_JO);
            }
            res.put("delivery_discounts", delivery_discounts);

            res.put("delivery_mode", "string");

            // delivery_mode_infos.type is CLICK_AND_COLLECT, the code the bouchon3 to bouchon5
            // documents also use for that key, while the other text fields hold "string".
            JSONObject delivery_mode_infos = new JSONObject();{
                delivery_mode_infos.put("carrier_code", "string");
                delivery_mode_infos.put("mode", "string");
                delivery_mode_infos.put("name", "string");
                delivery_mode_infos.put("speed", 0);
                delivery_mode_infos.put("sub_tenant", "string");
                delivery_mode_infos.put("type", "CLICK_AND_COLLECT");
            }
            res.put("delivery_mode_infos", delivery_mode_infos);

            res.put("delivery_ugservice", "string");

            JSONArray discount_codes = new JSONArray();
            {
                discount_codes.put("string");
            }
            res.put("discount_codes", discount_codes);

            // The top-level discounts is a number here and in every bouchon document, while the
            // discounts under each article is an array or null, so the same key name carries
            // different types at the two levels.
            res.put("discounts", 0);


            // One document of type INVOICE. document_type holds a code, like PURCHASE_ORDER and
            // RETURN_CONFIRMATION in bouchon2, while name is free text.
            JSONArray documents = new JSONArray();{
                JSONObject documents_JO = new JSONObject();
                {
                    documents_JO.put("document_type", "INVOICE");
                    documents_JO.put("name", "string");
                }
                documents.put(documents_JO);
            }
            res.put("documents", documents);

            // free_delivery true together with delivery_cost 0 and delivery_base_price 0 keeps the
            // delivery figures consistent at zero.
            res.put("free_delivery", true);
            res.put("hybris_user", "string");
            res.put("logistic_status", "string");
            res.put("max_delivery", "2021-03-01T16:18:56.367Z");
            res.put("min_delivery", "2021-03-01T16:18:56.367Z");
            res.put("oms_url", "string");
            res.put("order_origin_type", "string");

            JSONObject payment_address = new JSONObject();{
                payment_address.put("address_supplement", "string");
                payment_address.put("country", "string");
                payment_address.put("kiala_id", "string");
                payment_address.put("label", "string");
                JSONObject owner = new JSONObject();{
                    owner.put("company_name", "string");
                    owner.put("customer_id", "string");
                    owner.put("email", "string");
                    owner.put("first_name", "string");
                    owner.put("fixed_phone_number", "string");
                    owner.put("last_name", "string");
                    owner.put("loyalty_card_number", "string");
                    owner.put("mobile_phone_number", "string");
                    owner.put("title", "string");
                    owner.put("title_code", "string");
                }
                payment_address.put("owner", owner);
                payment_address.put("postal", "string");
                payment_address.put("shop_map_uri", "string");
                payment_address.put("shop_name", "string");
                payment_address.put("street", "string");
                payment_address.put("town", "string");
                payment_address.put("zone_code", "string");
            }
            res.put("payment_address", payment_address);

            // payment_history holds one entry with the date, details and status keys;
            // status_history further down uses the same three keys.
            JSONArray payment_history = new JSONArray();
            {
                JSONObject payment_history_JO = new JSONObject();
                {
                    payment_history_JO.put("date", "2021-03-01T16:18:56.367Z");
                    payment_history_JO.put("details", "string");
                    payment_history_JO.put("status", "string");
                }
                payment_history.put(payment_history_JO);
            }
            res.put("payment_history", payment_history);

            res.put("payment_status", "string");

            // One payment with amount 0, matching price and total_paid 0; number holds text here,
            // while the cash-desk payments in the bouchon documents set it to JSON null.
            JSONArray payments = new JSONArray();
            {
                JSONObject payments_JO = new JSONObject();

                {
                    payments_JO.put("amount", 0);
                    payments_JO.put("number", "string");
                    payments_JO.put("type", "string");
                }
                payments.put(payments_JO);
            }
            res.put("payments", payments);

            res.put("postal", "string");
            // price is 0, so with delivery 0 and all article totals 0 the order sums agree as in
            // the bouchon documents.
            res.put("price", 0);

            // return_requests reuses the local name cancel_requests_JO for its element. The block
            // scope makes it a new object, distinct from the one already stored under
            // cancel_requests, and this one has a later creation timestamp.
            JSONArray return_requests = new JSONArray();{
                JSONObject cancel_requests_JO = new JSONObject();{
                    cancel_requests_JO.put("amount", 0);
                    cancel_requests_JO.put("artis_shipping_id", "string");
                    cancel_requests_JO.put("code", "string");
                    cancel_requests_JO.put("creation_date", "2021-03-01T16:18:56.368Z");

                    JSONArray entries = new JSONArray();{
                        JSONObject entries_JO = new JSONObject();
                        {
                            entries_JO.put("amount", 0);

                            JSONObject article = new JSONObject();{
                                article.put("adjusted_price", 0);
                                article.put("base_price", 0);
                                article.put("brand_name", "string");
                                article.put("catalog_url", "string");
                                article.put("code", "string");
                                article.put("color", "string");
                                article.put("color_code", "string");
                                article.put("description", "string");
                                JSONArray discounts = new JSONArray();
                                {
                                    JSONObject discounts_JO = new JSONObject();
                                    {
                                        discounts_JO.put("absolute", true);
                                        discounts_JO.put("accounting_code", "string");
                                        discounts_JO.put("applied_value", 0);
                                        discounts_JO.put("code", "string");
                                        discounts_JO.put("description", "string");
                                        discounts_JO.put("free_shipping", true);
                                        discounts_JO.put("iso_code", "string");
                                        discounts_JO.put("type", "PROMOTION");
                                        discounts_JO.put("value", 0);
                                    }
                                    discounts.put(discounts_JO);
                                }
                                article.put("discounts", discounts);
                                article.put("eligible_to_return", true);
                                article.put("entry_number", 0);
                                article.put("entry_status", "string");
                                article.put("give_away", false);
                                article.put("group", "string");
                                article.put("image_url", "string");
                                article.put("info_status", "string");
                                article.put("is_special_order", false);
                                article.put("logistic_status", "string");
                                article.put("name", "string");
                                article.put("payment_status", "string");
                                article.put("quantity", 0);
                                article.put("regular_price", 0);
                                article.put("returnable_quantity", 0);
                                article.put("shop_order_type", "string");
                                article.put("size", "string");
                                article.put("size_code", "string");
                                article.put("stored_and_delivered_by_supplier", true);
                                article.put("total_price", 0);
                            }
                            entries_JO.put("articles", article);

                            entries_JO.put("defective_quantity", 0);
                            entries_JO.put("expected_quantity", 0);
                            entries_JO.put("qualifiable", false);
                            JSONArray qualified_quantities = new JSONArray(); {
                                JSONObject qualified_quantities_JO = new JSONObject();
                                {
                                    JSONObject qualification = new JSONObject();{
                                        qualification.put("code", "string");
                                        qualification.put("label", "string");
                                    }
                                    qualified_quantities_JO.put("qualification", qualification);
                                    qualified_quantities_JO.put("quantity", 0);
                                }
                                qualified_quantities.put(qualified_quantities_JO);
                            }entries_JO.put("qualified_quantities", qualified_quantities);
                            entries_JO.put("reason", "string");
                            entries_JO.put("reason_category", "string");
                            entries_JO.put("reason_category_code", "string");
                            entries_JO.put("reason_code", "string");
                            entries_JO.put("receipt_date", "2021-03-01T16:18:56.368Z");
                            entries_JO.put("received_quantity", 0);
                            entries_JO.put("status", "string");
                            entries_JO.put("status_code", "string");
                        }
                        entries.put(entries_JO);
                    }
                    cancel_requests_JO.put("entries", entries);
                    cancel_requests_JO.put("manual_refund", false);
                    cancel_requests_JO.put("origin", "string");
                    cancel_requests_JO.put("qualifiable", false);
                    // refundable true on this return request means a code equal to it would take
                    // refreshInfoWith down the refundable branch.
                    cancel_requests_JO.put("refundable", true);
                    cancel_requests_JO.put("return_mode", "string");
                    cancel_requests_JO.put("return_mode_code", "string");
                    JSONObject return_shop = new JSONObject();{
                        return_shop.put("codeContreMarque", "string");
                        return_shop.put("description", "string");
                        return_shop.put("name", "string"); }
                    cancel_requests_JO.put("return_shop", return_shop);
                    cancel_requests_JO.put("return_status", "string");
                    cancel_requests_JO.put("return_status_code", "string");
                    cancel_requests_JO.put("shipment_download_url", "string");
                }
                return_requests.put(cancel_requests_JO);
            }
            res.put("return_requests", return_requests);

            // returns is a top-level list of entry objects shaped like the entries inside a
            // request (article, quantities, reasons and status codes) but not wrapped in a
            // request. Only mock sets this key.
            JSONArray returns = new JSONArray();{
                JSONObject returns_JO = new JSONObject();{
                    returns_JO.put("amount", 0);

                    JSONObject article = new JSONObject();
                    {
                        article.put("adjusted_price", 0);
                        article.put("base_price", 0);
                        article.put("brand_name", "string");
                        article.put("catalog_url", "string");
                        article.put("code", "string");
                        article.put("color", "string");
                        article.put("color_code", "string");
                        article.put("description", "string");
                        JSONArray discounts = new JSONArray();
                        {
                            JSONObject discounts_javaObject = new JSONObject();{
                                discounts_javaObject.put("absolute", true);
                                discounts_javaObject.put("accounting_code", "string");
                                discounts_javaObject.put("applied_value", 0);
                                discounts_javaObject.put("code", "string");
                                discounts_javaObject.put("description", "string");
                                discounts_javaObject.put("free_shipping", true);
                                discounts_javaObject.put("iso_code", "string");
                                discounts_javaObject.put("type", "PROMOTION");
                                discounts_javaObject.put("value", 0);
                            }
                            discounts.put(discounts_javaObject);
                        }
                       article.put("discounts", discounts);
                        article.put("eligible_to_return", true);
                        article.put("entry_number", 0);
                        article.put("entry_status", "string");
                        article.put("give_away", false);
                        article.put("group", "string");
                        article.put("image_url", "string");
                        article.put("info_status", "string");
                        article.put("is_special_order", false);
                        article.put("logistic_status", "string");
                        article.put("name", "string");
                        article.put("payment_status", "string");
                        article.put("quantity", 0);
                        article.put("regular_price", 0);
                        article.put("returnable_quantity", 0);
                        article.put("shop_order_type", "string");
                        article.put("size", "string");
                        article.put("size_code", "string");
                        article.put("stored_and_delivered_by_supplier", true);
                        article.put("total_price", 0);
                    }
                    returns_JO.put("articles", article);

                    returns_JO.put("defective_quantity", 0);
                    returns_JO.put("expected_quantity", 0);
                    returns_JO.put("qualifiable", false);

                    // qualified_quantities here follows the same pairing of qualification and
                    // quantity used in the request entries above.
                    JSONArray qualified_quantities = new JSONArray();
                    {
                        JSONObject qualified_quantity = new JSONObject();
                        {
                            JSONObject qualification = new JSONObject();{
                                qualification.put("code", "string");
                                qualification.put("label", "string");
                            }
                            qualified_quantity.put("qualification", qualification);

                            qualified_quantity.put("quantity", 0);
                        }
                        qualified_quantities.put(qualified_quantity);
                    }
                    returns_JO.put("qualified_quantities", qualified_quantities);

                    returns_JO.put("reason", "string");
                    returns_JO.put("reason_category", "string");
                    returns_JO.put("reason_category_code", "string");
                    returns_JO.put("reason_code", "string");
                    returns_JO.put("receipt_date", "2021-03-01T16:18:56.368Z");
                    returns_JO.put("received_quantity", 0);
                    returns_JO.put("status", "string");
                    returns_JO.put("status_code", "string");
                }

                returns.put(returns_JO);
            }
            res.put("returns", returns);

            res.put("scoring_status", "string");
            res.put("seller", "string");

            // services uses camel-case keys (adjustedPrice, infoStatus, paymentStatus,
            // statusHistory, eventTime), unlike the snake_case keys everywhere else in this
            // document, so readers must use these exact spellings.
            JSONArray services = new JSONArray();{
                JSONObject services_JO = new JSONObject();{
                    services_JO.put("adjustedPrice", 0);
                    services_JO.put("code", "string");

                    JSONArray discounts = new JSONArray();{
                        JSONObject discounts_JO = new JSONObject();
                        {
                            discounts_JO.put("absolute", true);
                            discounts_JO.put("accounting_code", "string");
                            discounts_JO.put("applied_value", 0);
                            discounts_JO.put("code", "string");
                            discounts_JO.put("description", "string");
                            discounts_JO.put("free_shipping", true);
                            discounts_JO.put("iso_code", "string");
                            discounts_JO.put("type", "PROMOTION");
                            discounts_JO.put("value", 0);
                        }
                        discounts.put(discounts_JO);
                    }
                    services_JO.put("discounts", discounts);


                    services_JO.put("earned", false);
                    services_JO.put("free", false);
                    services_JO.put("infoStatus", "string");

                    // Each service has one item with its own statuses and its own statusHistory,
                    // separate from the service-level statusHistory built after it.
                    JSONArray items = new JSONArray();
                    {
                        JSONObject items_JO = new JSONObject();{
                            items_JO.put("code", "string");
                            items_JO.put("infoStatus", "string");
                            items_JO.put("paymentStatus", "string");
                            items_JO.put("serviceStatus", "string");
                            items_JO.put("status", "string");

                            JSONArray statusHistory = new JSONArray();
                            {
                                JSONObject statusHistory_JO = new JSONObject();{
                                    statusHistory_JO.put("eventTime", "2021-03-01T16:18:56.368Z");
                                    statusHistory_JO.put("infoStatus", "string");
                                    statusHistory_JO.put("status", "string");
                                }
                                statusHistory.put(statusHistory_JO);
                            }
                            items_JO.put("statusHistory", statusHistory);
                        }
                        items.put(items_JO);
                    }
                    services_JO.put("items", items);

                    services_JO.put("label", "string");
                    services_JO.put("paymentStatus", "string");
                    services_JO.put("price", 0);
                    services_JO.put("quantity", 0);
                    // This refundable flag belongs to the service and is separate from the
                    // refundable flag of the requests read by refreshInfoWith.
                    services_JO.put("refundable", true);
                    services_JO.put("serviceStatus", "string");
                    services_JO.put("status", "string");

                    JSONArray statusHistory = new JSONArray();
                    {
                        JSONObject statusHistory_JO = new JSONObject(); {
                            statusHistory_JO.put("eventTime", "2021-03-01T16:18:56.368Z");
                            statusHistory_JO.put("infoStatus", "string");
                            statusHistory_JO.put("status", "string");
                        }
                        statusHistory.put(statusHistory_JO);
                    }

                    services_JO.put("statusHistory", statusHistory);
                    services_JO.put("totalDiscountAmount", 0);
                    services_JO.put("unitDiscountAmount", 0);
                    services_JO.put("unitPrice", 0);
                }
                services.put(services_JO);
            }
            res.put("services", services);

            // shipment_tracking holds one parcel with one shipment event. bouchon2 to bouchon5 set
            // this key to an empty array, and bouchon has one parcel with no events.
            JSONArray shipment_tracking = new JSONArray();
            {
                JSONObject shipment_tracking_JO = new JSONObject();{
                    shipment_tracking_JO.put("parcel_number", "string");
                    JSONArray shipment_events = new JSONArray();
                    {
                        JSONObject shipment_events_JO = new JSONObject();
                        {
                            shipment_events_JO.put("code", "string");
                            shipment_events_JO.put("delivery_date", "2021-03-01T16:18:56.368Z");
                            shipment_events_JO.put("event_label", "string");
                            shipment_events_JO.put("family_label", "string");
                        }
                        shipment_events.put(shipment_events_JO);
                    }
                    shipment_tracking_JO.put("shipment_events", shipment_events);
                    shipment_tracking_JO.put("transporter", "string");
                    shipment_tracking_JO.put("url", "string");
                }
                shipment_tracking.put(shipment_tracking_JO);
            }
            res.put("shipment_tracking", shipment_tracking);

            // smiles is the number 0 here, while bouchon2 to bouchon5 set it to null and bouchon
            // to 0, so readers meet both.
            res.put("smiles", 0);
            res.put("status", "string");
            res.put("status_details", "string");

            // status_history holds one entry with the same date, details and status keys as
            // payment_history.
            JSONArray status_history = new JSONArray();
            {
                JSONObject status_history_JO = new JSONObject();
                {
                    status_history_JO.put("date", "2021-03-01T16:18:56.368Z");
                    status_history_JO.put("details", "string");
                    status_history_JO.put("status", "string");
                }
                status_history.put(status_history_JO);
            }
            res.put("status_history", status_history);

            res.put("street", "string");
            res.put("total_paid", 0);
            res.put("town", "string");
            res.put("tracking_url", "string");

            // The transaction status is the code ACCEPTED, while the bouchon documents store the
            // word Acceptée in the same key, so a comparison written against one form will not
            // match the other.
            JSONArray transactions = new JSONArray();
            {
                JSONObject transactions_JO = new JSONObject();{
                    transactions_JO.put("amount", 0);
                    transactions_JO.put("date", "2021-03-01T16:18:56.368Z");
                    transactions_JO.put("description", "string");
                    transactions_JO.put("details", "string");
                    transactions_JO.put("status", "ACCEPTED");
                }
                transactions.put(transactions_JO);
            }
            res.put("transactions", transactions);

            res.put("type", "string");
            res.put("user", "string");
            res.put("website", "string");


            // The return value of jsonToJava is ignored, and res is returned as built. An
            // exception thrown by that call is caught below and turns the whole result into an
            // empty object.
            Utils.JSONUtils.jsonToJava(res);
            return res;


        } catch (Exception e){
            // An empty JSONObject, not null, is returned on failure, so GLClientCommande in test
            // then receives an object without any of the keys above.
            return new JSONObject();
        }
    }

    /**
     * Builds an order from mock, asks it for its return requests with the same false argument that
     * refreshInfoWith uses, and prints the count to standard error. It uses print, so no line
     * break follows. mock holds one return request, flagged refundable true, and one cancel
     * request. Nothing is asserted and nothing is returned.
     */
    public static void test(){
        JSONObject json = mock();

        GLClientCommande commande = new GLClientCommande(json);

        JSONArray with_refundable = commande.getReturnRequests(false);

        System.err.print(with_refundable.length());
    }
}
