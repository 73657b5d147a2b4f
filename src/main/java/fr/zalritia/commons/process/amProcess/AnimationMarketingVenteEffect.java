/*
 * Runs the marketing animations set off by a payment and reports the result to a listener. The
 * public entry points first load the payment method id and/or the card type into shared static
 * condition checkers held by AMConditionsEnum. checkPaymentEffects then shows a progress overlay
 * and runs CheckAnimationMarketingAuto with the payment trigger. When that finishes, it hides the
 * overlay and either plays the popups or calls the listener directly, and the card-type list is
 * cleared after every run, so it must be filled again before each check. A blocking variant wraps
 * this asynchronous path in LockableObject, and getAvailableCodeCofinoga separately reads the
 * current document's credit-code effects from the database.
 */
package fr.zalritia.commons.process.amProcess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.process.amProcess.AMInterraction.CodeCofinoga;
import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AnimationMarketingVenteEffect {

    /**
     * Only the PAYMENT_METHOD condition is set here; the card-type condition is left with whatever
     * it currently holds.
     */
    public static void checkPaymentTypeEffets(Context context, Long reglementModeId, final AMApplicationListener listener) {
        Log_Dev.am.i(AnimationMarketingVenteEffect.class, "checkPaymentTypeCardEffects", "Check des AMs type de paiement. Id mode de reglement : " + reglementModeId);
        ((AMConditionsCheck.ConditionPaymentMethod) AMConditionsEnum.PAYMENT_METHOD.conditionsCheck).putIdReglementType(reglementModeId);
        checkPaymentEffects(context, "AnimationMarketingVenteEffect checkPaymentTypeEffets", listener);
    }

    /**
     * Vérification des Ams après un paiement.
     */
    public static void checkPaymentTypeCardEffects(Context context, ReglementMode reglementMode, CardType cardType, final AMApplicationListener listener) {
        // Without a card type no check runs and no overlay is shown, so the listener gets an empty
        // result at once.
        if(cardType == null) {
            listener.onDone(new AMApplicationResult());
            return;
        }

        // With no payment mode, the PAYMENT_METHOD condition is not updated and keeps its earlier
        // content.
        if(reglementMode != null) {
            Log_Dev.am.i(AnimationMarketingVenteEffect.class, "checkPaymentTypeCardEffects", "Check des AMs type de carte. Mode de reglement : " + reglementMode.getLibelle() + " Type de carte " + cardType.name());
            ((AMConditionsCheck.ConditionPaymentMethod) AMConditionsEnum.PAYMENT_METHOD.conditionsCheck).putIdReglementType(reglementMode.getReglementTypeID());
        } else {
            Log_Dev.am.i(AnimationMarketingVenteEffect.class, "checkPaymentTypeCardEffects", "Check des AMs type de carte. Mode de reglement : null, Type de carte " + cardType.name());
        }

        ((AMConditionsCheck.ConditionPaymentCardType) AMConditionsEnum.PAYMENT_CARD_TYPE.conditionsCheck).putTypeCard(cardType.name());
        checkPaymentEffects(context, "AnimationMarketingVenteEffect checkPaymentTypeCardEffects", listener);
    }

    /**
     * The origin string is only a label passed on to checkAMs; the conditions must already be
     * filled by the caller.
     */
    private static void checkPaymentEffects(Context context, String origin, AMApplicationListener listener) {
        LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(context);
        show(progressHUD);

        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.paiement, origin, new AMApplicationListener(17L) {
            @Override
            public void onDone(AMApplicationResult result) {
                // Show and hide are both posted to the main looper in order, so this dismiss
                // always runs after the earlier showInView.
                hide(progressHUD);

                // Each branch ends in exactly one listener call; with popups, that call is delayed
                // until the popup manager runs its callback.
                if (result.somethingApplied) {
                    if(result.somethingToPop) {
                        playPopupAMs(context, result, listener);
                    } else {
                        listener.onDone(result);
                    }
                } else {
                    listener.onDone(result);
                }

                // Clear de la liste des modes de paiement de type carte une foi le traitement fini.
                ((AMConditionsCheck.ConditionPaymentCardType) AMConditionsEnum.PAYMENT_CARD_TYPE.conditionsCheck).clearTypeList();
            }
        });
    }

    /**
     * Posting to the main looper lets callers on any thread drive the overlay while the UI work
     * itself happens on the main thread.
     */
    private static void show(final LMBSVProgressHUD progress, final boolean showProgress){
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                if(progress == null){
                    return;
                }
                Log_Dev.am.i(AnimationMarketingVenteEffect.class, (showProgress ? "showProgress" : "hideProgress"), "[" + progress.hashCode() + "]");
                if (showProgress) {
                    progress.showInView(200);
                }
                else {
                    progress.dismiss();
                }
            }
        });
    }

    private static void show(final LMBSVProgressHUD hud) {
        show(hud, true);
    }

    private static void hide(final LMBSVProgressHUD hud) {
        show(hud, false);
    }

    /**
     * The listener receives the unchanged result only through the Runnable given to
     * AMPopupsManager, not directly from this method.
     */
    public static void playPopupAMs(final Context context, final AMApplicationResult result, final AMApplicationListener listener) {
        AMPopupsManager amPopupsManager = new AMPopupsManager(new Runnable() {
            @Override
            public void run() {
                listener.onDone(result);
            }
        });
        amPopupsManager.start(context, result);
    }

    /**
     * Returns an empty list when no document is current; otherwise it returns only active
     * credit-code effects whose code reports itself available.
     */
    public static List<CodeCofinoga> getAvailableCodeCofinoga() {
        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
        if(currentDoc == null) {
            return new ArrayList<>();
        }

        // The table and column names and the key value all come from the current document, so the
        // same query serves every document type.
        String query = "SELECT params, " + currentDoc.getAMKeyName() + " " +
                "FROM " + currentDoc.getAMTableName() + " " +
                "WHERE actif = 1 AND " + currentDoc.getKeyName() + " = " + currentDoc.getKeyValue() + " " +
                "AND id_am_effet_type = " + AMEffetType.get(AMEffetType.EFFETS.CHOIX_CODE_CREDIT);

        List<CodeCofinoga> validCofinogaCodes = new ArrayList<>();
        List<HashMap<String, Object>> amsValeur = QueryExecutor.rawSelect(query);
        for (HashMap<String, Object> codeValue : amsValeur) {
            JSONObject params = GetterUtil.getJson(codeValue.get("params"));
            // Rows whose params lack a "result" entry are skipped silently.
            if(params.has("result")) {
                // The code's id is read from the document's AM key column, which the query selects
                // next to params.
                CodeCofinoga code = new CodeCofinoga(GetterUtil.getLong(codeValue.get(currentDoc.getAMKeyName())), GetterUtil.getJson(params, "result"));
                if (code.isAvailable()) {
                    validCofinogaCodes.add(code);
                }
            }
        }

        return validCofinogaCodes;
    }

    /**
     * Blocking variant: it waits until the asynchronous check hands back its result, then returns
     * that result.
     */
    public static AMApplicationResult checkPaymentTypeCardEffects(final Context context, final ReglementMode reglementMode, final CardType cardType){
        if(cardType == null){
            return new AMApplicationResult();
        }

        // The log message is only built when the no-argument check returns true.
        if(Log_Dev.am.i()){
            Log_Dev.am.i(AnimationMarketingVenteEffect.class, "checkPaymentTypeCardEffects", (reglementMode != null ? reglementMode.getLibelle() : null) + " - " + cardType.name());
        }
        return (AMApplicationResult) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(final LockableObject lockTask) {
                checkPaymentTypeCardEffects(context, reglementMode, cardType, new AMApplicationListener(17L) {
                    @Override
                    public void onDone(AMApplicationResult result) {
                        // The result released here becomes the return value of
                        // LockableObject.start, which is why it is cast at the return above.
                        lockTask.release(result);
                    }
                });
            }
        });
    }
}
