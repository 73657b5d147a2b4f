/*
 * Queries the status of one Pledg purchase with a GET whose signature parameter is a JWT over the
 * purchase UID and the merchant UID. PledgStatusResult reads purchase_uid and status, and reports
 * OK, FAILED and ABORTED as paid, failed and aborted. PledgPaymentProcess keeps polling on any
 * other status.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.tpe.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PledgStatusRequest extends PledgHttpRequest {

    public static final String api = "purchase_status";
    private String purchaseUID;

    public PledgStatusRequest(PledgConfig config, String purchaseUID) {
        super(config, api);
        this.purchaseUID = purchaseUID;
    }

    /**
     * Same request sent to another endpoint path, given as api.
     */
    public PledgStatusRequest(PledgConfig config, String api, String purchaseID) {
        super(config, api);
        this.purchaseUID = purchaseID;
    }

    @Override
    public void execute(EcheancesResult.EcheancesListener listener) {
        setResponseListener(getListener(listener));

        // This JSON is used only to compute the signature; executeGet sends no body built here.
        JSONObject post = getPost();

        String signature = PledgHttpRequest.JWT.generateToken(post, config.getSecret());
        Log_Dev.pledg.i(getClass(), "execute", "Post : " + post + "\nSignature : " + signature);
        addParams("signature", signature);

        executeGet();
    }

    /**
     * Protected so that a subclass can sign different data.
     */
    protected JSONObject getPost() {
        JSONObject post = new JSONObject();
        JSONObject data = new JSONObject();
            Utils.JSONUtils.put(data, "purchaseUid", purchaseUID);
            Utils.JSONUtils.put(data, "merchantUid", config.getMerchantUID());
        Utils.JSONUtils.put(post, "data", data);
        return post;
    }

    @Override
    public PledgResult createEcheancesResult(int code, Object content, boolean success) {
        return new PledgStatusResult(code, content, success);
    }

    public static class PledgStatusResult extends PledgResult {

        public String id;
        /**
         * Starts empty so the is... checks return false when there is no parsed body.
         */
        public String status = "";

        public PledgStatusResult(int code, Object content, boolean success) {
            super(code, content, success);

            if (result != null) {
                id = Utils.JSONUtils.getString(result, "purchase_uid");
                status = Utils.JSONUtils.getString(result, "status");
            }

            // A missing purchase_uid or status turns an HTTP success into a failure, which the
            // poll loop treats as a retry.
            if (StringUtils.isBlank(id)) {
                Log_Dev.pledg.w(getClass(), "<init>", "Pas de purchase_uid ! " + content);
                this.success = false;
            }
            if (StringUtils.isBlank(status)) {
                Log_Dev.pledg.w(getClass(), "<init>", "Pas de status ! " + content);
                this.success = false;
            }
        }

        public boolean isPaid() {
            return status.equals("OK");
        }

        public boolean isFailed() {
            return status.equals("FAILED");
        }

        public boolean isAborted() {
            return status.equals("ABORTED");
        }
    }
}
