/*
 * Looks up the validated sale behind a barcode on a background thread, both through the LMB web
 * service and in the local database, and chooses which sale a return should use. run searches
 * remotely first, then locally. Each search wraps its asynchronous loading in LockableObject.start
 * and finishes when that loading calls release. Both results go into one ResultGetVente, which is
 * passed to the listener once, on this thread. An LMB error message always wins. Otherwise the
 * local sale is used when LMB found none (degraded mode) or when the local sale has less quantity
 * left to return.
 */
package fr.zalritia.core.process.retourArticle;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.VenteExterne;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVenteSource extends Thread {

    private final String codeBarreVente;
    /**
     * When false, an empty LMB sale is dropped in favour of the local one, and an empty local sale
     * is not compared with LMB. The one-barcode start passes true.
     */
    private final boolean isAccepteVenteVide;
    private final IGetVente listener;

    public static void start(String codeBarreVente, IGetVente listener){
        start(codeBarreVente, true, listener);
    }
    /**
     * Each call starts a new thread, and the listener is called on that thread, not on the
     * caller's.
     */
    public static void start(String codeBarreVente, boolean isAccepteVenteVide, IGetVente listener){
        new GetVenteSource(codeBarreVente, isAccepteVenteVide, listener).start();
    }

    private GetVenteSource(String codeBarreVente, boolean isAccepteVenteVide, IGetVente listener) {
        Log_Dev.retourArticle.i(GetVenteSource.class, "<init>", "codeBarreVente : " + codeBarreVente);
        this.codeBarreVente = codeBarreVente;
        this.isAccepteVenteVide = isAccepteVenteVide;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The local sale is looked up in every case, even when LMB returned an error, and it stays
        // in venteLocal for the listener.
        ResultGetVente result = searchLMB();
        result.venteLocal = searchLocal();

        //Un message d'erreur de LMB est toujours plus prioritaire
        if(result.errorMessage != null){
            listener.onResult(result);
            return;
        }

        // In degraded mode venteFound becomes the local sale, which is null when neither side has
        // the sale. Listeners therefore have to check venteFound for null.
        if(result.venteFound == null || (!this.isAccepteVenteVide && result.venteFound.isEmpty())){
            //On a retrouvé aucune vente sur LMB, donc on utilise la vente locale
            Log_Dev.retourArticle.i(GetVenteSource.class, "run", "La vente en local est utilisé pour le retour car pas de vente trouvé sur LMB");
            result.venteFound = result.venteLocal;
            result.modeDegrade = true;
            listener.onResult(result);
            return;
        }
        else if(result.venteLocal != null && (this.isAccepteVenteVide || !result.venteLocal.isEmpty())) {
            //On a les deux ventes, donc on compare pour voir la vente la plus récente au niveau des retours
            result.venteFound.setListCaracs(result.venteLocal.getListOfCaracs());
            BigDecimal qteVenteLocalCanBeReturned = result.venteLocal.getQteCanBeReturned();
            BigDecimal qteVenteLMBCanBeReturned = result.venteFound.getQteCanBeReturned();
            Log_Dev.retourArticle.i(GetVenteSource.class, "run", "Qte pouvant être retournée par la vente locale : " + qteVenteLocalCanBeReturned.toPlainString());
            Log_Dev.retourArticle.i(GetVenteSource.class, "run", "Qte pouvant être retournée par la vente LMB : " + qteVenteLMBCanBeReturned.toPlainString());

            // A smaller returnable quantity means more has already been returned locally. For
            // example, local 2 against LMB 5 picks the local sale, and equal quantities keep the
            // LMB one.
            if(qteVenteLocalCanBeReturned.compareTo(qteVenteLMBCanBeReturned) < 0){
                Log_Dev.retourArticle.i(GetVenteSource.class, "run", "La vente en local est utilisé pour le retour car plus récente que la vente LMB");
                result.venteFound = result.venteLocal;
                listener.onResult(result);
                return;
            }

        }

        // Also reached when there is no local sale, or when the local sale is empty and empty
        // sales are not accepted.
        Log_Dev.retourArticle.i(GetVenteSource.class, "run", "La vente en LMB est utilisé pour le retour car plus récente que la vente local");
        listener.onResult(result);
    }

    private LMBVente searchLocal(){
        Log_Dev.retourArticle.i(GetVenteSource.class, "searchLocal", "Recherche de la vente en local...");

        // Only validated sales match. Single quotes in the barcode are doubled before the barcode
        // goes into the SQL literal.
        List<LMBVente> ventes = UIFront.getListOf(
                new LMBSimpleSelect(LMBVente.class, "code_barre = '" + StringUtils.replace(codeBarreVente, "'", "''") + "'"
                        + " AND vente_statut = '" + LMBVente.VenteStatus.validee.name() + "'")
        );

        if(!ventes.isEmpty()) {
            Log_Dev.retourArticle.i(GetVenteSource.class, "searchLocal", "Vente trouvée en local");
            // Only the first match is used. The value returned is the sale that the loading
            // callback passes to release.
            return ((LMBVente) LockableObject.start(new LockableObject.ILocked() {
                @Override
                public void run(LockableObject lockTask) {
                    LMBVente vente = ventes.get(0);
                    String clientUuidLm = vente.getClientUuidLm();
                    // The client uuid comes from the sale itself, or else from a lookup by client
                    // id when that id is positive. It is stored on the sale only when a non-blank
                    // value was found.
                    if (StringUtils.isBlank(clientUuidLm)) {
                        if (vente.getIdClient() > 0) {
                            clientUuidLm = UIFront.getUuidById(LMBClient.class, vente.getIdClient());
                        }
                    }
                    if (StringUtils.isNotBlank(clientUuidLm)) {
                        vente.setData("client_uuid_lm", clientUuidLm);
                    }

                    vente.loadFullArticleWithExterne(new Runnable() {
                        @Override
                        public void run() {
                            lockTask.release(vente);
                        }
                    });
                }
            }));
        }

        return null;
    }

    private ResultGetVente searchLMB(){
        Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Recherche de la vente ["+ codeBarreVente +"] sur LMB...");
        final ResultGetVente result = new ResultGetVente();
        // The return value is ignored because the callbacks write into result. The failure
        // callback, an error entry, a JSON error and a completed load each call release.
        LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                // Without an active LMB profile the remote search is skipped and result stays
                // empty, so run falls back to the local sale in degraded mode.
                if (!ProfileHolder.isActiveProfileLMB()){
                    lockTask.release();
                    return;
                }

                LMBHttpRequestNew lmbhrn = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS,
                        ApiUtil.APIs.ROVERCASH_VENTES.toString(),
                        new httpResponseListenerNew() {
                            @Override
                            public void onFailed(int code, String message) {
                                Log_Dev.retourArticle.w(GetVenteSource.class, "searchLMB", "Vente ["+ codeBarreVente +"] NON trouvée sur LMB : [" + code + "] " + message);
                                lockTask.release();
                            }

                            @Override
                            public void onSuccess(HttpResponseNew response) {
                                JSONObject body = response.body;
                                // The HTTP code is recorded whatever the body holds. 403 is added
                                // to the accepted success codes below, which is how a store
                                // refusal can reach this handler.
                                result.errorCode = response.code;
                                String description = GetterUtil.getString(Utils.JSONUtils.search(body, "description"));
                                // Only the UNAUTHORIZED_MAGASIN description is recognised. It sets
                                // code 403 and a message that is built later from a Context and
                                // names the store given in lib_magasin. Any other description
                                // leaves errorMessage null.
                                switch(description){
                                    case "UNAUTHORIZED_MAGASIN":
                                        String libMagasin = GetterUtil.getString(Utils.JSONUtils.search(body, "lib_magasin"));
                                        result.errorCode = 403;
                                        result.errorMessage = (context) -> context.getString(R.string.retour_unauthorised, libMagasin);
                                        break;
                                }
                                try {
                                    Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Vente trouvée sur LMB body : " + body.toString());
                                    // Only the first data entry is read, and an entry with an
                                    // error key is treated as not found. Parsing goes on even
                                    // after an error description, but run ignores venteFound
                                    // whenever errorMessage is set.
                                    JSONArray toRead = GetterUtil.getJsonArray(body, "data");
                                    if (toRead.getJSONObject(0).has("error")) {
                                        lockTask.release();
                                    }
                                    else {
                                        // The sale is built as a VenteExterne. It becomes
                                        // venteFound only after its articles have loaded and its
                                        // return line labels have been refreshed.
                                        LMBVente vente = (LMBVente) LMBVenteFactory.createAndFillFromJSON(VenteExterne.class, toRead.getJSONObject(0));
                                        vente.loadFullArticleWithExterne(new Runnable() {
                                            @Override
                                            public void run() {
                                                vente.refreshLibellesLinesRetourFromLMB();
                                                result.venteFound = vente;
                                                lockTask.release();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    Log_Dev.retourArticle.e(GetVenteSource.class, "searchLMB", "Erreur chargement de la vente depuis LMB : " + e.getMessage() + "\n" + response.body, e);
                                    lockTask.release();
                                }
                            }
                        });
                // The parameters and the accepted code must be set before executeGet sends the
                // request.
                lmbhrn.addParams("code_barre", codeBarreVente);
                lmbhrn.addParams("vente_statut", LMBVente.VenteStatus.validee.name());
                lmbhrn.addAcceptedSuccessCode(403);
                lmbhrn.executeGet();
                Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "url : " + lmbhrn.getFinalUrl());
            }
        });
        return result;
    }

    public interface IGetVente{
        void onResult(ResultGetVente result);
    }

    /**
     * A mutable holder filled by both searches. errorCode stays -1 when no LMB response reached
     * onSuccess.
     */
    public static class ResultGetVente{
        public LMBVente venteFound = null;
        public LMBVente venteLocal = null;
        public boolean modeDegrade = false;
        public ErrorMessage errorMessage = null;
        public int errorCode = -1;

        /**
         * Defers building the text until a Context is available.
         */
        public interface ErrorMessage{
            String get(Context context);
        }
    }

}
