/*
 * Runs the add-to-basket effects of articles one request at a time. Each post is queued under a
 * shared lock, and a chain of tasks on the articles-effects executor takes the head request. For
 * that request it loads the effects stored for the article, or set to apply to all articles, whose
 * type is one this class registers. It then runs them in turn, each in a new executor task,
 * merging each successful result into the shared request data before the next starts. The listener
 * gets the first failure or a final success, and unqueueElements is then called again to start the
 * next request.
 */
package fr.zalritia.core.process.effetArticle;

import android.app.Activity;
import android.widget.Toast;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.effects.ConditionVente;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;
import fr.zalritia.core.process.effetArticle.effects.SaisieNGP;
import fr.zalritia.core.process.effetArticle.effects.UpdateVenteTVA;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArticleEffetsProcess_AjoutPanier {

    /**
     * Static lock shared by the single instance; it guards both queue and isRunning.
     */
    private static final Object lock = new Object();
    private static final ArticleEffetsProcess_AjoutPanier INSTANCE = new ArticleEffetsProcess_AjoutPanier();
    private final List<QueueElement> queue = new ArrayList<>();
    /**
     * True from the first post until unqueueElements finds the queue empty, so a second post never
     * starts a parallel chain and requests run in arrival order.
     */
    private boolean isRunning = false;

	/**
	 * Maps each effect type name to a registered prototype; it is rebuilt by every
	 * loadArticleEffects call and read by executeEffect, which therefore depends on that query
	 * having run first.
	 */
	private HashMap<String, ArticleEffet> effectsMap;

    private ArticleEffetsProcess_AjoutPanier() {
    }

    /**
     * Single entry point: packs the arguments into one AjoutPanierDatas and queues it on the
     * shared instance.
     */
    public static void post(Activity activity, LMDocument doc, LMBArticle article, BigDecimal qte, GetResponse<EffectDatas.Result> listener){
        INSTANCE.post(new EffectDatas.AjoutPanierDatas(activity, doc, article, qte), listener);
    }

    private void post(EffectDatas.AjoutPanierDatas datas, GetResponse<EffectDatas.Result> listener){
        synchronized (lock){
            queue.add(new QueueElement(datas, listener));
            // When a request is already running, the new element just waits: the running chain
            // calls unqueueElements when it ends and picks it up.
            if(!isRunning){
                isRunning = true;
                unqueueElements();
            }
        }
    }

    /**
     * Called once at start and again at the end of each request, so the queue drains one element
     * per executor task.
     */
    private void unqueueElements(){
        synchronized (lock){
            if(!queue.isEmpty()){
                ThreadPoolsManager.ARTICLES_EFFECTS_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        QueueElement element;
                        synchronized (lock){
                            // Removal happens under the lock because post may add to the list from
                            // another thread at the same moment.
                            element = queue.remove(0);
                        }
                        runElement(element);
                    }
                });
            } else {
                isRunning = false;
            }
        }
    }

    private void runElement(final QueueElement element) {
        final List<HashMap<String, Object>> effectsDatas = loadArticleEffects(element.datas.article);
        if (effectsDatas.isEmpty()) {
            Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "runElement", "Aucun effets pour " + element.datas.article.getLibelle());
            // The listener is invoked on the activity's UI thread, while the next request is
            // started right away from the executor thread.
            element.datas.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    element.listener.onResponse(new EffectDatas.Result(true, element.datas.vendeur, element.datas.article, element.datas.qte));
                }
            });
            unqueueElements();
        } else {
            Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "runElement", effectsDatas.size() + " effets pour " + element.datas.article.getLibelle());
            unqueueEffects(element, effectsDatas);
        }
    }

    // Effects are applied one after another; each successful effect triggers the next one
    private void unqueueEffects(final QueueElement element, final List<HashMap<String, Object>> effects){
        // The effects list is consumed in place by remove(0); an empty list means every effect has
        // either succeeded or thrown and been skipped.
        if(effects.isEmpty()){
            Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "unqueueEffects", "Fin exécution SUCCES pour article " + element.datas.article.getKeyValue() + "/" + element.datas.article.getLibelle());
            element.datas.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    element.listener.onResponse(new EffectDatas.Result(true, element.datas.vendeur, element.datas.article, element.datas.qte));
                }
            });
            unqueueElements();
        } else {
            ThreadPoolsManager.ARTICLES_EFFECTS_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        executeEffect(element, effects.remove(0),new Runnable() {
                            @Override
                            public void run() {
                                unqueueEffects(element, effects);
                            }
                        });
                    } catch (Exception e){
                        element.datas.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(element.datas.activity, "Echec de l'application d'un effet", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log_Dev.effetArticle.w(ArticleEffetsProcess_AjoutPanier.class, "unqueueEffects", e);
                        unqueueEffects(element, effects);
                    }
                }
            });
        }
    }

    private void executeEffect(final QueueElement element, final HashMap<String, Object> effect, final Runnable onDone) {

        // The query only selects types present in effectsMap, so this lookup finds a prototype,
        // which is then cloned with the row's data.
        final ArticleEffet articleEffet = effectsMap.get(GetterUtil.getString(effect, "effet_type")).clone(effect);

        Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "executeEffects", "Check ajouPanier pour l'effet " + articleEffet.getRefEffet().name());
        // An unavailable effect stops the whole request: the remaining effects are skipped, the
        // listener gets a failure and a message is posted.
        if(!articleEffet.isAvailable()){
            element.listener.onResponse(new EffectDatas.Result(false, element.datas.vendeur, element.datas.article, element.datas.qte));
            unqueueElements();
            RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
            return;
        }


        // One datas object serves every effect of the request; setListener replaces the callback
        // each time so the handler's result comes back to this effect.
        EffectDatas.AjoutPanierDatas datas = element.datas;
        datas.setListener(new GetResponse<EffectDatas.Result>() {
            @Override
            public void onResponse(EffectDatas.Result result) {
                Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "executeEffects", "Résultat " + articleEffet.getRefEffet().name() + ": " + result.success);
                // The outcome is saved before branching, so failed and successful effects are both
                // recorded with the ajout_panier trigger.
                ArticleEffet.saveEffetLine(GetterUtil.getLong(effect, "id_article_effet"), element.datas.doc, null, articleEffet, LMBArticleEffetAssocie.Declenchement.ajout_panier, result.success);
                if (!result.success) {
                    Log_Dev.effetArticle.i(ArticleEffetsProcess_AjoutPanier.class, "executeEffect", "Fin de l'exécution pour cause d'echec de l'effet " + articleEffet.getRefEffet().name() + " sur l'article " + element.datas.article.getKeyValue() + "/" + element.datas.article.getLibelle());
                    element.listener.onResponse(result);
                    unqueueElements();
                } else {
                    // Merging the result lets later effects, and the final success result, see the
                    // values this effect changed.
                    element.datas.updateWith(result);
                    onDone.run();
                }
            }
        });
        ((EffectDatas.OnAjoutPanier) articleEffet).onAjoutPanier(datas);
    }

    /**
     * The LEFT JOIN yields one row per association, so an apply_for_all effect linked to three
     * articles gives three rows; GROUP BY id_article_effet folds them into one.
     */
    private List<HashMap<String, Object>> loadArticleEffects(LMBArticle article) {
        String rawQuery = "SELECT ae.effet_type, ae.params, aea.ordre, ae.id_article_effet FROM articles_effets ae " +
                " LEFT JOIN articles_effets_associes aea ON aea.id_article_effet = ae.id_article_effet WHERE " +
                "(aea.id_article = " + article.getKeyValue() + " OR ae.apply_for_all = 1 ) ";

        // List.toString() "[a, b]" turned into the SQL form "(a, b)"
        rawQuery += " AND ae.effet_type IN " + (getEscapedRefs().toString().replace("[", "(").replace("]", ")"));

        rawQuery += " GROUP BY ae.id_article_effet";
        return QueryExecutor.rawSelect(rawQuery);
    }

    /**
     * Wraps each type name in single quotes so the list renders as an SQL string list, e.g. a and
     * b become 'a' and 'b'.
     */
    private List<String> getEscapedRefs() {
        List<String> result = new ArrayList<>();
        for (String ref : getEffectAjoutArticle()) {
            result.add("'" + ref + "'");
        }
        return result;
    }

    /**
     * Rebuilds effectsMap from fresh prototypes as a side effect; if two prototypes share a type
     * name, the later put replaces the earlier one.
     */
    private List<String> getEffectAjoutArticle() {
        List<ArticleEffet> effets = new ArrayList<>();
        effets.add(new UpdateVenteTVA());
        effets.add(new DefaultQuantity());
        effets.add(ArticleEffetListener.get().getClientIdentifie());
        effets.add(ArticleEffetListener.get().getPermissionVendeur());
        effets.add(new ConditionVente());
        effets.add(ArticleEffetListener.get().getRemboursementAvoir());
        effets.add(ArticleEffetListener.get().getRemboursementPorteMonnaie());
		effets.add(new SaisieNGP());

        effectsMap = new HashMap<>();
        for (ArticleEffet effet : effets) {
            effectsMap.put(effet.getRefEffet().name(), effet);
        }

        return new ArrayList<>(effectsMap.keySet());
    }

    /**
     * Pairs one request's data with the listener of the caller who posted it.
     */
    static class QueueElement{
        EffectDatas.AjoutPanierDatas datas;
        GetResponse<EffectDatas.Result> listener;

        QueueElement(EffectDatas.AjoutPanierDatas datas, GetResponse<EffectDatas.Result> listener) {
            this.datas = datas;
            this.listener = listener;
        }
    }
}
