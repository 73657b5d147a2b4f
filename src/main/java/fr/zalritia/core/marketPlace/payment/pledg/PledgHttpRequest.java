/*
 * Base for the Pledg HTTP requests, plus the process that runs one split-payment purchase. Each
 * request is tied to a PledgConfig and an endpoint path, and any queued parameters are appended to
 * the URL; subclasses build their payload in execute. PledgPaymentProcess runs a
 * PledgPaymentRequest on a worker thread, then polls PledgStatusRequest until the purchase is
 * paid, failed or aborted, or sends a PledgCancelRequest instead. Its toCancel, cancelling and
 * cancelled flags are shared by the poll loop and the cancel path. JWT builds the HS256 token that
 * the payment and status requests pass as their signature parameter.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.payment.EcheancesPaymentProcess;
import fr.zalritia.core.marketPlace.payment.EcheancesRequest;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.marketPlace.payment.alma.AlmaHttpRequest;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

public abstract class PledgHttpRequest<LISTENER extends EcheancesResult.EcheancesListener> extends HttpRequestNew implements EcheancesRequest<LISTENER> {

    /**
     * Subclasses read the secret, merchant UID and login credentials from here.
     */
    protected PledgConfig config;

    /**
     * The base URL comes from the config, and api is the endpoint path, e.g. purchase_status.
     * Every request built on this class calls responseInBackground.
     */
    public PledgHttpRequest(PledgConfig config, String api) {
        super(config.getURL(), "", api);
        this.config = config;
        responseInBackground();
    }

    @Override
    protected void buildRequest() {
        // Parameters are appended to finalUrl only when jsonParams holds at least one entry, so a
        // request without any keeps the bare URL.
        if (jsonParams != null && jsonParams.length() > 0) {
            finalUrl += fillParams(true);
        }
        Log_Dev.pledg.i(getClass(), "buildRequest", "FinalURL : " + finalUrl);
    }

    /**
     * Shared result type for the Pledg requests; it maps the error JSON returned by Pledg to a
     * localized message.
     */
    public static class PledgResult extends EcheancesResult {

        public PledgResult(int code, Object content, boolean success) {
            super(Log_Dev.pledg, code, content, success);
        }

        @Override
        public String getTranslatedError(Context context) {
            // With no parsed JSON body there is nothing to translate, so null is returned instead
            // of a generic message.
            if (result == null) return null;
            if (result.has("error")) {
                JSONObject error = Utils.JSONUtils.getJSONObject(result, "error");
                // The code is read from app_error and falls back to type when that key is absent,
                // e.g. {"error":{"type":"maintenance"}} gives the maintenance message.
                String errorCode = Utils.JSONUtils.getString(error, "app_error", Utils.JSONUtils.getString(error, "type"));
                if ("maintenance".equals(errorCode)) {
                    return context.getString(R.string.pledg_error_maintenance);
                } else if ("payment_refused".equals(errorCode)) {
                    return context.getString(R.string.alma_payment_scoped_no);
                } else if ("error_params".equals(errorCode)) {
                    // For parameter errors the server's info text is shown when present; otherwise
                    // the generic parameter-error string is used.
                    return Utils.JSONUtils.getString(error, "info",
                            context.getString(R.string.pledg_error_params));
                }
            }
            // Reached when no known error code matched. A 500 status gets its own message and
            // anything else gets the generic one.
            if (code == 500) {
                return context.getString(R.string.pledg_error_500);
            }
            return context.getString(R.string.error_occur);
        }

    }

    /**
     * Callbacks from PledgPaymentProcess. rsc is the string resource id that describes the error.
     * Calling onPaid, onFailed or onCancelled from the poll loop stops any further polling.
     */
    public interface PledgPaymentProcessListener {
        Context getContext();
        void onCreated(PledgPaymentRequest.PledgPaymentResult paymentResult);
        void onPaid(PledgPaymentRequest.PledgPaymentResult paymentResult);
        void onFailed(PledgResult pledgResult);
        void onCancelled();
        void onErrorCreatePayment(PledgResult pledgResult, int rsc);
        void onErrorCancelPayment(PledgResult pledgResult, int rsc);
    }

    @Override
    public abstract void execute(LISTENER listener);

    public static class PledgPaymentProcess extends EcheancesPaymentProcess {

        /**
         * JWT of the creation request, copied from the request after its execute call; null until
         * then.
         */
        private String signature;
        private PledgPaymentProcessListener listener;
        /**
         * Set once the creation response arrives, whether it succeeded or not.
         */
        private boolean hasResult = false;
        /**
         * Creation result. Its id is the purchase UID used by the status and cancel requests, and
         * it stays null until the creation response arrives.
         */
        private PledgPaymentRequest.PledgPaymentResult result;
        private int nbEcheances;

        public PledgPaymentProcess(PledgConfig config, BigDecimal montant, Client client, LMDocument document, int nbEcheances) {
            super(config, montant, client, document);
            this.nbEcheances = nbEcheances;
        }

        public boolean hasResult(){
            return hasResult;
        }

        /**
         * The listener is stored before the thread starts because the creation callback, the
         * polling and the cancel path all report through it.
         */
        public void start(PledgPaymentProcessListener listener) {
            this.listener = listener;
            Utils.ThreadUtils.createAndStart(AlmaHttpRequest.class, "createPayment", new Runnable() {
                @Override
                public void run() {
                    PledgPaymentRequest pledgPaymentRequest = new PledgPaymentRequest((PledgConfig) config, client, amount, document, nbEcheances);
                    pledgPaymentRequest.execute(new PledgPaymentRequest.PledgPaymentListener() {
                        @Override
                        public Context getContext() {
                            return listener.getContext();
                        }

                        @Override
                        public void onResult(PledgPaymentRequest.PledgPaymentResult result) {
                            hasResult = true;
                            PledgPaymentProcess.this.result = result;
                            // A cancel asked for before the purchase existed could not be sent
                            // then, so it is sent now that the purchase id is known.
                            if(toCancel){
                                startCancel();
                            } else {
                                if (PledgPaymentProcess.this.result.success) {
                                    listener.onCreated(PledgPaymentProcess.this.result);
                                    // The first status check runs 5 seconds after creation; later
                                    // ones use config.getLoopDelay().
                                    pollPayment(5); // Premier polling en 5sec
                                } else {
                                    listener.onErrorCreatePayment(PledgPaymentProcess.this.result, R.string.alma_payment_creation_failed);
                                }
                            }
                        }
                    });
                    PledgPaymentProcess.this.signature = pledgPaymentRequest.getSignature();
                }
            });
        }

        /**
         * Each call starts one thread that sleeps, sends one status request and schedules the next
         * call from its callback, so the checks form a single chain.
         */
        private void pollPayment(final int secondes) {
            Log_Dev.pledg.i(PledgPaymentProcess.class, "pollPayment", "toCancel : " + toCancel);
            // Returns without scheduling anything while toCancel is set, which ends the chain once
            // a cancel is requested.
            if(!toCancel) {
                Utils.ThreadUtils.createAndStart(PledgPaymentProcess.class, "startPolling", new Runnable() {
                    @Override
                    public void run() {
                        // secondes is in seconds, e.g. 5 becomes a 5000 ms sleep on this worker
                        // thread.
                        Utils.sleep(secondes * 1000);
                        new PledgStatusRequest((PledgConfig) config, result.id).execute(new EcheancesResult.EcheancesListener<PledgStatusRequest.PledgStatusResult>() {

                            private int nbError = 0;

                            @Override
                            public void onResult(PledgStatusRequest.PledgStatusResult result) {
                                // A confirmed cancellation drops this response and ends the loop
                                // without a callback.
                                if(cancelled) return;
                                // While a cancel is pending or in flight the status is ignored;
                                // pollPayment returns early as long as toCancel is set.
                                if(toCancel || cancelling){
                                    pollPayment(config.getLoopDelay());
                                } else {
                                    // Only a well-formed response is read. OK, FAILED and ABORTED
                                    // end the loop, and any other status keeps polling.
                                    if (result.success) {
                                        if (result.isPaid()) {
                                            listener.onPaid(PledgPaymentProcess.this.result);
                                        } else if (result.isFailed()) {
                                            listener.onFailed(PledgPaymentProcess.this.result);
                                        } else if (result.isAborted()) {
                                            listener.onCancelled();
                                        } else {
                                            pollPayment(config.getLoopDelay());
                                        }
                                    } else {
                                        // A failed or malformed status response does not stop the
                                        // loop; the next check is scheduled after the loop delay.
                                        pollPayment(config.getLoopDelay());
                                        if(!result.success){
                                            nbError++;
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * The intent is recorded first, so a creation response that has not arrived yet will send
         * the cancel itself.
         */
        public void cancel(){
            Log_Dev.pledg.i(getClass(), "cancel");
            toCancel = true;
            startCancel();
        }

        private void startCancel() {
            Log_Dev.pledg.i(getClass(), "startCancel");

            // Without a creation result there is no purchase id to cancel, so the listener gets an
            // error at once. toCancel stays set for the creation callback.
            if(result != null) {
                // Prevents a second cancel request while one is in flight.
                if (!cancelling) {
                    cancelling = true;
                    new PledgCancelRequest((PledgConfig) config, result.id).execute(new EcheancesResult.EcheancesListener<PledgCancelRequest.PledgCancelResult>() {
                        @Override
                        public void onResult(PledgCancelRequest.PledgCancelResult result) {
                            // Both flags are cleared whatever the outcome, so cancel() can be
                            // tried again after a failure.
                            cancelling = toCancel = false;
                            if (result.success) {
                                // Makes the poll loop drop its next status response.
                                cancelled = true;
                                listener.onCancelled();
                            } else {
                                listener.onErrorCancelPayment(result, R.string.alma_payment_cancellation_failed);
                            }
                        }
                    });
                }
            } else {
                listener.onErrorCancelPayment(null, R.string.alma_payment_cancellation_failed);
            }
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * Génère le token d'authentification
     */
    public static class JWT {

        private static final String JWT_HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

        /**
         * Returns header.payload.signature, each part Base64 without '=' padding. The signature is
         * the HMAC of the first two parts joined by a dot, keyed with secret.
         */
        public static String generateToken(JSONObject payload, String secret) {
            String header = encode(JWT_HEADER.getBytes());
            String payloadStr = encode(payload.toString().getBytes());
            String data = header + '.' + payloadStr;
            String signature = hmacSha256(data, secret);
            return header + '.' + payloadStr + '.' + signature;
        }

        private static String encode(byte[] data) {
            byte[] encoded = Base64.encodeBase64(data);
            String result = new String(encoded);
            // Padding is stripped, e.g. 32 HMAC bytes encode to 44 characters ending in one '=',
            // which leaves 43.
            result = result.replaceAll("=", "");
            return result;
        }

        private static String hmacSha256(String data, String secret) {
            try {
                // Key signature
                final Charset asciiCs = StandardCharsets.UTF_8;
                final byte[] keyBytes = secret.getBytes(asciiCs);
                final SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");

                // Preparing mac
                final Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(signingKey);

                // Encode data
                byte[] signatureBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
                // Moves the signature to the URL-safe alphabet: '/' becomes '_' and each '+'
                // becomes '-'.
                String stringBase64 = encode(signatureBytes).replaceAll("/", "_");
                while(stringBase64.contains("+")){
                    stringBase64 = stringBase64.replace('+', '-');
                }

                return stringBase64;
            } catch (Exception e) {
                // Any failure is printed and the method returns null.
                e.printStackTrace();
            }

            return null;
        }
    }

}
