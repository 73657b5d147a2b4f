/*
 * Asks Pledg to refund a purchase by transfer, posting the amount in cents as JSON. It
 * authenticates with HTTP Basic credentials from the config instead of a JWT signature, and maps a
 * 401 answer to a wrong-credentials message.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

import qz.Base64;

public class PledgRefundRequest extends PledgHttpRequest {

    private BigDecimal amount;

    public PledgRefundRequest(PledgConfig config, String purchaseUID, BigDecimal amount) {
        super(config, getApi(purchaseUID));
        this.amount = amount;
    }

    private static String getApi(String purchaseUID) {
        // e.g. purchase abc gives purchases/abc/credit_by_transfer.
        return "purchases/" + purchaseUID + "/credit_by_transfer";
    }

    @Override
    public void execute(EcheancesResult.EcheancesListener listener) {
        setResponseListener(getListener(listener));

        // The sign is dropped: both -12.34 and 12.34 send "1234".
        long montantCent = amount.movePointRight(2).abs().longValue();
        JSONObject post = new JSONObject();
        Utils.JSONUtils.put(post, "amount_cents", String.valueOf(montantCent));
        executePost(post.toString());
    }


    @Override
    protected void buildRequest() {
        super.buildRequest();
        //Authorization: Basic base64encode(user_login:user_password)
        String credentials = config.getLogin() + ":" + config.getPassword();
        // login:password is Base64-encoded, as Basic authentication expects.
        String bytesEncoded = Base64.encodeBytes(credentials.getBytes());
        addHeader("Authorization", "Basic " + bytesEncoded);
    }

    @Override
    public EcheancesResult createEcheancesResult(int code, Object content, boolean success) {
        return new PledgRefundResult(code, content, success);
    }

    public static class PledgRefundResult extends PledgResult {

        /**
         * Ready-made successful result with code 200 and an empty JSON body.
         */
        public PledgRefundResult() {
            super(200, new JSONObject(), true);
        }

        public PledgRefundResult(int code, Object content, boolean success) {
            super(code, content, success);
        }

        @Override
        public String getTranslatedError(Context context) {
            // 401 is checked before the shared mapping, so it wins over any error object in the
            // body.
            if(code == 401){
                return context.getString(R.string.pledg_credentials_wrong);
            } else {
                return super.getTranslatedError(context);
            }
        }
    }

}
