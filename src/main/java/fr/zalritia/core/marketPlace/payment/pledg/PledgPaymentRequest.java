/*
 * Creates a Pledg purchase link for a client and a document, and parses the returned purchase id
 * and link. execute gathers the client's identity, address and birth details, a metadata block
 * with delivery, session, account and per-line product data, and the SMS or email link settings.
 * It then signs the whole object as an HS256 JWT with the config secret and posts.
 * PledgPaymentResult turns the response into a failure when it lacks a purchase id or any way to
 * reach the link. PledgPaymentProcess runs this request and then reads getSignature.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.marketPlace.payment.alma.AlmaPaymentRequest;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PledgPaymentRequest extends PledgHttpRequest<PledgPaymentRequest.PledgPaymentListener> {

    /**
     * Endpoint path appended to the configured base URL.
     */
    private static final String api = "purchase_link/";
    /**
     * Year-month-day pattern used for the birth date.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
    /**
     * JWT computed in execute; null before execute runs.
     */
    private String signature;
    private Client client;
    private BigDecimal amount;
    private LMDocument document;
    private int nbEcheances;

    public PledgPaymentRequest(PledgConfig config, Client client, BigDecimal amount, LMDocument document, int nbEcheances) {
        super(config, api);
        this.client = client;
        this.amount = amount;
        this.document = document;
        this.nbEcheances = nbEcheances;
    }

    @Override
    public void execute(PledgPaymentListener listener) {
        setResponseListener(getListener(listener));

        JSONObject post = new JSONObject();

        // Amount in cents, truncating anything below a cent: 12.34 gives 1234 and 12.345 also
        // gives 1234. It is sent as a string.
        long montantCent = amount.movePointRight(2).longValue();
        JSONObject data = new JSONObject();
            Utils.JSONUtils.put(data, "amountCents", String.valueOf(montantCent));
            Utils.JSONUtils.put(data, "merchantUid", config.getMerchantUID());
            Utils.JSONUtils.put(data, "email", client.getMail());
            Utils.JSONUtils.put(data, "firstName", client.getPrenom());
            Utils.JSONUtils.put(data, "lastName", client.getNom());
            Utils.JSONUtils.put(data, "phoneNumber", client.getTelMobileNumber());

            String ref;
            // On a tablet recognized by isMyTablette the reference is the current time in
            // milliseconds, so it changes on each call. Elsewhere it is the document's barcode.
            if(DebugHolder.ReleaseTabletFingerprintCheck.isMyTablette()){
                ref = String.valueOf(System.currentTimeMillis());
            } else {
                ref = document.forceGenerateCodeBarre();
            }
            Utils.JSONUtils.put(data, "reference", ref);
            // The title comes from a string resource filled with nbEcheances and the store name,
            // so the listener must supply a Context.
            Utils.JSONUtils.put(data, "title", listener.getContext().getString(R.string.pledg_payment_title, String.valueOf(nbEcheances), RoverCashVariableInstance.MAGASIN_NAME.get()));
            Utils.JSONUtils.put(data, "redirectUrl", config.getRedirectUrl());
            Utils.JSONUtils.put(data, "cancelUrl", config.getCancelUrl());

            JSONObject address = new JSONObject();
                Utils.JSONUtils.put(address, "street", client.getAdresse());
                Utils.JSONUtils.put(address, "city", client.getVille());
                Utils.JSONUtils.put(address, "zipcode", client.getCp());
                // The country is always FR, whatever the client's address says.
                Utils.JSONUtils.put(address, "country", "FR");
            Utils.JSONUtils.put(data, "address", address);

            // Any exception while formatting the birth day sends an empty birthDate instead of
            // aborting the request.
            try {
                Utils.JSONUtils.put(data, "birthDate", dateFormat.format(client.getBirthDay()));
            } catch (Exception e) {
                Utils.JSONUtils.put(data, "birthDate", "");
            }
            Utils.JSONUtils.put(data, "birthCity", client.getBirthCity());
            // The birth country label is converted to its ISO alpha-2 code through LMBPays.
            Utils.JSONUtils.put(data, "birthCountry", LMBPays.getIso2FromLib(client.getBirthCountry()));

            Utils.JSONUtils.put(data, "metadata", getMetaDataJson());
        Utils.JSONUtils.put(post, "data", data);

        JSONObject purchase_link_settings = new JSONObject();
        // Email delivery of the link is requested only on debug and staging builds. The SMS to the
        // client's mobile number is always requested.
        if(DebugHolder.isDebugOrStagingOrStagingTest()){
            Utils.JSONUtils.put(purchase_link_settings, "send_email", true);
            Utils.JSONUtils.put(purchase_link_settings, "email", client.getMail());
        }
        Utils.JSONUtils.put(purchase_link_settings, "send_sms", true);
        Utils.JSONUtils.put(purchase_link_settings, "phone_number", client.getTelMobileNumber());
        Utils.JSONUtils.put(purchase_link_settings, "language", "fr_FR");
        Utils.JSONUtils.put(post, "purchase_link_settings", purchase_link_settings);

        Utils.JSONUtils.put(post, "lang", "fr_FR");

        // The token signs the whole post object as built so far: data, purchase_link_settings and
        // lang.
        signature = PledgHttpRequest.JWT.generateToken(post, config.getSecret());
        Log_Dev.pledg.i(getClass(), "execute", "Post : " + post + "\nSignature : " + signature);
        // The signature goes out through addParams, and executePost gets an empty body. Adding it
        // to post afterwards leaves the token unchanged.
        addParams("signature", signature);
        Utils.JSONUtils.put(post, "signature", signature);

        executePost("");
    }

    public JSONObject getMetaDataJson() {
        JSONObject ret = new JSONObject();
//        delivery_speed Optional
//        delivery_speed=4 for a home delivery (the most common type of delivery)
//        delivery_speed=3 for a delivery in a relay point
//        delivery_speed=2 for a delivery in a physical shop
//        delivery_speed=1 for a last-minute delivery
        Utils.JSONUtils.put(ret, "delivery_speed", 4);

//        delivery_mode  Optional
//        delivery_mode=home for a home delivery (the most common type of delivery)
//        delivery_mode=pickup_now for a delivery in a relay point
//        delivery_mode=pickup_later for a delivery in a physical shop
        Utils.JSONUtils.put(ret, "delivery_mode", "home");

        // Session, account and product sections are built from the client and the document's
        // lines.
        Utils.JSONUtils.put(ret, "session", getSessionJson());
        Utils.JSONUtils.put(ret, "account", getAccountJson());
        Utils.JSONUtils.put(ret, "products", getProductsJson());

        return ret;
    }

    private JSONObject getAccountJson() {
        JSONObject ret = new JSONObject();

        // creation_date is left out when the client has none; otherwise it is written with the UK
        // date formatter.
        if(client.getDate_creation() != null) {
            Utils.JSONUtils.put(ret, "creation_date", LMBDateFormatters.getUkDateFormatter().format(client.getDate_creation()));
        }
        Utils.JSONUtils.put(ret, "number_of_purchases", client.getNbAchat());

        return ret;
    }

    public JSONObject getSessionJson() {
        JSONObject ret = new JSONObject();

        // The session values are constants, not taken from the client or the running session.
        Utils.JSONUtils.put(ret, "customer_id", "customer_ID");
        Utils.JSONUtils.put(ret, "duration_seconds", 4612);
        Utils.JSONUtils.put(ret, "channel", "point_of_sale");

        return ret;
    }

    public JSONArray getProductsJson() {
        JSONArray products = new JSONArray();
        JSONObject createdData;
        // Each content line is cast to LMBDocLineStandard and yields one product entry, in
        // document order.
        for (LMBDocLineStandard ligne : (List<LMBDocLineStandard>) document.getContentList()) {
            createdData = new JSONObject();
            // Name, quantity and unit price come from the same helpers the Alma request uses.
            Utils.JSONUtils.put(createdData, "name", AlmaPaymentRequest.getDocLineTitle(ligne));
            Utils.JSONUtils.put(createdData, "type", "physical");
            Utils.JSONUtils.put(createdData, "quantity", AlmaPaymentRequest.getDocLineQuantity(ligne));
            Utils.JSONUtils.put(createdData, "reference", ligne.getArticle().getCodeBarre());
            Utils.JSONUtils.put(createdData, "unit_amount_cents", AlmaPaymentRequest.getDocLineUnitPrice(ligne));
            JSONObject merchantData = getMerchantDataJson(ligne, createdData);
            // merchant_data is attached only when it holds at least one of category_path or brand.
            if (merchantData.length() > 0) {
                Utils.JSONUtils.put(createdData, "merchant_data", merchantData);
            }
            products.put(createdData);
        }

        return products;
    }

    public JSONObject getMerchantDataJson(LMBDocLineStandard ligne, JSONObject createdData) {
        JSONObject ret = new JSONObject();

        // category_path is omitted when the helper returns null, and brand is added only when
        // getMarque is non-null.
        Utils.JSONUtils.putIfNotNull(ret, "category_path", AlmaPaymentRequest.getDocLineCategories(ligne));
        LMBConstructeur marque = ligne.getArticle().getMarque();
        if (marque != null) {
            Utils.JSONUtils.put(ret, "brand", marque.getLibelle());
        }

        return ret;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public PledgPaymentResult createEcheancesResult(int code, Object content, boolean success) {
        return new PledgPaymentResult(code, content, success);
    }

    public interface PledgPaymentListener extends EcheancesResult.EcheancesListener<PledgPaymentResult> {
        Context getContext();
    }

    /**
     * Parsed creation response. id is purchase_uid, url is the payment link and smsSent tells
     * whether Pledg reports the SMS as sent. date and montant are filled in by the caller through
     * IPaymentResult.
     */
    public static class PledgPaymentResult extends PledgResult implements EcheancesResult.IPaymentResult {
        public String id;
        public String url;
        public boolean smsSent = false;
        public Date date;
        public BigDecimal montant;

        public PledgPaymentResult(int code, Object content, boolean success) {
            super(code, content, success);
            if (result != null) {
                id = Utils.JSONUtils.getString(result, "purchase_uid");
                url = Utils.JSONUtils.getString(result, "url");
                smsSent = Utils.JSONUtils.getBoolean(result, "sms_has_been_sent", false);
            }
            // A result fails when it has no purchase_uid, or when no SMS was sent and no url came
            // back. For example, an id with sms_has_been_sent=false and no url fails, while an id
            // with the SMS sent and no url succeeds.
            if(StringUtils.isBlank(id) || (!smsSent && StringUtils.isBlank(url))){
                Log_Dev.pledg.w(getClass(), "<init>", "Erreur : " + content);
                this.success = false;
            }
        }

        @Override
        public String getTransactionID() {
            return id;
        }

        @Override
        public void setMontant(BigDecimal montant) {
            this.montant = montant;
        }

        @Override
        public BigDecimal getMontant() {
            return montant;
        }

        @Override
        public void setDate(Date date) {
            this.date = date;
        }

        @Override
        public Date getDate() {
            return date;
        }
    }

}
