/*
 * Plugs the commons UI implementations of article effects into the core ArticleEffetListener. Each
 * getter builds a new effect object on every call, so no state is shared between uses.
 * needRetrySmartBoxPopup opens the smartbox activation popup for one sale line. It answers the
 * core through the GetResponse listener once that popup ends, after first recording the activation
 * code on the line.
 */
package fr.zalritia.commons.process.articleEffet;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.articleEffet.coffretSmartbox.ActivationSmartboxListener;
import fr.zalritia.commons.process.articleEffet.coffretSmartbox.PopupCoffretSmartbox;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.core.process.effetArticle.effects.ClientIdentifie;
import fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;
import fr.zalritia.core.process.effetArticle.effects.RemboursementAvoir;

public class CommonsArticleEffetListener extends ArticleEffetListener {

    @Override
    public void needRetrySmartBoxPopup(final CoffretSmartbox coffretSmartbox, LMBDocLineVente.VentesContenuSN sn, final EffectDatas.EffectLineData datas, final GetResponse<Boolean> listener) {
        // The popup constructor takes an LMBDocLineVente, so any other line type is rejected here,
        // before the cast.
        if (!(datas.line instanceof LMBDocLineVente)) {
            throw new IllegalArgumentException("Impossible de lancer l'effet de coffret smartbox sur une docline autre que celle d'une vente");
        }
        PopupCoffretSmartbox popupCoffretSmartbox = new PopupCoffretSmartbox(datas.activity, datas.doc, (LMBDocLineVente) datas.line, sn, new ActivationSmartboxListener() {
            @Override
            public void onSuccess(String activationCode) {
                coffretSmartbox.addSerialComment(activationCode, datas.line, true);
                listener.onResponse(true);
            }

            @Override
            public void onFail(String codeActivation) {
                // The failed code is still recorded, flagged false. Posting to the main looper
                // lets the error popup be built whatever thread calls onFail. As in the success
                // branch, the listener answers true, but only after that popup is dismissed.
                coffretSmartbox.addSerialComment(codeActivation, datas.line, false);
                final Activity activity = datas.activity;
                new Handler(Looper.getMainLooper()).post(() -> {
                    MessagePopupNice popup = new MessagePopupNice(activity.getString(R.string.rapprochement_client), activity.getString(R.string.error));
                    popup.setOnDismissListener(() -> listener.onResponse(true));
                    popup.show(activity);
                });
            }
        });
        popupCoffretSmartbox.show();
    }

    @Override
    public ClientIdentifie getClientIdentifie() {
        // The class is fully qualified because core's ClientIdentifie is imported as the return
        // type. The same holds for RemboursementAvoir below. The last two getters do the reverse:
        // they name the commons classes of this package simply and qualify the core return types.
        return new fr.zalritia.commons.process.articleEffet.clientIdentifie.ClientIdentifie();
    }

    @Override
    public RemboursementAvoir getRemboursementAvoir() {
        return new fr.zalritia.commons.process.articleEffet.avoir.RemboursementAvoir();
    }

    @Override
    public fr.zalritia.core.process.effetArticle.effects.RemboursementPorteMonnaie getRemboursementPorteMonnaie() {
        return new RemboursementPorteMonnaie();
    }

    @Override
    public fr.zalritia.core.process.effetArticle.effects.PermissionVendeur getPermissionVendeur() {
        return new PermissionVendeur();
    }
}
