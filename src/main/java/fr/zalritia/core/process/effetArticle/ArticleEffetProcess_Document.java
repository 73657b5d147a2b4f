/*
 * Applies a set of article effects to one sales document for a given trigger. First it maps effect
 * type names to prototypes, then it loads the associated effect rows for every document line whose
 * type is in that map. The rows are consumed one at a time on ARTICLES_EFFECTS_EXECUTOR. For each
 * row it clones the prototype, calls the callback for the trigger, saves the outcome, and only
 * then submits the next row. The caller's listener gets true once the queue is empty, and false
 * when an effect fails or is unavailable in SCO mode, which ends the chain.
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
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.effects.CoffretSmartbox;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArticleEffetProcess_Document {
	private Activity activity;
	private LMDocument doc;
	private List<ArticleEffet> effects;
	private GetResponse<Boolean> listener;
	private LMBArticleEffetAssocie.Declenchement declenchement;
	private List<HashMap<String, Object>> effectLst;
	private HashMap<String, ArticleEffet> effectsMap;
	/**
	 * Cache of the document line for the previous row; rows come ordered by line id, so
	 * consecutive effects on the same line skip the lookup.
	 */
	private LMBDocLineStandard lastLine = null;

	private ArticleEffetProcess_Document(Activity activity, LMDocument doc, List<ArticleEffet> effects, LMBArticleEffetAssocie.Declenchement declenchement, GetResponse<Boolean> listener){
		this.activity = activity;
		this.doc = doc;
		this.effects = effects;
		this.declenchement = declenchement;
		this.listener = listener;
	}

	/**
	 * The checkout trigger runs three effects: client identification, credit note refund and a
	 * fresh CoffretSmartbox.
	 */
	public static void processedForEncaissement(final Activity activity, final LMDocument doc, final GetResponse<Boolean> listener){
		List<ArticleEffet> effects = new ArrayList<>();
		effects.add(ArticleEffetListener.get().getClientIdentifie());
		effects.add(ArticleEffetListener.get().getRemboursementAvoir());
		effects.add(new CoffretSmartbox());
		ArticleEffetProcess_Document.processed(activity, doc, effects, LMBArticleEffetAssocie.Declenchement.encaissement, listener);
	}

	public static void processed(Activity activity, LMDocument doc, ArticleEffet effect, LMBArticleEffetAssocie.Declenchement declenchement, final GetResponse<Boolean> listener) {
		List<ArticleEffet> effects = new ArrayList<>();
		effects.add(effect);
		processed(activity, doc, effects, declenchement, listener);
	}

	public static void processed(Activity activity, LMDocument doc, List<ArticleEffet> effects, LMBArticleEffetAssocie.Declenchement declenchement, GetResponse<Boolean> listener) {
		new ArticleEffetProcess_Document(activity, doc, effects, declenchement, listener).execute();
	}

	/**
	 * loadMap must run first, because loadEffects filters the query on the map's keys.
	 */
	private void execute(){
		loadMap();
		loadEffects();
		unqueueEffects();
	}

	private void loadEffects() {
		List<String> keyNames = new ArrayList<>(effectsMap.keySet());
		effectLst = getAllParamsForDoc(doc, keyNames);
		Log_Dev.effetArticle.i(getClass(), "loadEffects", effectLst.size()+" effets "+declenchement+" selectionnés. Vente "+doc.getKeyValue()+" | "+ keyNames.toString());
	}

	private void unqueueEffects() {
		// With no rows left the listener is answered on the current thread; with rows to start,
		// the listener is only answered later by the chain.
		if (!effectLst.isEmpty()) {
            ThreadPoolsManager.ARTICLES_EFFECTS_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try{
						// Consumes the head of the queue; any exception here shows a toast on the
						// UI thread and moves on to the next row, so the chain continues.
						HashMap<String, Object> datas = effectLst.remove(0);
						executeEffect(datas);
					}catch(Exception e){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Echec de l'application d'un effet", Toast.LENGTH_SHORT).show();
							}
						});
						Log_Dev.effetArticle.w(ArticleEffetProcess_Document.class, "unqueueEffects", e);
						unqueueEffects();
					}
				}
			});
		} else {
			Log_Dev.effetArticle.i(getClass(), "unqueueEffects", "Fin succés pour document " + doc.getKeyValue());
			listener.onResponse(true);
		}
	}

	private void executeEffect(final HashMap<String, Object> datas) {
		//on initialise l'effet
		final ArticleEffet clone;
		// The query keeps only types present in effectsMap, so the row's effet_type names a loaded
		// prototype.
		final ArticleEffet effect = effectsMap.get(GetterUtil.getString(datas, "effet_type"));
		clone = effect.clone(datas);

        // An unavailable effect answers false, asks for a seller through the message service,
        // saves nothing and stops the queue.
        if(!clone.isAvailable()) {
			listener.onResponse(false);
            RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
            return;
        }

		//on initialise la data de l'effet
		long idDocLine = GetterUtil.getLong(datas, doc.getContentKeyName());
		if(lastLine == null || lastLine.getKeyValue() != idDocLine) {
			lastLine = doc.getDocLineByID(idDocLine);
		}
		EffectDatas.EffectLineData effectLineData = new EffectDatas.EffectLineData(activity, doc, lastLine);

		GetResponse<Boolean> listenerInIt = new GetResponse<Boolean>() {
			@Override
			public void onResponse(Boolean result) {
				Log_Dev.effetArticle.i(ArticleEffetProcess_Document.class, "executeEffect", "Application "+result+" pour l'effet "+effect.getRefEffet().name());
				// Records the outcome in vente_effets before deciding whether to continue.
				ArticleEffet.saveEffetLine(GetterUtil.getLong(datas, "id_article_effet"), doc, lastLine, effect, declenchement, result);
				if(result) {
					unqueueEffects();
				} else {
					Log_Dev.effetArticle.i(ArticleEffetProcess_Document.class, "executeEffect", "L'echec de l'effet "+effect.getRefEffet().name()+" stop le process");
					listener.onResponse(false); //L'échec d'un effet arrête toutes la chaine d'application cohérente.
				}
			}
		};

		try{
			// The clone must implement the interface for the trigger; otherwise the cast throws,
			// the catch below skips the row without saving it and goes on.
			switch (declenchement) {
				case encaissement:
					((EffectDatas.OnEncaissement) clone).onEncaissement(effectLineData, listenerInIt);
					break;
				case vente_validation:
					((EffectDatas.OnVenteValidation) clone).onVenteValidation(effectLineData, listenerInIt);
					break;
				case vente_solde:
					((EffectDatas.OnVenteSolde) clone).onVenteSolde(effectLineData.doc, listenerInIt);
					break;
				default:
					// Any other trigger is logged and its row skipped without saving.
					Log_Dev.effetArticle.w(ArticleEffetProcess_Document.class, "executeEffect", declenchement.name()+" non implémenté !!!");
					unqueueEffects();
					break;
			}
		}catch(Exception e) {
			Log_Dev.effetArticle.w(ArticleEffetProcess_Document.class, "executeEffect", e.getMessage());
			unqueueEffects(); //on li cela comme un succés mais c'est justement a l'effet de le testé
		}


	}

	private void loadMap() {
		effectsMap = new HashMap<>();
		for (ArticleEffet effet : effects) {
			// Effects sharing a RefArticleEffet name overwrite each other, so the last one in the
			// list wins.
			effectsMap.put(effet.getRefEffet().name(), effet);
		}
	}


	/**
	 * Returns one row per pair of document line and effect, with GROUP BY collapsing duplicate
	 * pairs, ordered by line id. For example, the types A and B become the clause IN ('A', 'B').
	 */
	public static List<HashMap<String, Object>> getAllParamsForDoc(LMDocument doc, List<String> effectTypes) {
		String query =  "SELECT vc."+doc.getContentKeyName()+", " +
				 "ae.effet_type, " +
				 "ae.params, " +
				 "aea.ordre, " +
				 "ae.id_article_effet";

		query += " FROM "+doc.getContentTableName()+" vc";
		query += " LEFT JOIN articles_effets_associes aea ON vc.id_article = aea.id_article";
		// An effect flagged apply_for_all joins every line, even a line with no association row.
		// The params IS NOT NULL filter below then drops lines that matched no effect.
		query += " LEFT JOIN articles_effets ae ON aea.id_article_effet = ae.id_article_effet OR ae.apply_for_all = 1"; //les effets à l'init qui n'ont pas de params ne sont pas récupérés ici.
		query += " WHERE vc."+doc.getKeyName()+" = "+doc.getKeyValue();
		query += " AND ae.params IS NOT NULL";
		query += " AND ae.effet_type IN "+ escapedList(effectTypes).toString().replace("[", "(").replace("]", ")");
		query += " GROUP BY vc."+doc.getContentKeyName()+", ae.id_article_effet";
		query += " ORDER BY vc."+doc.getContentKeyName();

		return QueryExecutor.rawSelect(query);
	}
	// Entoure chaque type d'effet d'apostrophes pour la clause IN
	public static List<String> escapedList(List<String> effectTypes) {
		List<String> escaped = new ArrayList<>();
		for(String type : effectTypes) escaped.add("'"+type+"'");
		return escaped;
	}
}
