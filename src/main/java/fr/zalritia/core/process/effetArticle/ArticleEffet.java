/*
 * Abstract base for article effects: one prototype per effect type is cloned for each database
 * row, and each clone takes that row's params string and ordre. During application an effect
 * collects key/detail pairs in detailStatut. saveEffetLine then writes one vente_effets record
 * from four things: the params stored in articles_effets, the document and line keys, the trigger,
 * and an applied or not_applied status. Availability depends on subclasses only when the
 * application runs in SCO mode.
 */
package fr.zalritia.core.process.effetArticle;

import android.content.ContentValues;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArticleEffet implements Cloneable{
	/**
	 * Column names shared by the row maps read from the database and by the vente_effets insert
	 * built in saveEffetLine.
	 */
	public static final String ID_ARTICLE_EFFET = "id_article_effet";
	public static final String PARAMS = "params";

	public static final String STATUT = "statut";
	public static final String DETAILS_STATUT = "details_statut";
	public static final String DECLENCHEMENT = "declenchement";

	/**
	 * Raw params text copied from the row by clone(datas); subclasses can read it since it is
	 * protected.
	 */
	protected String jsonParam;
	private Integer ordre;

	/**
	 * Serialized with toString into the details_statut column when the effect line is saved.
	 */
	protected JSONObject detailStatut;

	public ArticleEffet() {
		detailStatut = new JSONObject();
	}

	public abstract RefArticleEffet getRefEffet();


	/**
	 * Each clone gets its own copy of detailStatut, so details added through one clone stay with
	 * that clone. Returns null if cloning fails, and ordre is 0 when the row has none.
	 */
	public ArticleEffet clone(HashMap<String, Object> datas){
		try {
			ArticleEffet clone = this.clone();
			String params = GetterUtil.getString(datas, PARAMS);
			Integer ordre = GetterUtil.getInt(datas, "ordre", 0);

			Log_Dev.effetArticle.d(getClass(), "queryParams", String.format("Paramètres obtenus pour l'effet %s : %s", clone.getRefEffet().name(), params));
			clone.setJsonParam(params);
			clone.setOrdre(ordre);

			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public ArticleEffet clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so without the next step the prototype and every clone would
		// share one JSONObject.
		ArticleEffet clone = (ArticleEffet) super.clone();
		try {
			clone.detailStatut = new JSONObject(detailStatut.toString());
		} catch (JSONException e) {
			// If the copied text cannot be parsed again, the clone starts with no details instead
			// of failing.
			clone.detailStatut = new JSONObject();
		}
		return clone;
	}

	/**
	 * Outside SCO mode every effect counts as available; in SCO mode the subclass decides through
	 * availableSCO.
	 */
	public boolean isAvailable(){
		if(ApplicationTemplate.isSCO()){
			return availableSCO();
		} else {
			return true;
		}
	}

	protected abstract boolean availableSCO();



	/**
	 * permet d'ajouter des parametre dans le json de base
	 * n'hesitez pas a override cette methode !
	 */
	protected void doSerializeParams(){}

	/**
	 * Runs the subclass hook and swallows any exception after reporting it to Crashlytics and the
	 * log, so a failing override never propagates to the caller.
	 */
	protected final void serializeParams(){
		try {
			doSerializeParams();
		} catch (Exception e){
			CrashlyticsUtils.recordException(e);
			Log_Dev.effetArticle.w(getClass(), "serializeParams", "Exception : "+e.getMessage());
			e.printStackTrace();
		}
	}


	public void setJsonParam(String jsonParam){
		this.jsonParam = jsonParam;
	}

	/**
	 * JSONObject.put replaces any earlier detail stored under the same key; a JSONException is
	 * only printed.
	 */
	public void addDetailStatut(String key, String detail){
		try {
			Log_Dev.effetArticle.d(getClass(), "addDetailStatut", String.format("Ajout d'un détail statut pour l'effet %s : [%s,%s]", getRefEffet().name(), key, detail));
			detailStatut.put(key, detail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live object rather than a copy, so changes made by callers end up in what
	 * saveEffetLine stores.
	 */
	public JSONObject getDetailStatut(){
		return detailStatut;
	}

	public void setOrdre(Integer ordre) {
		this.ordre = ordre;
	}

	public Integer getOrdre() {
		return ordre;
	}

	/**
	 * Reads the effect's params from articles_effets first; if no row matches idAEA the query
	 * yields null, nothing is inserted and only a warning is logged.
	 */
	public static void saveEffetLine(long idAEA, LMDocument doc, LMBDocLineStandard line, ArticleEffet effet, LMBArticleEffetAssocie.Declenchement declenchement, boolean applied){
		String select = "SELECT params FROM articles_effets WHERE id_article_effet = " + idAEA;

		String params = QueryExecutor.rawSelectValue(select + " LIMIT 1");
		if(params != null) {
			JSONObject detailStatut = effet.getDetailStatut();

			ContentValues insert = new ContentValues();
			insert.put("id_vente", doc.getKeyValue());
			insert.put(ArticleEffet.ID_ARTICLE_EFFET, idAEA);
			// A document-level effect with no line is stored with -1 as line id and without the
			// line's UUID column.
			insert.put("id_vente_contenu", line ==  null ? -1L : line.getKeyValue());
			insert.put(ArticleEffet.DECLENCHEMENT, declenchement.name());
			insert.put(ArticleEffet.PARAMS, params);
			if (line != null)
				insert.put(line.getUuidCol(), line.getLmUuid());
			// Maps the boolean outcome to the applied or not_applied status name.
			insert.put(ArticleEffet.STATUT, (applied ? ArticlesEffetsProcess.Statut.applied : ArticlesEffetsProcess.Statut.not_applied).name());
			insert.put(ArticleEffet.DETAILS_STATUT, detailStatut.toString());
			QueryExecutor.rawInsert("vente_effets", insert);
			Log_Dev.effetArticle.d(ArticleEffet.class, "saveEffetLine", "Enregistrement de l'effet "+effet.getRefEffet().name());
		} else {
			Log_Dev.effetArticle.w(ArticleEffet.class, "saveEffetLine", String.format("L'effet d'article n'a pas été trouvé pendant la sauvegarde : %s pendant %s", effet.getRefEffet().name(), declenchement));
		}

	}

}
