/*
 * Turns a CCM order code into a cart line on the current sale. manageFromAccueil parses the code,
 * shows a progress HUD and starts a process. execute may first refresh the order from OMS, and a
 * failed fetch still carries on. The order's client is then looked up with retries and set on the
 * current sale, and executeAfterCheck checks validity, generates the article and adds it to the
 * cart. Outcomes are reported through CCMProcessListener; the static client lookup depends only on
 * CCMLoadClient, so it can be driven by other callers.
 */
package fr.zalritia.commons.process;

import android.app.Activity;
import android.os.Bundle;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;

public class CCM_CommandeProcess {
    /**
     * Passed as the request code to Panier.addArticleToCartNoDefaultQty.
     */
    public static final int CCM_REQUEST_CODE = 0x304;

    /**
     * onFinished reports the outcome of the validity check before any cart work; onSuccess comes
     * only once the line has been added.
     */
    public interface CCMProcessListener{
        void onCommandeInvalidated(int errorId);
        void onNoArticle();
        void onFinished(Boolean withSuccess);
        void onSuccess(long docLineID);

        LMDocument.SourceAddArticle getSourceAddArticle();
    }

    /**
     * Everything the static client lookup needs: a host activity, the order infos, and where to go
     * next or on invalidation.
     */
    public interface CCMLoadClient{
        Activity getActivity();
        CCM_CommandeActionInfos getInfos();
        void executeAfterCheck();
        void onCommandeInvalidated(int errorId);
    }
    private Activity activity;
    private CCM_CommandeActionInfos commandeActionInfos;
    private CCMProcessListener listener;

    public CCM_CommandeProcess(Activity activity, CCM_CommandeActionInfos commandeActionInfos, CCMProcessListener listener){
        this.activity = activity;
        this.listener = listener;
        this.commandeActionInfos = commandeActionInfos;
    }

    /**
     * With true, the order is fetched first; with false, the infos already held are used as they
     * are.
     */
    public void execute(boolean withGetCommande){
        if(withGetCommande) {
            Log_Dev.ccm.i(CCM_CommandeProcess.class, "execute", "Départ du process");
            GLHttpRequest.OMS.getCommande(commandeActionInfos.getRefCommande(), new GLHttpRequest.OMS.OMS_Commande_listener() {
                @Override
                public void onFail() {
                    Log_Dev.ccm.i(CCM_CommandeProcess.class, "execute", "onFail");
                    // A failed fetch is not fatal: the process goes on with the unrefreshed infos.
                    loadRelatedClient();
                }

                @Override
                public void loadedCommande(GLClientCommande commande) {
                    Log_Dev.ccm.i(CCM_CommandeProcess.class, "execute", "loadedCommande");
                    // Refreshing comes before the client lookup, so the lookup and the later
                    // validity check read the refreshed infos.
                    commandeActionInfos.refreshInfoWith(commande);
                    loadRelatedClient();
                }
            });
        }
        else{
            loadRelatedClient();
        }
    }

    private void loadRelatedClient(){
        // Captured in a final local so the anonymous CCMLoadClient can forward invalidations to
        // it.
        final CCMProcessListener ccmProcessListener = this.listener;
        CCMLoadClient ccmLoadClient = new CCMLoadClient() {
            @Override
            public Activity getActivity() {
                return CCM_CommandeProcess.this.activity;
            }

            @Override
            public CCM_CommandeActionInfos getInfos() {
                return commandeActionInfos;
            }

            @Override
            public void onCommandeInvalidated(int errorId) {
                ccmProcessListener.onCommandeInvalidated(errorId);
            }

            @Override
            public void executeAfterCheck() {
                CCM_CommandeProcess.this.executeAfterCheck();
            }
        };

        // The first lookup is attempt 0; retries count up from here.
        loadRelatedClient(ccmLoadClient, 0);

    }

    /**
     * Reached through CCMLoadClient after the client step, including when client association
     * failed and only a toast was shown.
     */
    private void executeAfterCheck(){
        CCM_CommandeActionInfos.ResultCheckValidity validity = commandeActionInfos.getValidity();
        if(validity.isValid()){
            final LMBArticle art = commandeActionInfos.generateArticle();
            if(art != null) {
                // Called before the cart add, so the caller can dismiss its progress HUD before
                // the cart flow opens.
                listener.onFinished(true);
                LMDocument doc = DocHolder.getInstance().getNonNullCurrentDoc();
                BigDecimal qtyToHave = commandeActionInfos.getQuantityForPanier();


                Panier.addArticleToCartNoDefaultQty(activity, doc, listener.getSourceAddArticle(), art, qtyToHave, new Panier.RCResultAddArticleListener() {

                    @Override
                    public void onDone(long docLineID) {
                        // The new line is found by its ID so the order details can be attached to
                        // it before onSuccess.
                        LMBDocLineStandard docLine = doc.getDocLineByID(docLineID);
                        commandeActionInfos.addInfosToDocLine(activity, docLine);
                        listener.onSuccess(docLineID);
                    }


                    @Override
                    public Bundle addBundleForPopupEdition() {
                        GLClientCommande curCommande = commandeActionInfos.getCommande();
                        Bundle args = new Bundle();
                        args.putString("CCM_JSON_COMMANDE", curCommande.toJSON().toString());
                        LMDocument.SourceAddArticle.add(args, listener.getSourceAddArticle());
                        return args;
                    }

                }, CCM_REQUEST_CODE);
            }else{
                // No onFinished call on this path, so the listener must clean up its own progress
                // display here.
                listener.onNoArticle();
            }
        }else{
            // onFinished(false) comes first, then the specific error resource.
            listener.onFinished(false);
            listener.onCommandeInvalidated(validity.getResErrorID());
        }
    }

    /**
     * Retries while attempt < 3 on error or not-found, so there are at most four requests:
     * attempts 0, 1, 2 and 3 fail, then a toast is shown and the process goes on without the
     * client.
     */
    public static void loadRelatedClient(final CCMLoadClient infos, final int attempt){
        GLHttpRequest.ClientRequest.get(infos.getInfos().getIdSocle(), new GLHttpRequest.ClientRequest.GetClientListener() {
            @Override
            protected void onError(int code, String error) {
                Log_Dev.ccm.i(CCM_CommandeProcess.class, "loadRelatedClient", "onError: "+error);
                if(attempt < 3){
                    loadRelatedClient(infos, attempt+1);
                }else{
                    RCToast.makeText(infos.getActivity(), "Erreur association client : "+error);
                    infos.executeAfterCheck();
                }
            }

            @Override
            protected void onFound(GLClient glClient) {
                Log_Dev.ccm.i(CCM_CommandeProcess.class, "loadRelatedClient", "onFound");
                Client currentClient = DocHolder.getInstance().getCurrentClient();
                // A different client already on the sale stops the process: executeAfterCheck is
                // not reached.
                if(currentClient != null && !currentClient.isSameAs(glClient)){
                    Log_Dev.ccm.w(CCM_CommandeProcess.class, "onFound", "Le client de la commande CCM differe du client de la vente en cours");
                    infos.onCommandeInvalidated(R.string.not_same_client);
                }else {
                    // Runs when the sale has no client yet or already holds this same client.
                    ListenerUtils.setClientForCurrentVente(infos.getActivity(), glClient, new ListenerUtils.SelectClientListener() {
                        @Override
                        public void onSuccess(Client client) {
                            infos.executeAfterCheck();
                        }

                        @Override
                        public void onError(LMDocument.ResultSetClient resultSetClient) {
                            String error = resultSetClient.getMessage(infos.getActivity());
                            Log_Dev.ccm.w(CCM_CommandeProcess.class, "setClientForCurrentVente.onError", error);
                            RCToast.makeText(infos.getActivity(), "Erreur association client : " + error);
                            // A failed association is shown as a toast, but the order is still
                            // processed.
                            infos.executeAfterCheck();
                        }
                    });
                }
            }

            @Override
            protected void onNotFound(int code) {
                Log_Dev.ccm.i(CCM_CommandeProcess.class, "loadRelatedClient", "onNotFound");
                if(attempt < 3){
                    loadRelatedClient(infos, attempt+1);
                }else {
                    RCToast.makeText(infos.getActivity(), "Erreur : le client n'a pas été trouvé");
                    infos.executeAfterCheck();
                }
            }
        });
    }

    /**
     * If the code does not parse into infos, nothing happens: no HUD is shown and onDone is never
     * run.
     */
    public static void manageFromAccueil(final Activity activity, String paramQuery, final Runnable onDone){
        Log_Dev.ccm.i(CCM_CommandeProcess.class, "manageFromAccueil", "Code reçu : "+paramQuery);
        final CCM_CommandeActionInfos commandeActionInfos = CCM_CommandeActionInfos.get(paramQuery);
        if(commandeActionInfos != null){
            final LMBSVProgressHUD progress = new LMBSVProgressHUD(activity, activity.getString(R.string.recherche_commande));
            progress.showInView();
            CCM_CommandeProcess process = new CCM_CommandeProcess(activity, commandeActionInfos, new CCM_CommandeProcess.CCMProcessListener() {
                @Override
                public void onCommandeInvalidated(int errorId) {
                    progress.dismiss();
                    // An errorId of -1 falls back to the "order no longer valid" message; any
                    // other value is used directly as a string resource ID.
                    MessagePopupNice dialog = new MessagePopupNice(activity.getString(errorId == -1? R.string.commande_plus_valide : errorId), activity.getString(R.string.error));
                    dialog.setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            onDone.run();
                        }
                    });
                    // The dialog cannot be cancelled, so onDone runs through its dismiss listener.
                    dialog.setCancellable(false);
                    dialog.show(activity);
                }

                @Override
                public void onNoArticle() {
                    progress.dismiss();
                    MessagePopupNice dialog = new MessagePopupNice(activity.getString(R.string.commande_pas_recup), activity.getString(R.string.error));
                    dialog.setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            onDone.run();
                        }
                    });
                    dialog.setCancellable(false);
                    dialog.show(activity);
                }

                @Override
                public void onFinished(Boolean withSuccess) {
                    // Only dismisses the HUD; on success, onDone waits for onSuccess after the
                    // line is added.
                    progress.dismiss();
                }

                @Override
                public void onSuccess(long docLineID) {
                    onDone.run();
                }

                @Override
                public LMDocument.SourceAddArticle getSourceAddArticle() {
                    // No add source is supplied for orders started from the home screen.
                    return null;
                }
            });
            // From the home screen, the order is always fetched from OMS first.
            process.execute(true);
        }
    }
}
