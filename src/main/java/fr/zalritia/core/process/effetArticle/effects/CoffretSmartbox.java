/*
 * Article effect for Smartbox gift boxes. At payment it checks that each unit carries one serial
 * number, and when the sale is validated it activates each serial on a payment terminal.
 * onVenteValidation tries the favourite terminal first and then each usable one, keeping the first
 * that supports Prosodie. checkAndStart copies the line's serials into a work list that
 * startactive drains one at a time. A failed activation shows a retry popup through
 * ArticleEffetListener, after which the chain moves on to the remaining serials. Once the list is
 * empty the callback receives true, and successful activations are recorded on the line and saved
 * to the database.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CoffretSmartbox extends ArticleEffet implements EffectDatas.OnEncaissement, EffectDatas.OnVenteValidation {

    /**
     * Callback for one activation; activation maps a SUCCESS operation result to onSuccess and
     * every other result type to onError.
     */
    public interface ActivationResult{
        void onSuccess();
        void onError();
    }


    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.coffret_smartbox;
    }

    @Override
    protected void doSerializeParams(){
        //Aucun params utilisé
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }

    @Override
    public void onEncaissement(final EffectDatas.EffectLineData encaissementData, GetResponse<Boolean> response) {
        // Only sale lines are checked for serials; any other line type passes straight to the true
        // answer.
        if(encaissementData.line instanceof LMBDocLineVente) {
            // intValue truncates a fractional quantity, so a quantity of 2.5 requires exactly 2
            // serials; any mismatch, fewer or more, refuses the payment.
            int qte = encaissementData.line.getQuantity().intValue();
            if (((LMBDocLineVente) encaissementData.line).getSerials().size() != qte) {
                // The toast goes through postOnMain so it is shown on the activity's UI thread,
                // while the false answer is sent on the current thread.
                encaissementData.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(encaissementData.activity, R.string.error_no_serial_smartbox, Toast.LENGTH_SHORT).show();
                    }
                });
                Log_Dev.effetArticle.i(CoffretSmartbox.class, "onEncaissement", "Un numéro de série doit etre renseigné pour le coffret");
                response.onResponse(false);
                return;
            }
        }
        response.onResponse(true);
    }

    /**
     * Returns false without touching the response when the device is null or lacks Prosodie, so
     * the caller can try another terminal; returning true means the activation chain now owns the
     * response. The serials are copied into a new list, so draining it leaves the line's own list
     * unchanged.
     */
    private boolean checkAndStart(EffectDatas.EffectLineData data, RCPaymentDevice device, GetResponse<Boolean> response){
        if (device != null && device.hasProsodie()) {
            List<LMBDocLineVente.VentesContenuSN> serials = new ArrayList<>(((LMBDocLineVente)data.line).getSerials());
            startactive(data, device, response, serials);
            return true;
        }
        Log_Dev.effetArticle.w(CoffretSmartbox.class, "checkAndStart", "Aucun termianl de paiement");
        return false;
    }

    /**
     * Each call removes the head serial and starts its activation, and the next call comes from
     * that activation's callback, so activations run strictly one after another. With serials [A,
     * B]: A is removed and activated, its callback calls again with [B], B is removed and
     * activated, and the following call finds an empty list and answers true.
     */
    private void startactive(final EffectDatas.EffectLineData datas, final RCPaymentDevice device, final GetResponse<Boolean> listener, final List<LMBDocLineVente.VentesContenuSN> serials){
        if(serials.size() == 0 ){
            listener.onResponse(true);
            return;
        }

        final LMBDocLineVente.VentesContenuSN ventesContenuSN = serials.remove(0);
        // The same amount, the article's unit price in minor units, is sent for every serial.
        activation(datas.activity, datas.doc, (LMBDocLineVente) datas.line, ventesContenuSN, getMontantC3(datas.article), device, new ActivationResult() {

            @Override
            public void onSuccess() {
                addSerialComment(ventesContenuSN.serial, datas.line, true);
                startactive(datas, device, listener, serials);
            }

            @Override
            public void onError() {
                // Posted to the main looper so the popup runs on the UI thread; whatever Boolean
                // the popup answers, the chain continues with the serials still left, since the
                // failed one was already removed.
                new Handler(Looper.getMainLooper()).post(
                        () -> ArticleEffetListener.get().needRetrySmartBoxPopup(CoffretSmartbox.this, ventesContenuSN, datas, new GetResponse<Boolean>() {
                                @Override
                                public void onResponse(Boolean aBoolean) {
                                    startactive(datas, device, listener, serials);
                                }
                            })
                );
            }
        });
    }

    @Override
    public void onVenteValidation(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        //checkAndStart nous gere le réponse de l'effet pour toutes les tentative
        if (checkAndStart(data, RCPaymentDevice.Utils.getFavori(), response)) return;

        // Falls back to each usable terminal in turn; the first with Prosodie takes the whole
        // activation chain and the loop stops.
        for (RCPaymentDevice device : RCPaymentDevice.Utils.getPaymentDevicesUtilisables()) {
            if (checkAndStart(data, device, response)) return;
        }

        // Reached only when no candidate device supports Prosodie; the callback then gets a
        // failure message instead of a Boolean.
        response.onFailed("Pas de TPE");

    }

    /**
     * Builds a Prosodie box activation from the amount, the document key as a string, the current
     * seller id, a supplier code and the serial. It sets a built-in UI on the device before
     * executing, so the operation's screens use that UI.
     */
    public static void activation(Activity activity, final LMDocument document, LMBDocLineVente line, final LMBDocLineVente.VentesContenuSN contenu, long montant, RCPaymentDevice device, final ActivationResult listener) {
        OperationListener activationListener = new OperationListener() {
            @Override
            public void onResult(OperationResult result) {
                Log_Dev.effetArticle.i(CoffretSmartbox.class, "onVenteValidation()", result.type.name());
                if (result.type == OperationResult.Type.SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onError();
                }
            }
        };
        final PaymentDevice.Operation operation = PaymentDevice.Operation.ActivationProsodieCoffret(montant, String.valueOf(document.getKeyValue()),
                VendeurHolder.getCurrentID(),
                getCodeFournisseur(line),
                contenu.serial);

        UIBuiltIn ui = new UIBuiltIn(activity, "Coffret Smartbox");
        ui.setDisplayErrorWithValidation(false);
        device.setUIListener(ui);
        device.executeOperation(activity, activationListener, document, operation);
    }

    /**
     * Picks the supplier code in three steps: first the barcode entered when the line was added,
     * if it is non-blank and among the article's extra barcodes; otherwise the first extra
     * barcode; otherwise the main barcode. Example: with extra barcodes [456, 123], an entered 123
     * gives 123, while an entered 789 gives 456.
     */
    private static String getCodeFournisseur(LMBDocLineVente line) {
        LMBArticle article = line.getArticle();
        List<String> listeCodeBarre = article.getCodeBarresSupp();
        LMDocument.SourceAddArticle srcAdd = line.getSource();
        if (srcAdd != null) {
            String codeBarre = srcAdd.getValeurSaisie();
            if (StringUtils.isNotBlank(codeBarre)) {
                if(listeCodeBarre.contains(codeBarre)) {
                    Log_Dev.effetArticle.i(CoffretSmartbox.class, "Code fournisseur : On prend celui qui a été scanné : " + codeBarre);
                    return codeBarre;
                } else {
                    Log_Dev.effetArticle.i(CoffretSmartbox.class, "Code fournisseur : Le code scanné [" + codeBarre + "] n'est pas dans les code barre supp de l'article {" + listeCodeBarre + "}");
                }
            } else {
                Log_Dev.effetArticle.i(CoffretSmartbox.class, "Code fournisseur : Le code scanné est vide");
            }
        }
        if(!listeCodeBarre.isEmpty()) {
            Log_Dev.effetArticle.i(CoffretSmartbox.class, "Code fournisseur : On prend le 1er code barre supp dans la table");
            return listeCodeBarre.get(0);
        } else {
            Log_Dev.effetArticle.i(CoffretSmartbox.class, "Code fournisseur : Pas de code barre supp, on prend le code barre de l'article");
            return article.getCodeBarre();
        }
    }

    /**
     * Shifts the TTC unit price by the currency's decimal count to get minor units; with two
     * decimals, 12.50 becomes 1250, and longValue drops any fraction left over.
     */
    public long getMontantC3(LMBArticle article) {
        return article.getPuTTC().movePointRight(Currency.EUR.decimals).longValue();
    }

    /**
     * Stores the serial and its outcome on the sale line and saves the row; startactive calls it
     * only for successful activations.
     */
    public void addSerialComment(String SN, LMBDocLine line, boolean success) {
        if (line instanceof LMBDocLineVente) {
            ((LMBDocLineVente) line).addSmartboxSN(SN, success);
            line.updateRowInDatabase();
        } else {
            Log_Dev.effetArticle.w(getClass(), "addSerialIfSuccess", "La docline utilisé pour l'effet coffret smartbox ne permet pas d'ajouter de numéro de série à la ligne !");
        }
    }
}
