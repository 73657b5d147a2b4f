package fr.zalritia.core.model.articlesEffets.typesEffets;

import android.app.Activity;

import org.json.JSONObject;

import java.util.Map;

import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.ArticlesEffetsProcess;

/**
 * What an article effect does: checks a line the effect applies to (verifier) and, once the sale
 * is validated, performs it (declencher) and tells the listener the outcome.
 */
public abstract class LMBArticleEffectType {
    public static final LMBArticleEffectType CHARGEMENT_CARTE = new TypeChargementCarte();

    /** Problems that keep the effect from being performed on the line (none: no error). */
    public abstract ArticlesEffetsProcess.ResultCheck verifier(JSONObject params, LMBDocLine line);

    /**
     * Performs the effect for one line (effetInfos: the vente_effets row with its line), records
     * what was done in result's extras and ends with listener.onEnd.
     */
    public abstract void declencher(Activity activity, LMDocument doc, Map<String, Object> effetInfos, JSONObject effetParams,
                                    ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet result, String uuidTransaction,
                                    ArticlesEffetsProcess.ArticleEffetSuccess listener);
}
