/*
 * Models one customer order built from a JSON order payload, or directly from field values, and
 * offers the views of it the rest of the app needs. The JSON constructor unwraps a paged "content"
 * wrapper if present, keeps the raw object in fullJSON, reads the reference, date, status and
 * amounts, and flattens every article's identification entries into one list. Later calls
 * (articles, return and cancel requests, toJSON, getFullJSON) read back from that stored object,
 * so objects built without JSON answer them with empty or rebuilt data. getListFromJSON turns a
 * whole page into a list of orders, and the nested enum maps status codes to display labels.
 */
package fr.zalritia.core.model.clients.GLClients;

import android.content.Context;

import fr.zalritia.core.GL.CCM.CCMActionsType;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionFactory;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils.JSONUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fr.zalritia.core.CommonsCore.getResourceString;
import static fr.zalritia.core.utils.GetterUtil.getBigDecimal;
import static fr.zalritia.core.utils.GetterUtil.getInt;
import static fr.zalritia.core.utils.GetterUtil.getJsonArray;
import static fr.zalritia.core.utils.GetterUtil.getString;

public class GLClientCommande {

    /**
     * Public key names, available to callers; the ones read in this class are NAME, TOTAL_PAID,
     * IDENTIFICATION_DATAS, SERIAL_NUMBER and INDIVIDUAL_NUMBER.
     */
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String CODE = "code";
    public static final String REGULAR_PRICE = "regular_price";
    public static final String APPLIED_VALUE = "applied_value";

    public static final String QUANTITY = "quantity";
    public static final String TOTAL_PAID = "total_paid";

    public static final String DISCOUNTS = "discounts";

    public static final String IDENTIFICATION_DATAS = "identification_datas";
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String INDIVIDUAL_NUMBER = "individual_number";

    /**
     * Private key names used only here, when reading the order object in the JSON constructor and
     * when toJSON builds a minimal object.
     */
    private static final String PRICE = "price";
    private static final String BALANCE = "balance";
    private static final String ARTICLES = "articles";
    private static final String CREATION_DATE = "creation_date";
    private static final String CONTENT = "content";
    private static final String COMMERCIAL_CODE = "commercial_code";
    private static final String STATUS = "status";

    /**
     * Filled only by the JSON constructor, one entry per identification item across all articles;
     * the other constructors leave it empty.
     */
    private List<CCMIdentificationDatas> ccmIdentificationDatas = new ArrayList<>();
    private String ref;
    private Date date;
    private StatutClientCommande statutClientCommande;
    /**
     * In the JSON constructor this ends as the remaining balance when "balance" is present,
     * otherwise the order price.
     */
    private BigDecimal amount;
    /**
     * Set only by the JSON constructor, to the order price before any balance override; null for
     * objects built otherwise.
     */
    private BigDecimal montantTotal;
    private BigDecimal montantRegle;
    private int nbAcompte;
    private String idSocle;
    /**
     * Starts at zero so an order whose JSON lacks "total_paid", or one built without JSON, still
     * reports a non-null paid total.
     */
    private BigDecimal totalPaid = BigDecimal.ZERO;
    /**
     * Non-null only after the JSON constructor; toJSON, getFullJSON and the request getters all
     * branch on it.
     */
    private JSONObject fullJSON;


    /**
     * Only the reference is set; date, status, amount and fullJSON stay null, so toJSON needs
     * setAmount first because it calls toPlainString on amount.
     */
    public GLClientCommande(String ref) {
        this.ref = ref;
    }

    /**
     * Built from values, so fullJSON stays null: toJSON assembles a new object from these fields
     * and the request getters return empty arrays.
     */
    public GLClientCommande(Date date, String ref, StatutClientCommande statutClientCommande, BigDecimal amount, int nbAcompte, String idSocle) {
        this.date = date;
        this.ref = ref;
        this.statutClientCommande = statutClientCommande;
        this.amount = amount;
        this.nbAcompte = nbAcompte;
        this.idSocle = idSocle;
    }

    public GLClientCommande(JSONObject js){
        if(js.has(CONTENT)){
            // Accepts either a single order object or a page wrapper; for a wrapper only the first
            // element of "content" is used and any others are ignored.
            js = JSONUtils.getJSONObject(getJsonArray(js, CONTENT), 0);
        }
        // The unwrapped order is stored as is, so later getters see the order itself and not the
        // page wrapper.
        fullJSON = js;
        ref = getString(js, COMMERCIAL_CODE);
        // The date is parsed only when the key exists, with the same formatter toJSON uses to
        // write it; a parse failure is printed and leaves date null while construction continues.
        if(js.has(CREATION_DATE)) {
            try {
                date = GLClient.CLMclientDateFormatter.parse(getString(js, CREATION_DATE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // get never returns null, so an order built here always has a status, REFUSED when the
        // code is missing or unknown.
        statutClientCommande = StatutClientCommande.get(getString(js, STATUS));
        // Order of steps matters: amount and montantTotal both take the price first, then amount
        // alone is replaced by the balance. Example: price 100, total_paid 30, balance 70 gives
        // montantTotal 100, montantRegle 30, amount 70, totalPaid 30.
        amount = getBigDecimal(js, PRICE);
        montantTotal = amount;
        montantRegle = getBigDecimal(js, TOTAL_PAID);
        if(js.has(BALANCE)) {
            amount = getBigDecimal(js, BALANCE);
        }
        // Guarded so totalPaid keeps its zero default when the key is absent, while montantRegle
        // above is read unconditionally.
        if(js.has(TOTAL_PAID)) {
            totalPaid = getBigDecimal(js, TOTAL_PAID);
        }
        idSocle = getString(js, "user");
        // The value is read as a string and converted to an int by getInt.
        nbAcompte = getInt(JSONUtils.getString(js, "? ? ? ? ? ?"));

        JSONArray array = getJsonArray(js, ARTICLES);

        // Each article's identification items are appended in order, each tagged with the article
        // name; two articles with three and two items give five entries.
        for(int i = 0; i < array.length(); i++){
            JSONObject articleObj = null;
            try {
                articleObj = array.getJSONObject(i);
                JSONArray identfications = getJsonArray(articleObj, IDENTIFICATION_DATAS);
                String articleName = getString(articleObj, NAME);
                for(int j = 0; j < identfications.length(); j++){
                    JSONObject data = identfications.getJSONObject(j);
                    ccmIdentificationDatas.add(new CCMIdentificationDatas(articleName, getString(data, SERIAL_NUMBER), getString(data, INDIVIDUAL_NUMBER)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the articles straight from the stored order object rather than from the flattened
     * identification list.
     */
    public JSONArray getJSONArticles() {
        return JSONUtils.getJSONArray(fullJSON, ARTICLES);
    }

    /**
     * Delegates to the factory with this order; when the factory rejects the action type it logs a
     * warning and returns null, so callers must check for null.
     */
    public CCM_CommandeActionInfos generateActionInfos(CCMActionsType actionType) {
        try {
            return CCM_CommandeActionFactory.build(actionType, this);
        } catch (CCM_CommandeActionFactory.CCM_UnknownAction e) {
            e.printStackTrace();
            Log_Dev.ccm.w(getClass(), "generateActionInfos", e.getMessage());
        }
        return null;
    }

    public static List<GLClientCommande> getListFromJSON(JSONObject js) {
        List<GLClientCommande> list = new ArrayList<>();
        JSONArray array = JSONUtils.getJSONArray(js, CONTENT);
        // Walks "content" from last to first, so the returned list is in reverse order of the
        // payload; an element that fails to build is printed and skipped, leaving the others.
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                JSONObject jo = JSONUtils.getJSONObject(array, i);
                list.add(new GLClientCommande(jo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this order's data.
     */
    public List<CCMIdentificationDatas> getCCMIdentificationDatas() {
        return ccmIdentificationDatas;
    }

    public int getNbAcompte() {
        return nbAcompte;
    }

    public BigDecimal getTotalPaid() {
        return totalPaid;
    }

    public String getIdSocle() {
        return idSocle;
    }

    public Date getDate() {
        return date;
    }

    public String getRef() {
        return ref;
    }

    public StatutClientCommande getStatutClientCommande() {
        return statutClientCommande;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getMontantTotal() {
        return montantTotal;
    }

    public BigDecimal getMontantRegle() {
        return montantRegle;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Changes only the field; for an order built from JSON, toJSON still returns the stored
     * object, so the new amount is not reflected there.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * With checkIsRefundable true only entries flagged refundable are returned; with false every
     * entry is returned.
     */
    public JSONArray getReturnRequests(boolean checkIsRefundable){
        return getRequests("return_requests",  checkIsRefundable);
    }

    public JSONArray getCancelRequests(boolean checkIsRefundable){
        return getRequests("cancel_requests",  checkIsRefundable);
    }

    /**
     * Shared filter for both request kinds: entries without a "refundable" flag count as not
     * refundable. Example: three entries flagged true, false and missing give one result when
     * checking and three when not.
     */
    private JSONArray getRequests(String key, boolean checkIsRefundable){
        if(fullJSON != null){
            JSONArray tempJson = getJsonArray(fullJSON, key);
            JSONArray newArray = new JSONArray();
            for(int i = 0; i < tempJson.length(); i++){
                JSONObject jo;
                jo = JSONUtils.getJSONObject(tempJson, i);
                boolean isRefundable = JSONUtils.getBoolean(jo, "refundable", false);
                if(!checkIsRefundable || isRefundable){
                    newArray.put(jo);
                }
            }
            return newArray;
        }
        // Without stored JSON there are no requests, so an empty array is returned rather than
        // null.
        return new JSONArray();
    }

    public JSONObject toJSON() {
        // Returns the stored object itself, not a copy, so edits by the caller change this order's
        // stored JSON and later getter results.
        if(fullJSON != null){
            return fullJSON;
        }
        // Rebuilt from fields only when no JSON was stored; date and status are written only when
        // non-null, while amount must be non-null because toPlainString is called on it.
        JSONObject jo = new JSONObject();
        JSONUtils.put(jo, COMMERCIAL_CODE, ref);
        if (date != null) {
            JSONUtils.put(jo, CREATION_DATE, GLClient.CLMclientDateFormatter.format(date));
        }
        if (statutClientCommande != null) {
            JSONUtils.put(jo, STATUS, statutClientCommande.toString());
        }
        JSONUtils.put(jo, PRICE, amount.toPlainString());

        return jo;
    }

    public JSONObject getFullJSON() {
        // Unlike toJSON, never rebuilds from fields; a fresh empty object is returned when nothing
        // was stored.
        return fullJSON != null ? fullJSON : new JSONObject();
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("COMMANDE CCM")
                .append(" : ref ")
                .append(ref)
                .append(" / statut ")
                .append(statutClientCommande.toString())
                .append(" / total paid ")
                .append(totalPaid)
                .append(" / montant ")
                .append(amount)
                .append(" / cancel requests  ").append(getCancelRequests(false));
        return sb.toString();
    }

    /**
     * Builds a fixed sample page with one order inside a "content" wrapper plus paging fields, and
     * parses it through getListFromJSON like a real response.
     */
    public static List<GLClientCommande> bouchon() {
        String json = "\n{\n   \"content\":[\n      {\n         \"code\":\"8751100002256\",\n         \"commercial_code\":\"8751100002255\",\n         \"website\":\"7511\",\n         \"delivery\":9.5,\n         \"creation_date\":\"2021-03-31T14:52:50.069Z\",\n         \"status\":\"NEW\",\n         \"status_details\":null,\n         \"logistic_status\":\"NEW\",\n         \"payment_status\":\"WAITING_FOR_CAPTURE_INFO\",\n         \"scoring_status\":\"OK\",\n         \"type\":\"GL\",\n         \"seller\":null,\n         \"channel\":\"VENDOR_PORTAL\",\n         \"price\":234.9,\n         \"total_paid\":0,\n         \"balance\":234.9,\n         \"discounts\":10,\n         \"discount_codes\":null,\n         \"currency\":\"EUR\",\n         \"transactions\":[\n            \n         ],\n         \"payments\":[\n            {\n               \"type\":\"CASH_DESK\",\n               \"number\":null,\n               \"amount\":null\n            }\n         ],\n         \"street\":\"RUE DE L'EXEMPLE\",\n         \"town\":\"PARIS\",\n         \"postal\":\"75002\",\n         \"country\":\"France\",\n         \"delivery_mode\":\"CO_STD - Chronopost standard EXEMPLE\",\n         \"min_delivery\":\"2021-02-18T00:00:00.000Z\",\n         \"max_delivery\":\"2021-02-18T00:00:00.000Z\",\n         \"user\":\"400071491\",\n         \"hybris_user\":null,\n         \"tracking_url\":null,\n         \"shipment_tracking\":[\n            \n         ],\n         \"payment_history\":[\n            {\n               \"status\":\"WAITING_FOR_CAPTURE_INFO\",\n               \"details\":null,\n               \"date\":\"2021-07-01T15:12:23.280Z\"\n            }\n         ],\n         \"status_history\":[\n            {\n               \"status\":\"NEW\",\n               \"details\":null,\n               \"date\":\"2021-07-01T15:12:23.163Z\"\n            }\n         ],\n         \"associated_orders\":null,\n         \"oms_url\":\"http://localhost:9000/#/commandes/description/8751100002256\",\n         \"smiles\":null,\n         \"order_origin_type\":\"SHOP\",\n         \"return_requests\":null,\n         \"articles\":[\n            {\n               \"entry_number\":0,\n               \"code\":\"53324240\",\n               \"name\":\"ROBE DE CHAMBRE COTON RAYE BLEU FONCE TAILLE 03\",\n               \"description\":\"ROBE DE CHAMBRE COTON RAYE BLEU FONCE TAILLE 03\",\n               \"brand_name\":\"ROBE CHAMBRE\",\n               \"size\":null,\n               \"size_code\":null,\n               \"color\":null,\n               \"color_code\":null,\n               \"quantity\":5,\n               \"base_price\":45,\n               \"regular_price\":45,\n               \"adjusted_price\":43.16,\n               \"total_price\":215.81,\n               \"image_url\":null,\n               \"catalog_url\":\"http://localhost:9002/p/53306304/null\",\n               \"give_away\":false,\n               \"cancellable_quantity\":0,\n               \"returnable_quantity\":0,\n               \"entry_status\":\"NEW\",\n               \"payment_status\":\"WAITING_FOR_CAPTURE_INFO\",\n               \"logistic_status\":\"NEW\",\n               \"info_status\":null,\n               \"group\":\"15\",\n               \"shop_order_type\":\"SPECIAL\",\n               \"discounts\":[\n                  {\n                     \"code\":\"\",\n                     \"value\":9.19,\n                     \"applied_value\":9.19,\n                     \"absolute\":true,\n                     \"iso_code\":\"EUR\",\n                     \"description\":\"10% sur panier >100 euros\",\n                     \"accounting_code\":\"42\",\n                     \"free_shipping\":false,\n                     \"type\":\"PROMOTION\"\n                  }\n               ],\n               \"is_special_order\":false,\n               \"identification_datas\":[\n                  {\n                     \"serialNumber\":\"1234567\",\n                     \"individualNumber\":\"abde456756\"\n                  },\n\t\t\t\t   {\n                     \"serialNumber\":\"loreuals2\",\n                     \"individualNumber\":\"azepazoeind\"\n                  },\n\t\t\t\t   {\n                     \"serialNumber\":\"azpeoiaze\",\n                     \"individualNumber\":\"dfgfdgd2\"\n                  },\n\t\t\t\t   {\n                     \"serialNumber\":\"OIURYZ3enz\",\n                     \"individualNumber\":\"azeazelakjl\"\n                  },\n\t\t\t\t   {\n                     \"serialNumber\":\"zaezaeaze\",\n                     \"individualNumber\":\"324029832424\"\n                  }\n               ],\n               \"eligible_to_return\":false,\n               \"stored_and_delivered_by_supplier\":null\n            }\n         ],\n         \"payment_address\":{\n            \"street\":\"RUE DE L'EXEMPLE\",\n            \"town\":\"PARIS\",\n            \"postal\":\"75002\",\n            \"country\":\"France\",\n            \"label\":\"EXEMPLE\",\n            \"address_supplement\":null,\n            \"owner\":{\n               \"title\":\"Monsieur\",\n               \"last_name\":\"EXEMPLE\",\n               \"first_name\":\"Jean\",\n               \"email\":\"client@mail.example\",\n               \"loyalty_card_number\":\"00000000000000000\",\n               \"fixed_phone_number\":null,\n               \"mobile_phone_number\":\"+33100000000\",\n               \"company_name\":null,\n               \"title_code\":\"M\",\n               \"customer_id\":null\n            },\n            \"zone_code\":null,\n            \"kiala_id\":null,\n            \"shop_map_uri\":null,\n            \"shop_name\":null\n         },\n         \"delivery_address\":{\n            \"street\":\"RUE DE L'EXEMPLE\",\n            \"town\":\"PARIS\",\n            \"postal\":\"75002\",\n            \"country\":\"France\",\n            \"label\":\"EXEMPLE\",\n            \"address_supplement\":null,\n            \"owner\":{\n               \"title\":\"Monsieur\",\n               \"last_name\":\"EXEMPLE\",\n               \"first_name\":\"Jean\",\n               \"email\":\"client@mail.example\",\n               \"loyalty_card_number\":\"00000000000000000\",\n               \"fixed_phone_number\":null,\n               \"mobile_phone_number\":\"+33100000000\",\n               \"company_name\":null,\n               \"title_code\":\"M\",\n               \"customer_id\":null\n            },\n            \"zone_code\":null,\n            \"kiala_id\":null,\n            \"shop_map_uri\":null,\n            \"shop_name\":null\n         },\n         \"customer\":{\n            \"title\":\"Monsieur\",\n            \"last_name\":\"EXEMPLE\",\n            \"first_name\":\"Jean\",\n            \"email\":\"client@mail.example\",\n            \"loyalty_card_number\":\"00000000000000000\",\n            \"fixed_phone_number\":null,\n            \"mobile_phone_number\":null,\n            \"company_name\":null,\n            \"title_code\":null,\n            \"customer_id\":null\n         },\n         \"cancel_requests\":null,\n         \"calculated_price\":234.9,\n         \"documents\":null,\n         \"delivery_ugservice\":\"17685959\",\n         \"delivery_cost\":9.5,\n         \"delivery_base_price\":9.9,\n         \"free_delivery\":false,\n         \"delivery_discounts\":[\n            {\n               \"code\":\"\",\n               \"value\":0.4,\n               \"applied_value\":0.4,\n               \"absolute\":true,\n               \"iso_code\":\"EUR\",\n               \"description\":\"10% sur panier >100 euros\",\n               \"accounting_code\":\"42\",\n               \"free_shipping\":false,\n               \"type\":\"PROMOTION\"\n            }\n         ],\n         \"delivery_mode_infos\":{\n            \"carrier_code\":\"CO_STD_7510\",\n            \"name\":\"CO_STD - Chronopost standard EXEMPLE\",\n            \"speed\":2,\n            \"mode\":\"STANDARD\",\n            \"sub_tenant\":null,\n            \"type\":\"HOME_DELIVERY\"\n         },\n         \"services\":[\n            {\n               \"code\":\"18321565\",\n               \"label\":\"Montage ADOVA EXEMPLE\",\n               \"quantity\":1,\n               \"price\":0,\n               \"unitPrice\":10,\n               \"adjustedPrice\":9.59,\n               \"items\":null,\n               \"status\":\"SERVICE_BILLED\",\n               \"serviceStatus\":\"SERVICE_BILLED\",\n               \"infoStatus\":null,\n               \"paymentStatus\":null,\n               \"statusHistory\":null,\n               \"earned\":true,\n               \"refundable\":true,\n               \"free\":false,\n               \"unitDiscountAmount\":0.41,\n               \"totalDiscountAmount\":0.41,\n               \"discounts\":[\n                  {\n                     \"code\":\"\",\n                     \"value\":0.41,\n                     \"applied_value\":0.41,\n                     \"absolute\":true,\n                     \"iso_code\":\"EUR\",\n                     \"description\":\"10% sur panier >100 euros\",\n                     \"accounting_code\":\"42\",\n                     \"free_shipping\":false,\n                     \"type\":\"PROMOTION\"\n                  }\n               ]\n            }\n         ],\n         \"comments\":[\n            {\n               \"commentId\":null,\n               \"author\":\"217660\",\n               \"subject\":\"commentaire prise de commande\",\n               \"body\":\"Un commentaire\",\n               \"creationDate\":1617202370069,\n               \"lastModificationDate\":1617202370069\n            }\n         ]\n      }\n   ],\n   \"totalPages\":1,\n   \"last\":true,\n   \"totalElements\":1,\n   \"numberOfElements\":1,\n   \"sort\":null,\n   \"first\":true,\n   \"size\":20,\n   \"number\":0\n}";
        return GLClientCommande.getListFromJSON(GetterUtil.getJson(json));
    }

    /**
     * One identification entry, paired with the name of the article it was read from; fields are
     * public and mutable.
     */
    public static class CCMIdentificationDatas{
        public String articleName, serialNumber, individualNumber;
        public CCMIdentificationDatas(String articleName, String serialNumber, String individualNumber){
            this.articleName = articleName;
            this.serialNumber = serialNumber;
            this.individualNumber = individualNumber;
        }
    }

    /**
     * Order status codes, each tied to a string resource id used for its display label; the
     * constant names must match the codes in the JSON because lookup goes through valueOf.
     */
    public enum StatutClientCommande {
        NEW(R.string.status_client_commande_new),
        RESERVED(R.string.status_client_commande_reserved),
        PARTIAL_RESERVATION(R.string.status_client_commande_partial_reservation),
        RESERVATION_KO(R.string.status_client_commande_reservation_ko),
        WAITING_FOR_WAREHOUSE(R.string.status_client_commande_waiting_for_warehouse),
        PARTIAL_ACCEPTATION(R.string.status_client_commande_partial_acceptation),
        ACCEPTED(R.string.status_client_commande_accepted),
        REFUSED(R.string.status_client_commande_refused),
        WAITING_FOR_SUPPLIER_ORDER(R.string.status_client_commande_waiting_for_supplier_order),
        PREPARING_FOR_SHIPMENT(R.string.status_client_commande_preparing_for_shipment),
        PARTIAL_SHIPPING(R.string.status_client_commande_partial_shipping),
        SHIPPED(R.string.status_client_commande_shipped),
        DELIVERY_IN_PROGRESS(R.string.status_client_commande_delivery_in_progress),
        WAITING_FOR_DELIVERY(R.string.status_client_commande_waiting_for_delivery),
        RECEIVED(R.string.status_client_commande_delivre_client),
        INCIDENT_OPEN(R.string.status_client_commande_incident_open),
        TO_REFUND(R.string.status_client_commande_to_refund),
        CLOSED(R.string.status_client_commande_closed),
        CANCELED(R.string.status_client_commande_canceled),
        REFUNDED(R.string.status_client_commande_refunded),
        READY_TO_COLLECT(R.string.status_client_commande_ready_to_collect),
        LOGISTIC_TECHNICAL_ERROR(R.string.status_client_commande_logistic_technical_error),
        WAITING_FOR_ORDER(R.string.status_client_commande_waiting_for_order),
        ORDER_IN_PROGRESS(R.string.status_client_commande_order_in_progress),
        WAITING_FOR_TRANSFER(R.string.status_client_commande_waiting_for_transfer),
        TRANSFER_IN_PROGRESS(R.string.status_client_commande_transfert_in_progress),
        WAITING_FOR_ISSUANCE(R.string.status_client_commande_waiting_for_issuance),
        WAITING_FOR_RETURN(R.string.status_client_commande_waiting_for_return),
        SUPPLIER_ORDER_IN_PROCESS(R.string.status_client_commande_supplier_order_in_process);

        /**
         * Resource id resolved only when a label is requested, so no Context is needed to build
         * the constants.
         */
        private int idLibelle;

        StatutClientCommande(int idLibelle) {
            this.idLibelle = idLibelle;
        }

        /**
         * Resolves the label in the language of the given Context's resources.
         */
        public String getLibelle(Context ctx) {
            return getResourceString(ctx, idLibelle);
        }

        // Unknown or missing codes fall back to REFUSED
        public static StatutClientCommande get(String code) {
            // valueOf matches the exact, case-sensitive constant name, so "NEW" gives NEW while
            // "new" gives REFUSED; a null code also throws inside valueOf, so every path returns a
            // non-null value.
            StatutClientCommande canal;
            try {
                canal = valueOf(code);
            } catch (Exception e) {
                canal = StatutClientCommande.REFUSED;
            }
            return canal;
        }
    }



}
