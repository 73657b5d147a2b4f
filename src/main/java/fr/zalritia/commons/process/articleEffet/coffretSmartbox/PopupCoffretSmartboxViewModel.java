/*
 * Holds the document, the sale line and its serial entry for a Smartbox activation. On a retry it
 * looks for a payment device that supports Prosodie: first the favourite device, then each usable
 * device in order. It starts the activation on the first one that qualifies and relays that
 * activation's result to the listener. If no device qualifies, it reports failure immediately.
 */
package fr.zalritia.commons.process.articleEffet.coffretSmartbox;

import android.app.Activity;

import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox;
import fr.zalritia.tpe.Currency;

class PopupCoffretSmartboxViewModel {
    private LMDocument document;
    private LMBDocLineVente docLine;
    private LMBDocLineVente.VentesContenuSN ventesContenuSN;

    public PopupCoffretSmartboxViewModel(LMDocument doc, LMBDocLineVente docLine, LMBDocLineVente.VentesContenuSN ventesContenuSN){
        document = doc;
        this.docLine = docLine;
        this.ventesContenuSN = ventesContenuSN;
    }

    // Starts the activation on the given device if it supports Prosodie
    private boolean checkAndStart(Activity activity, RCPaymentDevice prosodieDevice, OnRetryListener onRetryListener){
        if(prosodieDevice != null && prosodieDevice.hasProsodie()){
            CoffretSmartbox.activation(activity, document, docLine, ventesContenuSN, getMontantC3(), prosodieDevice, new CoffretSmartbox.ActivationResult() {
                @Override
                public void onSuccess() {
                    onRetryListener.onRetrySuccessful();
                }

                @Override
                public void onError() {
                    onRetryListener.onRetryFailed();
                }
            });
            // True means an activation was started, not that it succeeded; the outcome arrives
            // later through the callback.
            return true;
        }
        return false;
    }

    public void onRetry(Activity activity, OnRetryListener onRetryListener) {
        // The list is searched only when the favourite is null or lacks Prosodie.
        if(!checkAndStart(activity, RCPaymentDevice.Utils.getFavori(), onRetryListener)) {
            for (RCPaymentDevice device : RCPaymentDevice.Utils.getPaymentDevicesUtilisables()){
                if(checkAndStart(activity, device, onRetryListener)) return;
            }
            // This is reached only when no usable device qualified, so no activation was started.
            onRetryListener.onRetryFailed();
        }
    }

    /**
     * Converts the article's price including tax into minor currency units by shifting the decimal
     * point; longValue then drops any remaining fraction. For example, with 2 decimals, 12.50
     * becomes 1250.
     */
    public long getMontantC3(){
        Currency tpeDevise = Currency.EUR;
        return docLine.getArticle().getPuTTC().movePointRight(tpeDevise.decimals).longValue();
    }
}
