/*
 * Recovers a basket stored on the server from a reference the user types or scans, and makes it
 * the current sale. getFromLMB shows the input popup, and searchPanier posts the reference to the
 * basket endpoint. responseListenerNew parses the returned sale and stores it locally with reset
 * keys and new identifiers. It then loads its client and full articles, sets it as the current
 * document, and runs automatic marketing animations before calling onSuccess. Failures report a
 * message through onFailed; the progress HUD created in getFromLMB is used by the later steps, so
 * getFromLMB must run before searchPanier.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverPanierProcess {
    /**
     * Key of the field inside the response's data object whose value is a JSON-encoded string
     * holding the sale.
     */
    private static final String DATAS = "datas";
    private Activity activity;
    private OnRecoverPanierListener onRecoverPanierListener;

    public RecoverPanierProcess(Activity activity, OnRecoverPanierListener onRecoverPanierListener) {
        this.activity = activity;
        this.onRecoverPanierListener = onRecoverPanierListener;
    }

    /**
     * Created in getFromLMB and used by searchPanier and the response listener; it is null until
     * getFromLMB has run.
     */
    private LMBSVProgressHUD lmbsvProgressHUD;

    /**
     * Both the validate action and the scan button lead to searchPanier, and each dismisses the
     * input popup before searching.
     */
    public void getFromLMB() {
        lmbsvProgressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.recover_panier_loading));
        final InputPopupNice inputPopup = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.identify_client_renseigner_code_barre));
        inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
        inputPopup.setMultiLineInput(false);
        inputPopup.setScanButton(new PerformedClickListener(Log_User.Element.RECOVER_PANIER_CLICK_SCANNER) {
            @Override
            public void performClick(View v) {
                // The keyboard is hidden and the popup closed before the camera opens; the scanned
                // value is searched exactly as a typed one.
                KeyboardUtils.hideKeyboard(activity, v);
                inputPopup.dismiss();
                ScannerUtils.startCamera(activity, s -> searchPanier(s));
            }
        });
        inputPopup.setElementValidate(Log_User.Element.RECOVER_PANIER_CLICK_VALIDER);
        inputPopup.setOnValidateListener(txt -> {
            inputPopup.dismiss();
            searchPanier(txt);
        });

        inputPopup.show(activity);
    }

    private void searchPanier(String ref) {
        // The HUD stays up until the response listener or the JSON error branch below dismisses
        // it.
        lmbsvProgressHUD.showInView();
        try {
            JSONObject body = getJsonToSend(ref);
            Log_Dev.vente.i(RecoverPanierProcess.class, "searchPanier", "Récupération du panier sur LMB, body : " + body);
            // POSTs the body to the basket endpoint for the active profile; the outcome arrives in
            // responseListenerNew.
            new LMBHttpRequestNew(ProfileHolder.getInstance().getActiveProfile(), ApiUtil.PrefixApi.WS, ApiUtil.APIs.ROVERCASH_PANIER_GET.toString(), responseListenerNew).executePost(body.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
            onRecoverPanierListener.onFailed(activity.getResources().getString(fr.zalritia.core.R.string.error));
            lmbsvProgressHUD.dismiss();
        }
    }

    /**
     * Handles the basket request outcome; both callbacks dismiss the HUD.
     */
    httpResponseListenerNew responseListenerNew = new httpResponseListenerNew() {

        @Override
        public void onFailed(int code, String message) {
            Log_Dev.vente.i(RecoverPanierProcess.class, "searchPanier.onFailed", "Echec de la récupération du panier sur LMB, " + code + " message " + message);
            // A 404 gets the basket-not-found message; any other failure code gets the generic
            // error.
            if (code == 404) {
                onRecoverPanierListener.onFailed(activity.getResources().getString(R.string.panier_not_found));
            } else {
                onRecoverPanierListener.onFailed(activity.getResources().getString(fr.zalritia.core.R.string.error));
            }
            lmbsvProgressHUD.dismiss();
        }

        @Override
        public void onSuccess(HttpResponseNew response) {
            lmbsvProgressHUD.dismiss();
            JSONObject body = response.body;
            int code = response.code;
            Log_Dev.vente.i(RecoverPanierProcess.class, "searchPanier.onSuccess", "Panier récupéré sur LMB : " + code + " body " + body);
            // Only a 200 with a body is parsed; any other code reaching onSuccess reports the
            // generic error.
            if (body != null && code == 200) {
                try {
                    JSONObject object = body.getJSONObject("data");
                    // The datas value is itself a JSON string, so it is read as a string and
                    // parsed a second time.
                    JSONObject vente = new JSONObject(object.getString(DATAS));
                    final LMBVente vt = getLmbVenteFromJson(vente);
                    // refreshContentIdDoc runs here on the freshly built sale and again after
                    // loadFullArticleWithExterne, just before the animations.
                    vt.refreshContentIdDoc();
                    ClientUtils.loadClientFromDoc(vt, new ClientUtils.loadClientListener() {
                        @Override
                        public void onClientLoaded(Client client) {
                            // A null client leaves the sale's client as built; article loading
                            // runs either way.
                            if (client != null) {
                                vt.setClient(client);
                            }
                            vt.loadFullArticleWithExterne(new Runnable() {
                                @Override
                                public void run() {
                                    // The sale becomes the current document only after its client
                                    // and articles are loaded, and only then are animations
                                    // played.
                                    DocHolder.getInstance().setCurrentDocument(vt);
                                    vt.refreshContentIdDoc();
                                    playAMs();
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    // JSON errors from reading data or datas, or from parsing the sale, end in the
                    // generic error; the HUD was already dismissed above.
                    e.printStackTrace();
                    onRecoverPanierListener.onFailed(activity.getResources().getString(fr.zalritia.core.R.string.error));
                }

            } else {
                onRecoverPanierListener.onFailed(activity.getResources().getString(fr.zalritia.core.R.string.error));
            }
        }
    };

    /**
     * The same reference fills both fields, e.g. "ABC123" gives
     * {"reference1":"ABC123","reference2":"ABC123"}.
     */
    private JSONObject getJsonToSend(String data) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("reference1", data);
        body.put("reference2", data);
        return body;
    }

    private void playAMs() {
        // Animations are checked for the article and contact triggers.
        ArrayList<AnimationMarketing.Declencheur> declencheurs = new ArrayList<>(Arrays.asList(AnimationMarketing.Declencheur.article, AnimationMarketing.Declencheur.contact));
        CheckAnimationMarketingAuto.getInstance().checkAMs(declencheurs, "RecoverPanierProcess", new AMApplicationListener(10L) {

            @Override
            public void onDone(AMApplicationResult result) {
                // With popups to show, AMPopupsManager presents them and runs onSuccess when done;
                // otherwise onSuccess is called at once, so success is reported after the
                // animation step in both cases.
                if (result.somethingToPop) {
                    new AMPopupsManager(new Runnable() {
                        @Override
                        public void run() {
                            onRecoverPanierListener.onSuccess();
                        }
                    }).start(activity);
                } else {
                    onRecoverPanierListener.onSuccess();
                }
            }
        });
    }

    /**
     * Builds and stores the sale locally: -1 is written into id_vente before the factory reads the
     * JSON and set again as the key before the first save.
     */
    private LMBVente getLmbVenteFromJson(JSONObject source) {
        try {
            source.put("id_vente", -1);
        } catch (JSONException e) {
            // A failure to write id_vente is only logged; the factory then reads the JSON as
            // received.
            e.printStackTrace();
        }
        final LMBVente vt = LMBVenteFactory.createFromJson(source);
        vt.setKeyValue(-1);
        vt.save();
        // Lines are parsed from the same source JSON, after the sale has been saved once.
        final List<fr.zalritia.core.model.document.LMBDocLine> lines = FactoryUtils.DocumentUtils.parseDocLines(vt, source);
        vt.setDocLines(lines);
        // Each line gets key -1 and a new uuid before its row is inserted, so none keeps the
        // identifiers it arrived with.
        for (LMBDocLineStandard docLine : vt.getContentList()) {
            docLine.setKeyValue(-1);
            docLine.recreateUuidLm();
            docLine.insertRowInDatabase();
        }
        // The sale also gets a new uuid once its lines are stored.
        vt.recreateUuidLm();

        DocumentUtils.refreshDocumentWithParams(vt);

        // Final save after the parameter refresh; the returned object is the saved sale.
        vt.doSaveOrUpdate(false);
        return vt;
    }

    /**
     * onSuccess runs after the sale is current and any animation popups are done; onFailed carries
     * a user-facing message.
     */
    public interface OnRecoverPanierListener {
        void onSuccess();

        void onFailed(String s);
    }
}
