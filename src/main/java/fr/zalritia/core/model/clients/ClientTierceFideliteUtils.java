/*
 * Calls an external loyalty service over HTTP for ClientTierce customers. It looks an account up
 * by card number or by client id, creates accounts, and posts earn operations (points from a sale
 * ticket) and burn operations (coupon use). Each call builds a HttpRequestBaseTierce with a
 * listener and turns the JSON body of a success into a CompteFideliteClientTierce. The
 * client-based calls store that account on the client before notifying the caller. Earn and burn
 * retry themselves by calling again with a higher attempt counter, and report failure only after
 * the third attempt.
 */
package fr.zalritia.core.model.clients;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.HttpRequestBaseTierce;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTierceFideliteUtils {

    /**
     * The result is not attached to any client; the caller receives the bare account.
     */
    public static void getCompteFideliteTierce(String numeroFidelite, final GetCompteFideliteTierceListener listener) {
        Log_Dev.client.d(ClientTierceFideliteUtils.class, "getCompteFideliteTierce", "numeroFidelite : " + numeroFidelite);

        // The card number is appended directly to the GET_FIDELITE_TIERCE path.
        HttpRequestBaseTierce requestBaseTierce = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, ApiUtil.APIs.GET_FIDELITE_TIERCE.toString() + numeroFidelite, true, new httpResponseListenerNew() {
            @Override
            public void onFailed(int codeErreur, String messageErreur) {
                Log_Dev.client.e(getClass(), "getCompteFideliteTierce.onFailed", "Erreur Code " + codeErreur + ", Message "  + messageErreur);
                // Lookups pass the service's raw code and message on to the caller unchanged.
                listener.onFailed(codeErreur, messageErreur);
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                JSONObject response = httpResponse.body;
                CompteFideliteClientTierce compteFideliteClientTierce = new CompteFideliteClientTierce(response);
                Log_Dev.client.d(GLHttpRequest.CompteFidelityRequest.class, "getCompteFideliteTierce.onSuccess", "Body : " + response );
                listener.onSuccess(compteFideliteClientTierce);
            }
        });
        // Unlike getClientFideliteTierce, this lookup asks for its response in background.
        requestBaseTierce.responseInBackground(true);
        requestBaseTierce.executeGet();
    }

    public static void getClientFideliteTierce(final ClientTierce clientTierce, final ClientTierceUtils.GetClientTierceListener listener) {
        Log_Dev.client.d(ClientTierceFideliteUtils.class, "getClientFideliteTierce", "clientTierce : " + clientTierce.toString());

        // Uses the same endpoint as getCompteFideliteTierce, but the path ends with the client's
        // id instead of a card number.
        HttpRequestBaseTierce requestBaseTierce = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, ApiUtil.APIs.GET_FIDELITE_TIERCE.toString() + GetterUtil.getString(clientTierce.getKeyValue()), true, new httpResponseListenerNew() {
            @Override
            public void onFailed(int codeErreur, String messageErreur) {
                Log_Dev.client.e(getClass(), "getClientFideliteTierce.onFailed", "Erreur Code " + codeErreur + ", Message " + messageErreur);
                listener.onFailed(codeErreur, messageErreur);
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                JSONObject response = httpResponse.body;
                CompteFideliteClientTierce compteFideliteClientTierce = new CompteFideliteClientTierce(response);
                Log_Dev.client.d(GLHttpRequest.CompteFidelityRequest.class, "getClientFideliteTierce.onSuccess", "Body : " + response );

                // The account number is copied onto the client as well as storing the account, so
                // both hold the same number. The same client object is then returned to the
                // listener.
                clientTierce.setNum_fidelite(compteFideliteClientTierce.getNumFidelite());
                clientTierce.setFideliteCompte(compteFideliteClientTierce);

                listener.onSuccess(clientTierce);
            }
        });
        requestBaseTierce.responseInBackground(false);
        requestBaseTierce.executeGet();
    }

    public static void createCompteFideliteClientTierce(final Context context, final ClientTierce clientTierce, String numeroFidelite, final Client.saveListener listener) {
        Log_Dev.client.d(ClientTierceFideliteUtils.class, "createCompteFideliteClientTierce", "client : " + clientTierce.toString() + " / numFidelite : " + numeroFidelite);

        // A new account starts with zero balance, zero gain and zero spend totals, subscribed on
        // the current date in the request date format.
        JSONObject jParams = new JSONObject();
        Utils.JSONUtils.put(jParams, "id_client", clientTierce.getKeyValue());
        Utils.JSONUtils.put(jParams, "ref_interne", clientTierce.getRef_interne());
        Utils.JSONUtils.put(jParams, "date_souscription", LMBDateFormatters.getSimpleDateRequestFormatter().format(new Date()));
        Utils.JSONUtils.put(jParams, "solde_points", "0");
        Utils.JSONUtils.put(jParams, "cumul_gain_points", "0");
        Utils.JSONUtils.put(jParams, "cumul_depenses_points", "0");
        Utils.JSONUtils.put(jParams, "numero_fidelite", numeroFidelite);

        HttpRequestBaseTierce requestBaseTierce = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, ApiUtil.APIs.CREATION_FIDELITE_TIERCE.toString(), true, new httpResponseListenerNew() {
            @Override
            public void onFailed(int codeErreur, String messageErreur) {
                Log_Dev.client.e(getClass(), "createCompteFideliteClientTierce.onFailed", "Erreur Code " + codeErreur + ", Message " + messageErreur);
                // Failure becomes a localized error title plus a message from getMessageForError,
                // unlike the lookups, which pass the raw code and message.
                listener.onFailed(CommonsCore.getResourceString(context, R.string.error), HttpRequestBaseTierce.getMessageForError(context, codeErreur, messageErreur));
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                JSONObject response = httpResponse.body;
                CompteFideliteClientTierce compteFideliteClientTierce = new CompteFideliteClientTierce(response);
                Log_Dev.client.d(GLHttpRequest.CompteFidelityRequest.class, "createCompteFideliteClientTierce.onSuccess", "Body : " + httpResponse.body );
                clientTierce.setFideliteCompte(compteFideliteClientTierce);
                // onDone receives the same client instance, now holding the new account.
                listener.onDone(clientTierce);
            }
        });
        requestBaseTierce.responseInBackground(false);
        requestBaseTierce.executePost(jParams.toString());
    }

    public static void earnClientFideliteTierce(final Context context, final ClientTierce clientTierce, final LMDocument doc, final EarnCompteFideliteTierceListener listener) {
        // Starts at attempt 1 of at most 3.
        earnClientFideliteTierce(context, clientTierce, doc, 1, listener);
    }

    public static void earnClientFideliteTierce(final Context context, final ClientTierce clientTierce, final LMDocument doc, final int nbEssai, final EarnCompteFideliteTierceListener listener) {
        Log_Dev.client.d(ClientTierceFideliteUtils.class, "earnClientFideliteTierce", "client : " + clientTierce.toString() + " / document : " + doc.toString() +  " / nbEssai : " + nbEssai);

        // detail_fidelites is written on the document before the request is sent, so the document
        // carries it even when every attempt fails. Each retry rebuilds it and overwrites the key.
        final DetailFidelite.TierceDetailFidelite detailFidelite = initDetailFid(doc);
        // The URL is the GESTION_FIDELITE_TIERCE prefix, then the client id, then the
        // EARN_FIDELITE_TIERCE suffix.
        String urlRequest = ApiUtil.APIs.GESTION_FIDELITE_TIERCE.toString() + GetterUtil.getString(clientTierce.getKeyValue()) + ApiUtil.APIs.EARN_FIDELITE_TIERCE.toString();
        HttpRequestBaseTierce requestBaseTierce = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, urlRequest, true, new httpResponseListenerNew() {
            @Override
            public void onFailed(int codeErreur, String messageErreur) {
                // Attempts 1 and 2 log a warning and call again at once with nbEssai + 1; attempt
                // 3 reports failure. For example, three failures give two warnings, then one error
                // and a single onFailed. Each retry builds a new request and a new detail object
                // but keeps the same listener.
                if(nbEssai == 3) {
                    Log_Dev.client.e(getClass(), "earnClientFideliteTierce.onFailed", "Erreur Code " + codeErreur + ", Message " + messageErreur);
                    listener.onFailed(codeErreur, HttpRequestBaseTierce.getMessageForError(context, codeErreur, messageErreur));
                }else{
                    Log_Dev.client.w(getClass(), "earnClientFideliteTierce.onFailed", "Tentative N°"+nbEssai+" Erreur Code " + codeErreur + ", Message " + messageErreur);
                    earnClientFideliteTierce(context, clientTierce, doc, nbEssai + 1, listener);
                }
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                JSONObject response = httpResponse.body;
                CompteFideliteClientTierce compteFideliteClientTierce = new CompteFideliteClientTierce(response);
                Log_Dev.client.d(GLHttpRequest.CompteFidelityRequest.class, "earnClientFideliteTierce.onSuccess", "Body : " + httpResponse.body );
                // The earned points are the rise of the account's cumulative gain over the account
                // held before this ticket, and the new balance is the response's point count.
                detailFidelite.setEarnPoints(compteFideliteClientTierce.getCumulGainPoints().subtract(clientTierce.getFideliteCompte().getCumulGainPoints()));
                detailFidelite.setNewSolde(compteFideliteClientTierce.getNbPoints());
                // The account must be replaced only after the earned points are computed above,
                // because that step reads the previous account from the client. For example, a
                // cumulative gain of 120 before and 150 in the response gives 30 earned points.
                clientTierce.setFideliteCompte(compteFideliteClientTierce);
                listener.onSuccess(detailFidelite);
            }
        });
        requestBaseTierce.responseInBackground(true);
        requestBaseTierce.executePost(getParamsEarnFidelite(doc));
    }

    private static DetailFidelite.TierceDetailFidelite initDetailFid(LMDocument doc){
        DetailFidelite.TierceDetailFidelite detailFidelite = new DetailFidelite.TierceDetailFidelite();
        // The client id and card number come from the document, not from the clientTierce passed
        // to the earn call.
        detailFidelite.setIdTierceClient(doc.getClient().getKeyValue());
        detailFidelite.setNumTierceCompte(doc.getNumCarteFidelite());

        JSONArray array = new JSONArray();
        array.put(detailFidelite.toJson());
        doc.setData("detail_fidelites", array);

        return detailFidelite;
    }

    /**
     * Builds the earn POST body from the ticket barcode, the creation date, the total including
     * tax, the ticket lines and the payments.
     */
    private static String getParamsEarnFidelite(LMDocument doc){
        JSONObject jParams = new JSONObject();
        Utils.JSONUtils.put(jParams, "ticket_barcode", doc.getCodeBarre());
        Utils.JSONUtils.put(jParams, "date", LMBDateFormatters.getFormatterForRequest().format(doc.getCreationDate()));
        Utils.JSONUtils.put(jParams, "montant_ttc", doc.getMontantTTC());


        JSONArray pLines = new JSONArray();
        for (LMBDocLine docLine : (List<LMBDocLine>) doc.getDocLines()) {
            // Only standard lines are sent, so other line types are left out of lines_ticket.
            // Amounts are sent through toPlainString, which avoids exponent notation such as 1E+1.
            if (docLine instanceof LMBDocLineStandard) {
                JSONObject jsonLine = new JSONObject();
                Utils.JSONUtils.put(jsonLine, "article_barcode", docLine.getArticle().getCodeBarre());
                Utils.JSONUtils.put(jsonLine, "quantity", docLine.getQuantity());
                Utils.JSONUtils.put(jsonLine, "montant_ttc", ((LMBDocLineStandard) docLine).getMontantTtc().toPlainString());
                Utils.JSONUtils.put(jsonLine, "montant_taxe", ((LMBDocLineStandard) docLine).getTva().getTvaValue().toPlainString());
                Utils.JSONUtils.put(jsonLine, "montant_unitaire", ((LMBDocLineStandard) docLine).getUnitaryLineAmt().toPlainString());

                Utils.JSONUtils.put(pLines, jsonLine);
            }
        }
        Utils.JSONUtils.put(jParams, "lines_ticket", pLines);

        JSONArray reglementJson = new JSONArray();
        // Each payment is sent with its type reference and its amount as a plain string.
        for (Reglement reglement : doc.getReglements().getList()) {
            JSONObject jsonReg = new JSONObject();
            Utils.JSONUtils.put(jsonReg, "ref_reglement", reglement.getRefReglementType());
            Utils.JSONUtils.put(jsonReg, "montant_ttc", reglement.getAmount().toPlainString());
            Utils.JSONUtils.put(reglementJson, jsonReg);
        }
        Utils.JSONUtils.put(jParams, "reglements", reglementJson);

        return jParams.toString();
    }

    public static void burnClientFideliteTierce(final Context context, final ClientTierce clientTierce, final List<BonAchat> bonAchatList, final ClientTierceUtils.GetClientTierceListener listener) {
        // Starts at attempt 1 of at most 3.
        burnClientFideliteTierce(context, clientTierce, bonAchatList, 1, listener);
    }
    public static void burnClientFideliteTierce(final Context context, final ClientTierce clientTierce, final List<BonAchat> bonAchatList, final int nbEssai, final ClientTierceUtils.GetClientTierceListener listener) {
        Log_Dev.client.d(ClientTierceFideliteUtils.class, "burnClientFideliteTierce", "client : " + clientTierce.toString() + " / bonAchatList : " + bonAchatList.toString() +  " / nbEssai : " + nbEssai);

        String urlRequest = ApiUtil.APIs.GESTION_FIDELITE_TIERCE.toString() + GetterUtil.getString(clientTierce.getKeyValue()) + ApiUtil.APIs.BURN_FIDELITE_TIERCE.toString();
        JSONObject jParams = new JSONObject();
        JSONArray couponsList = new JSONArray();
        // Only the coupon numbers are sent, under coupon_to_use. An empty list sends an empty
        // array.
        for (BonAchat bonAchat : bonAchatList) {
            Utils.JSONUtils.put(couponsList, bonAchat.getNum());
        }
        Utils.JSONUtils.put(jParams, "coupon_to_use", couponsList);

        HttpRequestBaseTierce requestBaseTierce = new HttpRequestBaseTierce(ApiUtil.PrefixApi.EMPTY, urlRequest, true, new httpResponseListenerNew() {
            @Override
            public void onFailed(int codeErreur, String messageErreur) {
                // Follows the same three-attempt rule as earnClientFideliteTierce: attempts 1 and
                // 2 retry at once with a warning, and attempt 3 reports a message from
                // getMessageForError.
                if(nbEssai == 3) {
                    Log_Dev.client.e(getClass(), "burnClientFideliteTierce.onFailed", "Erreur Code " + codeErreur + ", Message " + messageErreur);
                    listener.onFailed(codeErreur, HttpRequestBaseTierce.getMessageForError(context, codeErreur, messageErreur));
                }else{
                    Log_Dev.client.w(getClass(), "burnClientFideliteTierce.onFailed", "entative N°"+nbEssai+" Erreur Code " + codeErreur + ", Message " + messageErreur);
                    burnClientFideliteTierce(context, clientTierce, bonAchatList, nbEssai+1, listener);
                }
            }

            @Override
            public void onSuccess(HttpResponseNew httpResponse) {
                JSONObject response = httpResponse.body;
                CompteFideliteClientTierce compteFideliteClientTierce = new CompteFideliteClientTierce(response);
                Log_Dev.client.d(GLHttpRequest.CompteFidelityRequest.class, "burnClientFideliteTierce.onSuccess", "Body : " + httpResponse.body );
                // The account returned by the service replaces the one held by the client, and the
                // same client is passed to the listener.
                clientTierce.setFideliteCompte(compteFideliteClientTierce);
                listener.onSuccess(clientTierce);
            }
        });
        requestBaseTierce.responseInBackground(true);
        requestBaseTierce.executePost(jParams.toString());
    }



    /**
     *
     * Listeners
     */


    public interface GetCompteFideliteTierceListener{
        /**
         * Receives the account parsed from the response body. onFailed gets the service's code and
         * message as received.
         */
        void onSuccess(CompteFideliteClientTierce compteFideliteClientTierce);
        void onFailed(int codeErreur, String messageErreur);
    }

    public interface EarnCompteFideliteTierceListener{
        /**
         * Receives the detail with the earned points and new balance filled in. onFailed is called
         * only after the third attempt, with a message from getMessageForError.
         */
        void onSuccess(DetailFidelite.TierceDetailFidelite detailFidelite);
        void onFailed(int codeErreur, String messageErreur);
    }
}
