/*
 * Handles adding a wallet refund line to the cart. It requires a client on the document and
 * fetches that client's account balance asynchronously while a progress HUD shows. Only when the
 * balance is negative does it turn the article into a locked one-unit line priced at the balance's
 * absolute value. Every other outcome refuses the addition with a toast.
 */
package fr.zalritia.commons.process.articleEffet;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;

import java.math.BigDecimal;

public class RemboursementPorteMonnaie extends fr.zalritia.core.process.effetArticle.effects.RemboursementPorteMonnaie{

    @Override
    public void onAjoutPanier(final EffectDatas.AjoutPanierDatas element) {
        if(element.doc == null || !element.doc.hasClient()){
            refuse(element, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(element.activity, R.string.error_no_client, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            loading.start(element.activity);
            ReglementCompteClient.compte(element.doc.getClientUuidLm(), new ReglementCompteClient.SoldeListener() {
                @Override
                public void onResult(BigDecimal montant) {
                    loading.stop();
                    // A negative balance is the only accepted case. For a balance of -25.00 the
                    // unit price becomes 25.00 and the line is validated with quantity 1, while a
                    // zero or positive balance is refused.
                    if(montant.compareTo(BigDecimal.ZERO) < 0){
                        // Quantity editing, price editing and returns are all switched off for the
                        // line.
                        element.article.setVeEditQte(0);
                        element.article.setVeEditPrix(0);
                        element.article.setVeAllowRetours(false);
                        element.article.setDataVolatile("ve_no_load", true);
                        element.article.setDataVolatile("ve_consultable", false);
                        element.article.setPuTTC(montant.negate());
                        element.validate(element.article, BigDecimal.ONE);
                    }else {
                        refuse(element, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(element.activity, R.string.error_porte_monnaie_non_debiteur, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }

                @Override
                public void onError(ReglementCompteClient.Error error) {
                    refuse(element, new Runnable() {
                        @Override
                        public void run() {
                            String msg = element.activity.getString(R.string.client_pas_porte_monnaie);
                            Toast.makeText(element.activity, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops the HUD, posts the toast to the main thread, then refuses the element. It is used both
     * before the lookup starts and from the lookup's callbacks.
     */
    public void refuse(EffectDatas.AjoutPanierDatas element, Runnable toast){
        loading.stop();
        element.postOnMain(toast);
        element.refuse();
    }

    private Loading loading = new Loading();

    private class Loading{
        /**
         * Set by stop and checked by the runnable that start posts. If a result arrives before
         * that runnable runs, the HUD is then never created.
         */
        private boolean canceled = false;
        private LMBSVProgressHUD view;

        private void start(final Activity activity){
            canceled = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(canceled){
                        return;
                    }

                    // A HUD left from an earlier start is dismissed before it is replaced, so only
                    // one is on screen.
                    if(view != null){
                        view.dismiss();
                        view = null;
                    }

                    view = new LMBSVProgressHUD(activity);
                }
            });
        }

        private void stop(){
            canceled = true;
            if(view != null){
                view.dismiss();
                view = null;
            }
        }
    }


}
