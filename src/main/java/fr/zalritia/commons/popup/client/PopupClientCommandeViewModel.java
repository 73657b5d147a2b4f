/*
 * Runs one CCM action on a client order behind a modal progress HUD. The order builds its action
 * infos, and a CCM_CommandeProcess executes them, both on a new thread started through
 * Utils.ThreadUtils. The process listener closes the HUD on each outcome. An invalidated order
 * shows an alert with the message, a missing article shows a toast, and a success runs the
 * optional onSuccess callback.
 */
package fr.zalritia.commons.popup.client;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.CCM_CommandeProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.CCM.CCMActionsType;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.tpe.utils.Utils;

public class PopupClientCommandeViewModel {

    private GLClientCommande clientCommande;

    public PopupClientCommandeViewModel(GLClientCommande clientCommande) {
        this.clientCommande = clientCommande;
    }

    /**
     * onSuccess may be null; it runs only from the process's success callback, after the HUD has
     * been dismissed.
     */
    public void action(final Activity activity, final CCMActionsType action, final Runnable onSuccess) {
        Log_Dev.ccm.i(PopupClientCommandeViewModel.class, "action", "Action : " + action + " pour la commande : " +  clientCommande);
        final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity);
        loading.setAsDialog(true);
        loading.showInView(700);

        // Generating the action infos and running the process happen on a separate thread, so the
        // caller returns right after the HUD is shown.
        Utils.ThreadUtils.createAndStart(getClass(), "action", new Runnable() {
            @Override
            public void run() {
                CCM_CommandeActionInfos commandeActionInfos = clientCommande.generateActionInfos(action);
                CCM_CommandeProcess ccmCommandeProcess = new CCM_CommandeProcess(activity, commandeActionInfos, new CCM_CommandeProcess.CCMProcessListener() {
                    @Override
                    public void onCommandeInvalidated(int codeMessage) {
                        Log_Dev.ccm.w(PopupClientCommandeViewModel.class, "action.onCommandeInvalidated", "Erreur " + codeMessage);
                        // A code of 0 or below carries no message resource, so the generic
                        // error_occur string is shown; a code of 0, for example, displays
                        // R.string.error_occur.
                        if (codeMessage <= 0) {
                            codeMessage = R.string.error_occur;
                        }
                        // The HUD is dismissed before the alert, so the message is not shown under
                        // the loading dialog.
                        loading.dismiss();
                        MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, codeMessage), CommonsCore.getResourceString(activity, R.string.alert));
                    }

                    @Override
                    public void onNoArticle() {
                        Log_Dev.ccm.w(PopupClientCommandeViewModel.class, "action.onNoArticle", "Impossible de trouver l'article");
                        RCToast.makeText(activity, activity.getString(R.string.impossible_trouver_article));
                        loading.dismiss();
                    }

                    @Override
                    public void onFinished(Boolean success) {
                        Log_Dev.ccm.w(PopupClientCommandeViewModel.class, "action.onFinished", "Fin / Succès : " + success);
                        loading.dismiss();
                    }

                    @Override
                    public void onSuccess(long idRemoteCommande) {
                        Log_Dev.ccm.w(PopupClientCommandeViewModel.class, "action.onSuccess", "Succès : " + idRemoteCommande);

                        loading.dismiss();

                        if(onSuccess != null){
                            onSuccess.run();
                        }
                    }

                    @Override
                    public LMDocument.SourceAddArticle getSourceAddArticle() {
                        // No add-article source is supplied to the process for these actions.
                        return null;
                    }
                });
                ccmCommandeProcess.execute(false);
            }
        });
    }
}
