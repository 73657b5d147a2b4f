/*
 * Checks an article return against an outside service before it is allowed, and cancels the
 * outside record once the sale is processed. For the check, getCurrent picks a strategy from the
 * application template, and that strategy answers through a WebServiceReturn callback.
 * processEndVente instead reads the return details stored on each sale line and picks a strategy
 * per detail from that detail's web-service reference, so each detail is handled by the strategy
 * that created it. The tax-free strategy calls a remote API, first records each call as an action
 * on the document so the call can later be marked degraded, and reports its outcome by callback or
 * message. The default strategy accepts at once and cancels nothing.
 */
package fr.zalritia.core.internet.httpRequest;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsRetour;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de gérer la demande de retour d'article par rapport à un prestataire externe
 */
public abstract class RetourWebServiceExterneProcess {

    /**
     * Callback for a check: isAccepted carries the verdict, the details to store for a later
     * cancellation (null when there is nothing to cancel) and a message to show. progress is
     * optional and does nothing by default; both shown strategies call isAccepted exactly once per
     * controle.
     */
    public interface WebServiceReturn {
        void isAccepted(boolean retour, DetailsRetour details, String message);
        default void progress(String message){};
    }

    /**
     * The check strategy depends only on the template: GL_TEMPLATE gets the tax-free check and
     * every other template gets the default, which accepts. A new instance is returned on each
     * call, which matters because TaxFreeProcess keeps the callback in an instance field.
     */
    public static RetourWebServiceExterneProcess getCurrent() {
        switch (ApplicationTemplate.getCurrent()) {
            case GL_TEMPLATE:
                return new TaxFreeProcess();
            default:
                return new DefaultProcess();
        }
    }

    /**
     * Maps a stored web-service reference back to the strategy that wrote it: "gl_detaxe" gives
     * TaxFreeProcess and any other string gives DefaultProcess. The shown callers only pass
     * non-blank references, which getDetailsRetourList filters for; a null would throw in the
     * String switch.
     */
    private static RetourWebServiceExterneProcess getCurrentByRef(String ref) {
        switch (ref) {
            case TaxFreeProcess.REF_WEBSERVICE_RETOUR:
                return new TaxFreeProcess();
            default:
                return new DefaultProcess();
        }
    }

    /**
     * The callback may fire synchronously (default strategy) or later from the HTTP listener
     * (tax-free strategy), so callers must not assume the verdict is known when start returns.
     */
    public void start(final LMDocument currentDocument, LMBVente vente, WebServiceReturn webServiceReturn) {
        controle(currentDocument, vente, webServiceReturn);
    }

    public void processEndVente(Context context, DocValidationProcess.OnDocValidation validation, LMBVente vente) {
        // The strategy is chosen per detail, not from this instance, so the instance this method
        // is called on does not decide how its details are cancelled. Nothing is returned; each
        // strategy reports through the validation callback.
        List<DetailsRetour> detailsRetourList = getDetailsRetourList(vente);
        for (DetailsRetour detailsRetour : detailsRetourList) {
            RetourWebServiceExterneProcess.getCurrentByRef(detailsRetour.getWebServiceRef())
                    .processDetaxeEndVente(context, validation, detailsRetour, vente);
        }
    }

    protected abstract void controle(final LMDocument currentDocument, LMBVente vente, final WebServiceReturn webServiceReturn);

    protected abstract void processDetaxeEndVente(Context context, DocValidationProcess.OnDocValidation validation, DetailsRetour detailsRetour, LMBVente vente);

    /**
     * Collects one DetailsRetour per distinct return, keeping sale-line order. A line is skipped
     * when it has no details, when its JSON fails to parse (only a stack trace is printed), when
     * its reference is blank, or when it duplicates one already kept. Example: three tax-free
     * lines with slip ids "A", "A" and "B" give two entries, A and B.
     */
    protected List<DetailsRetour> getDetailsRetourList(LMBVente vente) {
        List<LMBDocLineVente> contentList = vente.getContentList();
        List<DetailsRetour> detailsRetours = new ArrayList<>();
        for (LMBDocLineVente ligneVente : contentList) {
            if (ligneVente.hasDetailsRetour()) {
                String detailsRetourStr = ligneVente.getDataAsString("details_retour");
                DetailsRetour detailsRetour = null;
                try {
                    detailsRetour = DetailsRetour.fromJson(new JSONObject(detailsRetourStr));
                    // The blank check runs first, so every kept detail has a non-null reference
                    // that getCurrentByRef can switch on.
                    if (StringUtils.isNotBlank(detailsRetour.getWebServiceRef()) && canHadDetailRetour(detailsRetours, detailsRetour)) {
                        detailsRetours.add(detailsRetour);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return detailsRetours;
    }


    /**
     * Tests the candidate against each detail already kept, using the kept detail's own strategy,
     * and returns true for an empty list. Since DefaultProcess.isSameRetour always returns true,
     * once a detail with a non-tax-free reference is kept, every later candidate is rejected.
     */
    protected boolean canHadDetailRetour(List<DetailsRetour> detailsRetours, DetailsRetour detailsRetour) {
        for (DetailsRetour oDetailRetour : detailsRetours) {
            if (getCurrentByRef(oDetailRetour.getWebServiceRef()).isSameRetour(oDetailRetour, detailsRetour)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells callers whether controle does a real remote check: true for tax-free, false for
     * default.
     */
    public abstract boolean needCheck();
    /**
     * Duplicate test used by canHadDetailRetour to drop repeated returns.
     */
    protected abstract boolean isSameRetour(DetailsRetour detailsRetour, DetailsRetour oDetailsRetour);

    //region IMPLEMENTATION DEFAUT
    public static class DefaultProcess extends RetourWebServiceExterneProcess {

        @Override
        public boolean needCheck() {
            return false;
        }

        @Override
        public void controle(LMDocument currentDocument, LMBVente vente, WebServiceReturn webServiceReturn) {
            // Accepts immediately and synchronously, with no details to store and no message.
            webServiceReturn.isAccepted(true, null, null);
        }

        @Override
        protected void processDetaxeEndVente(Context context, DocValidationProcess.OnDocValidation validation, DetailsRetour detailsRetour, LMBVente vente) {

        }

        /**
         * Treats any two details as the same return.
         */
        public boolean isSameRetour(DetailsRetour detailsRetour, DetailsRetour oDetailsRetour) {
            return true;
        }

    }
    //endregion IMPLEMENTATION DEFAUT

    //region IMPLEMENTATION GL TAXFREE

    public static class TaxFreeProcess extends RetourWebServiceExterneProcess {

        /**
         * Written into the details created by finishOnSuccess and matched by getCurrentByRef, so
         * changing it stops stored lines from reaching this strategy.
         */
        public static final String REF_WEBSERVICE_RETOUR = "gl_detaxe";

        private static final int ERROR_BVE_INEXISTANT = 404;

        /**
         * Prefix passed to every GLHttpRequest and recorded in each action's params; the routes
         * below are appended to it.
         */
        private static final String PREFIX_API = "/ws/taxfreeCreation";
        private static final String API_CHECK = "/taxfreecreation/ticket";
        /**
         * Keys read from the check response; finishOnSuccess also stores the slip id under ID_BVE
         * in the return details.
         */
        private static final String ID_BVE = "idBVE";
        private static final String LIBELLE_STATUT_BVE = "libelleStatutBVE";
        private static final String BVE_ANNULABLE = "bveAnnulable";

        private static final String API_ANNULATION = "/taxfreecreation/bve/suppression";
        /**
         * The cancellation body sends the slip id under "idBve", while the check response and the
         * stored details use "idBVE".
         */
        private static final String ID_BVE_ANNULATION = "idBve";
        private static final String MOTIF = "motif";
        private static final String ID_DEMANDEUR = "idDemandeur";
        private static final String USERNAME = "username";

        /**
         * Set by controle and read by finishOnSuccess when the response arrives, so one instance
         * should serve only one check at a time.
         */
        private WebServiceReturn webServiceReturn;

        @Override
        public boolean needCheck() {
            return true;
        }

        @Override
        public void controle(final LMDocument currentDocument, LMBVente vente, final WebServiceReturn webServiceReturn) {
            // Stored before the request is sent so that finishOnSuccess, which receives only the
            // body, can answer.
            this.webServiceReturn = webServiceReturn;
            // The slip is looked up by the sale's barcode, e.g. barcode "123" gives route
            // "/taxfreecreation/ticket/123".
            final String route = API_CHECK + "/" + vente.getCodeBarre();
            Log_Dev.retourArticle.d(TaxFreeProcess.class, "controle", "Appel Controle de detaxe : " + PREFIX_API + route + " pour la vente : " + vente.getCodeBarre());
            webServiceReturn.progress(CommonsCore.getContext().getString(R.string.controle_detaxe_encours));

            // The action is recorded on the document before the request so that an offline failure
            // can flag that same action as degraded; with a null document nothing is recorded or
            // flagged.
            final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.CONTROLE_DETAXE_EXTERNE);
            actionLMB.addParam("prefix_api", PREFIX_API);
            actionLMB.addParam("route", route);
            if (currentDocument != null) {
                currentDocument.addActionLMB(actionLMB);
            }
            new GLHttpRequest(route, PREFIX_API, new httpResponseListenerNew() {
                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // Only an offline error flags the action as degraded. Every failure, whatever
                    // its code, still accepts the return with no details, so a failed check never
                    // blocks it.
                    if (errorCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode() && currentDocument != null) {
                        currentDocument.setActionDegrade(actionLMB);
                    }
                    Log_Dev.retourArticle.d(TaxFreeProcess.class, "controle.onFailed", "Echec de d'appel du controle de detaxe : code : " + errorCode + " message : " + errorMessage);
                    webServiceReturn.isAccepted(true, null, null);
                }

                @Override
                public void onSuccess(HttpResponseNew response) {
                    JSONObject object = response.body;
                    Log_Dev.retourArticle.d(TaxFreeProcess.class, "controle.onSuccess", "Resultat de d'appel du controle de detaxe : body : " + object.toString());
                    finishOnSuccess(object);
                }
            }) {
                @Override
                public ConfigAPK.TimeoutConfig.TimeoutKey getKey() {
                    return ConfigAPK.TimeoutConfig.TimeoutKey.detaxe;
                }

                @Override
                protected JSONObject getJSONObject(String response) {
                    // Parses the raw response with fastjson, converts it to an org.json object,
                    // then puts back idBVE as the text fastjson's getString returns, so the key
                    // holds the id as a string whatever JSON type the server sent.
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                    String idBve = jsonObject.getString(ID_BVE);
                    JSONObject json = GetterUtil.getJson(jsonObject.toString());
                    Utils.JSONUtils.put(json, ID_BVE, idBve);
                    return json;
                }
            }.executeGet();
        }

        /**
         * The verdict is bveAnnulable. The message always has the slip number and status, prefixed
         * by the "return not possible" text when the slip cannot be cancelled; for example, not
         * cancellable, id "X", status "S" gives "<not possible> / <slip X status S>". Details are
         * built only when cancellable, and they hold just the slip id under this strategy's
         * reference, which processDetaxeEndVente later reads.
         */
        private void finishOnSuccess(JSONObject body) {
            String idBveDetaxe = GetterUtil.getString(body, ID_BVE);
            String statutBve = GetterUtil.getString(body, LIBELLE_STATUT_BVE);
            boolean bveAnnulable = GetterUtil.getBoolean(body, BVE_ANNULABLE);
            String message = "";
            if (!bveAnnulable) {
                message = CommonsCore.getResourceString(R.string.retour_non_possible) + " / ";
            }
            message += CommonsCore.getResourceString(R.string.bordereau_detaxe_num_statut_, idBveDetaxe, statutBve);

            DetailsRetour detailsRetour = null;
            if (bveAnnulable) {
                JSONObject params = new JSONObject();
                try {
                    params.put(ID_BVE, idBveDetaxe);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                detailsRetour = new DetailsRetour(REF_WEBSERVICE_RETOUR, params);
            }
            webServiceReturn.isAccepted(bveAnnulable, detailsRetour, message);
        }

        @Override
        protected void processDetaxeEndVente(final Context context, final DocValidationProcess.OnDocValidation validation, DetailsRetour detailsRetour, final LMBVente vente) {
            // The body takes the slip id stored under "idBVE", the current seller's id and pseudo,
            // and the sale's abandonment motif. A JSONException during filling is only printed,
            // and the body is sent with whatever keys were put.
            JSONObject webServiceParams = detailsRetour.getWebServiceParams();
            JSONObject body = new JSONObject();
            try {
                body.put(ID_BVE_ANNULATION, GetterUtil.getString(webServiceParams, ID_BVE));
                body.put(ID_DEMANDEUR, VendeurHolder.getCurrentId());
                body.put(USERNAME, VendeurHolder.getCurrentVendeur().getPseudo());
                body.put(MOTIF, vente.getMotifAbandonRef());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Recorded on the sale before the POST so that a failure can flag this exact action as
            // degraded.
            final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.ANNULATION_DETAXE_EXTERNE);
            actionLMB.addParam("prefix_api", PREFIX_API);
            actionLMB.addParam("route", API_ANNULATION);
            actionLMB.addParam("body", body.toString());
            vente.addActionLMB(actionLMB);

            Log_Dev.retourArticle.w(getClass(), "processDetaxeEndVente", "Appel de l'annulation de la détaxe api : " + PREFIX_API + API_ANNULATION + " body : " + body.toString());

            new GLHttpRequest(API_ANNULATION, PREFIX_API, new httpResponseListenerNew() {
                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // Unlike the check, any failure here flags the action as degraded, not only an
                    // offline one, and the user is shown the cancellation-failed message.
                    vente.setActionDegrade(actionLMB);
                    Log_Dev.retourArticle.w(getClass(), "processDetaxeEndVente.onFailed", "Echec de l'annulation de la détaxe : code " + errorCode + " message " + errorMessage);
                    validation.onAfficheMessage(context.getString(R.string.annulation_bve_ko));
                }

                @Override
                public void onSuccess(HttpResponseNew response) {
                    Log_Dev.retourArticle.w(getClass(), "processDetaxeEndVente.onFailed", "Annulation de la détaxe réussie : " + response.body.toString());
                    validation.onAfficheMessage(context.getString(R.string.annulation_bve_ok));
                }
            }) {
                @Override
                public ConfigAPK.TimeoutConfig.TimeoutKey getKey() {
                    return ConfigAPK.TimeoutConfig.TimeoutKey.detaxe;
                }
            }.executePost(body.toString(), false);
        }

        /**
         * Two details are the same return when their references and slip ids are equal. Entries
         * sharing both therefore count as one, and only the first is cancelled.
         */
        @Override
        public boolean isSameRetour(DetailsRetour detailsRetour, DetailsRetour oDetailsRetour) {
            boolean isSame = StringUtils.equals(detailsRetour.getWebServiceRef(), oDetailsRetour.getWebServiceRef())
                    && StringUtils.equals(GetterUtil.getString(detailsRetour.getWebServiceParams(), ID_BVE),
                    GetterUtil.getString(oDetailsRetour.getWebServiceParams(), ID_BVE));
            // Logs only when the two details differ; the value logged is the web-service
            // reference.
            if (!isSame) {
                String num_bve = detailsRetour.getWebServiceRef();
                Log_Dev.retourArticle.d(RetourWebServiceExterneProcess.class, "isSameRetour", "DetailsRetour trouvé dans une ligne avec pour numéro de bordereau : " + num_bve);
            }
            return isSame;
        }
    }
    //endregion IMPLEMENTATION GL TAXFREE
}
