/*
 * Turns incoming JSON messages about articles into local SQLite rows and LMBMessageResult objects.
 * The update method builds an article from the payload and resolves its caracteristiques,
 * declinaisons and options by looking each id up locally. It checks whether an articles row
 * already exists, then rewrites compositions, tarifs, pieces, associated effects and extra
 * barcodes, and may forward promotions. Several handlers (delete, update_categorie, update_tarif,
 * update_stock, update_piece) do not write at once: they wrap their database work in a Runnable
 * given to setMessageTraited. Others, such as delete_piece and most steps of update, write
 * directly while the method runs.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkFileProcessor;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articlePiecesJointes.LMBPieces;
import fr.zalritia.core.model.articles.ArticleTarif;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articlesDeclinaisons.Declinaison;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBArticleFactory implements LMBFactory<LMBArticle> {

	/**
	 * Key under which the article data holds the caracteristiques array read by
	 * loadArticleDeclinaisonsAndCaracsFromParams.
	 */
	private static final String CARACS = "caracs";

	@Override
	public LMBMessageResult update(JSONObject json_data) {
		final LMBArticle article = ModelBridge.getInstance().newArticle();
		article.setDatas(FactoryUtils.jsonToMap(json_data));

		// Fills the declinaison, carac and option lists from the raw payload before saveCaracs is
		// called with the article id, so saveCaracs sees the resolved lists.
		loadArticleDeclinaisonsAndCaracsFromParams(article);
		article.saveCaracs(article.getKeyValue());

		article.setLibelle(article.getLibelle());

		LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, article);

		// True when no articles row has this id at this point; setCompositions uses it to create a
		// composition before filling it.
		boolean creation = QueryExecutor.getCountOf("articles", "id_article = " + article.getKeyValue()) == 0;

		setCompositions(article, json_data, creation);

		manageTarifs(GetterUtil.getJsonArray(json_data, "liste_tarifs"), article);
		managePieces(GetterUtil.getJsonArray(json_data, "pieces"), article);
		manageArticleEffetsAssocies(article, GetterUtil.getJsonArray(json_data, "effets"));
		manageCodeBarresSupp(article, GetterUtil.getJsonArray(json_data, "codebarres_supp"));

		managePromotions(article, json_data);

		return message;
	}

	/**
	 * Runs only when the payload has a "promotions" key, and hands the whole article payload, not
	 * the article, to LMBPromoFactory.
	 */
	private void managePromotions(LMBArticle article, JSONObject json_data) {
		if(json_data.has("promotions")){
			new LMBPromoFactory().update(json_data);
		}
	}

	/**
	 * Replaces the extra barcodes: every existing row for the article is deleted, then the
	 * non-blank codes go in as one multi-row INSERT. Nothing is done for an id of zero or less.
	 * For id 7 and ["123", " ", "456"] the values part is "(7, '123'), (7, '456')". If every code
	 * is blank, the old rows are still removed and none are inserted.
	 */
	private void manageCodeBarresSupp(LMBArticle article, JSONArray jsonArray) {
		if(article.getKeyValue() <= 0){
			return;
		}

		QueryExecutor.rawQuery("DELETE FROM articles_codebarres_supp WHERE id_article = "+article.getKeyValue());

		if(jsonArray.length() > 0){
			String params = "(" + article.getKeyValue() + ", ";
			List<String> listCodeBarres = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				final String codeBarres = Utils.JSONUtils.getString(jsonArray, i);
				if(StringUtils.isNotBlank(codeBarres)){
					// sqlEscapeString wraps the code in single quotes and doubles any quote inside
					// it, so the value can be placed straight into the SQL text.
					listCodeBarres.add(params + DatabaseUtils.sqlEscapeString(codeBarres) + ")");
				}
			}

			if(!listCodeBarres.isEmpty()) {
				String query = "INSERT INTO articles_codebarres_supp (id_article, code_barre) VALUES ";
				query += StringUtils.join(listCodeBarres, ", ");
				Log_Dev.article.i(LMBArticleFactory.class, "manageCodeBarresSupp", "Query : " + query);
				QueryExecutor.rawQuery(query);
			}
		}
	}

	/**
	 * Adds or saves each tarif under the article id without deleting existing ones; a malformed
	 * element prints its stack trace and is skipped while the rest continue.
	 */
	private void manageTarifs(JSONArray jsonArray, LMBArticle article) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				ArticleTarif articleTarif = new ArticleTarif(jsonArray.getJSONObject(i));
				article.putArticleTarif(articleTarif);
				articleTarif.save(article.getKeyValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each element becomes a pieces row plus an articles_pieces link row, both written with
	 * CONFLICT_REPLACE, so repeats overwrite. Links absent from the array are left in place.
	 */
	private void managePieces(JSONArray jsonArray, LMBArticle article) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject piecesJO = jsonArray.getJSONObject(i);
				LMBPieces pieces = new LMBPieces();
				pieces.setDatas(JsonUtils.jsonToMap(piecesJO));

				ContentValues cv = new ContentValues();
				cv.put("id_piece", pieces.getKeyValue());
				cv.put("id_article", article.getKeyValue());

				DatabaseMaster.getInstance().insert("pieces", null, pieces.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
				DatabaseMaster.getInstance().insert("articles_pieces", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flattens the "caracs" array and then the "criteres_declinaison" array into one list of maps.
	 * Caracs come first, which matters because a declinaison keeps only the first value given for
	 * a caracteristique. A bad element is skipped: a stack trace is printed for caracs and a
	 * warning is logged for criteres.
	 */
	public static void loadArticleDeclinaisonsAndCaracsFromParams(final LMBArticle article) {
		JSONArray caracs = GetterUtil.getJsonArray(article.getData(CARACS));
		JSONArray cridecli = GetterUtil.getJsonArray(article.getData("criteres_declinaison"));
		List<HashMap<String, Object>> listParams = new ArrayList<>();
		for (int i = 0; i < caracs.length(); i++) {
			try{
				listParams.add(JsonUtils.jsonToMap(caracs.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < cridecli.length(); i++) {
			try{
				listParams.add(JsonUtils.jsonToMap(cridecli.getJSONObject(i)));
			} catch (JSONException e) {
				Log_Dev.article.w(LMBArticleFactory.class, "loadArticleDeclinaisonsAndCaracsFromParams", "Index : "+ i + " : " + e.getMessage() + " \n\r" + cridecli);
			}
		}

		loadArticleDeclinaisonsAndCaracs(article, listParams);
	}

	/**
	 * Resolves each param by its id_carac. defaut_declinaison 1 feeds the declinaison; 0 feeds
	 * either the options (usage option_personnalisation_vente) or the plain caracs. Any other flag
	 * value is ignored, and an unknown id is only logged. All three lists on the article are
	 * replaced, even when they come out empty.
	 */
	private static void loadArticleDeclinaisonsAndCaracs(LMBArticle article, final List<HashMap<String, Object>> listParams){
		Declinaison declinaison = new Declinaison();

		List<ArticleCarac> listCarac = new ArrayList<>();
		List<OptionPersonnalisationVente> listOption = new ArrayList<>();
		for (HashMap<String, Object> param : listParams) {
			JSONObject jsonObject = new JSONObject(param);
			long id_carac = GetterUtil.getLong(jsonObject, "id_carac");
			String valeur = GetterUtil.getString(jsonObject, "valeur");
			String ordre = GetterUtil.getString(jsonObject, "ordre");

			LMBCaracteristique carac = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, id_carac));
			if(carac != null){
				if(carac.getDataAsInt("defaut_declinaison") == 1){ //Déclinaison
					// Declinaison values are semicolon separated, so "S;M;L" gives three values.
					String[] listParamValeurs = valeur.split(";");

					// A second entry for the same caracteristique is dropped and the first one
					// wins.
					if(declinaison.getValueFor(carac) == null) {
						declinaison.addValues(carac, listParamValeurs);
					}
				} else if(carac.getDataAsInt("defaut_declinaison") == 0){ //Caracteristique
					String[] listParamValeurs;
					// A bracketed list such as "[rouge, bleu]" is stripped to "rouge, bleu" and
					// split on ", " into two values. Otherwise the value is split on ';' as for
					// declinaisons.
					if(valeur.startsWith("[") && valeur.endsWith("]")){
						valeur = valeur.substring(1, valeur.length() - 1);
						listParamValeurs = valeur.split(", ");
					} else{
						listParamValeurs = valeur.split(";");
					}
					if(carac.getUsage().equals(LMBCaracteristique.Usages.option_personnalisation_vente)){
						// Options keep the ordre value from the payload; plain caracs do not use
						// it.
						listOption.add(new OptionPersonnalisationVente(carac, listParamValeurs, ordre));
					} else {
						listCarac.add(new ArticleCarac(carac, listParamValeurs));
					}
				}
			} else {
				Log_Dev.article.i(LMBArticle.class, "loadArticleDeclinaisonsAndCaracs", "Error trying to load carac with id " + id_carac);
			}
		}

		article.setDeclinaisons(declinaison);
		article.setListCaracs(listCarac);
		article.setListOption(listOption);
	}

	/**
	 * Replaces the associated effects: all rows for the article are deleted first, then the
	 * payload entries are inserted in one statement. Each element is tagged with the article id
	 * before it is wrapped. Entries are deduplicated on id_article_effet, keeping the first. Any
	 * exception on an element is logged and that element is skipped.
	 */
	private void manageArticleEffetsAssocies(LMBArticle article, JSONArray jArray) {
		Log_Dev.effetArticle.i(LMBArticleFactory.class, "manageArticleEffetsAssocies", "Reset on "+ article.getLibelle() +" - " + jArray);
		QueryExecutor.rawQuery("DELETE FROM articles_effets_associes WHERE id_article = " + article.getKeyValue());
		if(jArray.length() > 0) {
			List<LMBArticleEffetAssocie> insertArticleEffetAssocie = new ArrayList<>();
			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject jsonObject = jArray.getJSONObject(i);
					jsonObject.put("id_article", article.getKeyValue());
					long idArticleEffet = GetterUtil.getLong(jsonObject, "id_article_effet");
					LMBArticleEffetAssocie articleAssocie = new LMBArticleEffetAssocie(jsonObject);

					// The duplicate test compares id_article_effet against the entries kept so
					// far; the isEmpty check only shortcuts the first element.
					if (insertArticleEffetAssocie.isEmpty() || !insertArticleEffetAssocie.stream().anyMatch(r -> r.getDataAsLong("id_article_effet") == idArticleEffet)) {
						insertArticleEffetAssocie.add(articleAssocie);
					}
				} catch (Exception e) {
					Log_Dev.effetArticle.e(LMBArticleFactory.class, "manageArticleEffetsAssocies", e.getMessage(), e);
				}
			}
			if(!insertArticleEffetAssocie.isEmpty()){
				String query = "INSERT INTO articles_effets_associes (id_article, id_article_effet, ordre) VALUES ";
				for ( LMBArticleEffetAssocie articleEffetAssocie : insertArticleEffetAssocie) {
					query += "(" + sqlValue(articleEffetAssocie.getDataAsString("id_article")) + "," + sqlValue(articleEffetAssocie.getDataAsString("id_article_effet")) + "," + sqlValue(articleEffetAssocie.getDataAsString("ordre")) + ")";
					// Puts a comma after every tuple except the last, giving
					// "(1,'5','2'),(1,'6','3')".
					if(insertArticleEffetAssocie.indexOf(articleEffetAssocie) != insertArticleEffetAssocie.size()-1){
						query+=",";
					}
				}
				// rawQuery's boolean result decides whether success or failure is logged; nothing
				// is retried.
				if(QueryExecutor.rawQuery(query)){
					Log_Dev.effetArticle.i(LMBArticleFactory.class, "manageArticleEffetsAssocies", "Success ajout effets d'articles sur " + article.getLibelle() + " - "+query);
				} else {
					Log_Dev.effetArticle.e(LMBArticleFactory.class, "manageArticleEffetsAssocies", "Erreur ajout effets d'articles sur " + article.getLibelle() + " - "+query);
				}
			}
		}
	}

	/**
	 * A null becomes an unquoted NULL; any other value becomes an escaped quoted literal, so "3"
	 * gives '3'.
	 */
	private static String sqlValue(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * Uses the given id when it is positive; otherwise the key is left to save. The new
	 * composition id is then stored on the article, and the article is saved so the link persists.
	 */
	private static ArticleComposition createComposition(LMBArticle article, long id_composition) {
		ArticleComposition composition = new ArticleComposition(article);
		if (id_composition > 0) {
			composition.setKeyValue(id_composition);
		}
		composition.save();
		article.setData("id_article_composition", composition.getKeyValue());
		article.save();

		return composition;
	}

	/**
	 * An object under "nomenclatures" fills the composition, creating it first for a new article.
	 * The literal "[]" on an existing article deletes its compositions and their dependent rows.
	 * Any exception is swallowed, so update carries on with its other steps.
	 */
	private static LMBArticle setCompositions(LMBArticle article, JSONObject json_data, boolean creation) {
		try {
			if(json_data.has("nomenclatures")) {
				if (json_data.get("nomenclatures") instanceof JSONObject) {
					JSONObject json_composition = json_data.getJSONObject("nomenclatures");
					if (creation){
						createComposition(article, -1);

					}
					updateComposition(article, json_composition);

				} else if(article.getKeyValue() > 0 && GetterUtil.getString(json_data, "nomenclatures").equals("[]")){
					List<Long> listIdCompositions = QueryExecutor.rawSelectLongs("SELECT id_article_composition FROM articles_compositions WHERE id_article_compose = "+article.getKeyValue());
					if(!listIdCompositions.isEmpty()){
						// List.toString turns [4, 9] into "[4, 9]", and the replacements give "(4,
						// 9)" for the IN clause.
						String listIdStr = listIdCompositions.toString().replace("[", "(").replace("]", ")");
						QueryExecutor.rawQuery("DELETE FROM articles_compositions WHERE id_article_composition IN "+listIdStr);

						//On relance la sélection dans les autres tables
						List<Long> listIdRegles = QueryExecutor.rawSelectLongs("SELECT id FROM articles_compositions_regles WHERE id_article_composition IN "+listIdStr);
						// Blocs and rules are deleted only when at least one rule exists. The two
						// list tables are keyed by rule id, not composition id.
						if(!listIdRegles.isEmpty()){
							String listIdReglesStr = listIdRegles.toString().replace("[", "(").replace("]", ")");
							QueryExecutor.rawQuery("DELETE FROM articles_compositions_regles WHERE id_article_composition IN "+listIdStr);
							QueryExecutor.rawQuery("DELETE FROM articles_compositions_blocs WHERE id_article_composition IN "+listIdStr);

							QueryExecutor.rawQuery("DELETE FROM articles_compositions_listes_articles WHERE id_article_composition_regle IN "+ listIdReglesStr);
							QueryExecutor.rawQuery("DELETE FROM articles_compositions_listes_art_categs WHERE id_article_composition_regle IN "+listIdReglesStr);
						}

						// -1 marks the article as having no composition, the value
						// updateComposition tests to decide on creating one.
						article.setData("id_article_composition", -1);
						article.save(true);
					}
				}
			}
		}catch (Exception ignored){}

		return article;
	}

	/**
	 * Finds the composition by id_article_compose, then falls back to the id stored on the
	 * article. It creates a new one for -1, and creates one with the stored id when that id is not
	 * found. It then clears the blocs and rebuilds blocs, rules and the optional composants rule
	 * from the JSON before saving the composition and the article. Any exception, such as a
	 * missing "sections" key, stops the rebuild before either save.
	 */
	private static void updateComposition(LMBArticle article, JSONObject composition_part_sO){
		try {
			long id_article = article.getKeyValue();
			String where_clause = "id_article_compose = " + id_article;
			ArticleComposition composition = (ArticleComposition) UIFront.get(ArticleComposition.class, where_clause, true);
			if(composition == null){
				long id_composition = article.getDataAsLong("id_article_composition");
				if(id_composition == -1){
					composition = createComposition(article, -1);
				} else {
					LMBSimpleSelectById selectComposition = new LMBSimpleSelectById(ArticleComposition.class, id_composition);
					composition = (ArticleComposition) UIFront.getById(selectComposition);
					if(composition == null){
						composition = createComposition(article, id_composition);
					}
				}
			} else {
				// Keeps the article's link in step with the composition actually found.
				article.setData("id_article_composition", composition.getKeyValue());
			}

			composition.deleteAllBlocs();

			composition.setData("id_article_compose", article.getKeyValue());

			JSONArray sections = composition_part_sO.getJSONArray("sections");
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.getJSONObject(i);
				long id_section = section.getInt("id_section");
				String lib = section.getString("lib");
				// The bloc position is i + 1, so the first section gets 1.
				ArticleComposition.ArticleCompositionBloc bloc = new ArticleComposition.ArticleCompositionBloc(id_section, composition.getKeyValue(), lib, i + 1);
				composition.addCompositionBloc(bloc);
			}
			JSONArray reglesArray = composition_part_sO.getJSONArray("regles");
			for (int i = 0; i < reglesArray.length(); i++) {
				JSONObject regle = reglesArray.getJSONObject(i);
				composition.addCompositionRegle(regle);
			}

			String key = "composants";
			if (composition_part_sO.has(key)) {
				composition.addCompositionRegle(new ArticleComposition.ArticleCompositionRegleComposants(composition_part_sO.getJSONArray(key)));
			}

			// Removes from the collection returned by getIdsArticlesComposants every id that
			// getIdsArticlesAvec also holds, before saving.
			composition.getIdsArticlesComposants().removeAll(composition.getIdsArticlesAvec());

			composition.save(true);
			article.save();
		}catch (Exception ignored){}
	}


	@Override
	public LMBMessageResult delete(JSONObject json_data) {
		final LMBArticle article = new LMBArticle();
		article.setKeyValue(GetterUtil.getLong(json_data, "id_article"));
		LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, article);
		message.setMessageTraited(new Runnable() {
			@Override
			public void run() {
				String articleDeleteQuery = "DELETE FROM articles WHERE id_article = " + article.getKeyValue();
				DatabaseMaster.getInstance().execSQL(articleDeleteQuery);
				purgeArticlePhoto(article);
				List<String> listTablesLiaisons = BulkFileProcessor.DeleteProcessor.getArticlesLiaisonsTables();
				for (String tableName : listTablesLiaisons) {
					String query = "DELETE FROM "+tableName+" WHERE id_article = " + article.getKeyValue();
					DatabaseMaster.getInstance().execSQL(query);
				}
			}
		});
		return message;
	}

	/**
	 * Selects photos by id_article in articles_photos and deletes each through localDelete with
	 * the active profile.
	 */
	private void purgeArticlePhoto(LMBArticle article) {
		SearchEngine searchEngine = new SearchEngine();
		searchEngine.addFilter(new ColumnFilter("articles_photos", "id_article", new UniqueValuable(article.getKeyValue())));
		List<LMBArticlePhoto> images = UIFront.getListOf(LMBArticlePhoto.class, searchEngine.generateWhereClause());
		for (LMBArticlePhoto image : images) {
			LMBArticlePhoto.localDelete(ProfileHolder.getInstance().getActiveProfile(), image);
		}
	}

	/**
	 * Upserts the category link with CONFLICT_REPLACE inside the Runnable; the JSON fields are
	 * read only when it runs.
	 */
	public LMBMessageResult update_categorie(JSONObject json_data) {
		final LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
		message.setMessageTraited(() -> {
			ContentValues cv = new ContentValues();
			cv.put("id_article", GetterUtil.getLong(json_data, "id_article"));
			cv.put("id_catalogue_categorie", GetterUtil.getLong(json_data, "id_catalogue_categorie"));
			cv.put("principal", GetterUtil.getInt(json_data, "principal"));
			DatabaseMaster.getInstance().insert("articles_categories", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		});
		return message;
	}

	/**
	 * Loads the article when the Runnable runs and does nothing if it is missing. Tarifs are added
	 * through manageTarifs, and existing tarifs are not removed.
	 */
	public LMBMessageResult update_tarif(JSONObject json_data) {
		final LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
		message.setMessageTraited(() -> {
			LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, GetterUtil.getLong(json_data, "id_article"));
			if(article != null){
				manageTarifs(GetterUtil.getJsonArray(json_data, "liste_tarifs"), article);
			}
		});
		return message;
	}

	/**
	 * For each stock entry the Runnable sets the quantity in StocksHolder, then clears the serial
	 * rows for that article and stock. It re-inserts one row per key of the "sn" object, so {"A1":
	 * 2} gives serial A1 with quantity 2. Missing ids default to -1 and a missing qte to zero. A
	 * JSONException on one entry is logged and the loop goes on.
	 */
	public LMBMessageResult update_stock(JSONObject json_data) {
		// The stocks array is taken from the payload now, not when the Runnable runs.
		JSONArray stocks = GetterUtil.getJsonArray(json_data, "stocks");
		final LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
		message.setMessageTraited(() -> {
			for (int i = 0; i < stocks.length(); i++) {
				try {
					JSONObject jsonVal = stocks.getJSONObject(i);
					Long id_stock = GetterUtil.getLong(jsonVal, "id_stock", -1L);
					Long id_article = GetterUtil.getLong(jsonVal, "id_article", -1L);
					BigDecimal sum = GetterUtil.getBigDecimal(jsonVal, "qte", BigDecimal.ZERO);
					JSONObject sn = GetterUtil.getJson(jsonVal, "sn");
					StocksHolder.setStock(id_article, id_stock, sum);

					// gestion_sn is read once per entry and stored with each serial row built
					// below.
					int gestion_sn = QueryExecutor.rawSelectInt("SELECT gestion_sn FROM articles WHERE id_article = " + id_article);

					String where = "id_article = " + id_article + " AND id_stock = " + id_stock;
					DatabaseMaster.getInstance().delete("stocks_articles_sn", where);
					LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, id_article);

					Iterator<String> keys = sn.keys();
					// When the article is not found, the old serial rows are already deleted and
					// no new ones are written.
					if (article != null) {
						while (keys.hasNext()) {
							String sn_key = keys.next();
							BigDecimal qte = GetterUtil.getBigDecimal(sn, sn_key, BigDecimal.ZERO);
							StocksHolder.LMBStockArticleSN lmStockArticleSN = new StocksHolder.LMBStockArticleSN(-1L, id_stock, id_article, qte, sn_key, gestion_sn);
							StocksHolder.setStockSerial(article, sn_key, id_stock, qte);
							ContentValues cv = StocksHolder.LMBStockArticleSN.getContentValues(lmStockArticleSN);
							DatabaseMaster.getInstance().insert("stocks_articles_sn", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				} catch (JSONException e) {
					Log_Dev.general.w(LMBArticleFactory.class, "update_article", "Problème lors du traitement du message stock_article " + json_data.toString() + " : " + e.getMessage());
				}
			}
		});
		return message;
	}
	/**
	 * Builds the photo from the payload. When uuid_lm is non-empty and a stored photo with that
	 * uuid has a non-empty fichier, the first such row's file is reused and the status is set to
	 * "saved".
	 */
	public LMBMessageResult update_image(JSONObject json_data) {
		LMBArticlePhoto image = new LMBArticlePhoto();
		image.setDatas(FactoryUtils.jsonToMap(json_data));
		image.setKeyValue(GetterUtil.getLong(json_data, "id_article_image"));

		String lmUuid = image.getLmUuid();
		if (!lmUuid.isEmpty()) {
			List<HashMap<String, Object>> imageSaved = QueryExecutor.rawSelect("SELECT * FROM articles_photos WHERE uuid_lm = " + DatabaseUtils.sqlEscapeString(lmUuid) + " AND fichier IS NOT NULL AND fichier != ''");
			if (!imageSaved.isEmpty()) {
				HashMap<String, Object> savedImage = imageSaved.get(0);
				image.setData("fichier", savedImage.get("fichier"));
				image.setData("statut", "saved");
			}
		}

		return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, image);
	}
	/**
	 * Only the image id is needed; the photo goes back in a DELETED result.
	 */
	public LMBMessageResult delete_image(JSONObject json_data) {
		LMBArticlePhoto image = new LMBArticlePhoto();
		image.setKeyValue(GetterUtil.getLong(json_data, "id_article_image"));

		return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, image);
	}
	/**
	 * The pieces row travels in the INSERT_OR_UPDATE result, while the article link is upserted
	 * inside the Runnable.
	 */
	public LMBMessageResult update_piece(JSONObject json_data) {
		LMBPieces pieces = new LMBPieces();
		pieces.setDatas(JsonUtils.jsonToMap(json_data));

		LMBMessageResult message = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, pieces);
		message.setMessageTraited(() -> {
			ContentValues cv = new ContentValues();
			cv.put("id_piece", pieces.getKeyValue());
			cv.put("id_article", GetterUtil.getLong(json_data, "id_article"));
			DatabaseMaster.getInstance().insert("articles_pieces", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		});
		return message;
	}

	/**
	 * Unlike the other handlers, this deletes the articles_pieces link immediately. It removes
	 * only the pair matching both ids, then returns the piece in a DELETED result.
	 */
	public LMBMessageResult delete_piece(JSONObject json_data) {
		LMBPieces pieces = new LMBPieces();
		pieces.setKeyValue(GetterUtil.getLong(json_data, "id_piece"));
		Long id_article = GetterUtil.getLong(json_data, "id_article");
		DatabaseMaster.getInstance().delete("articles_pieces", "id_article = " + id_article + " AND id_piece = " + pieces.getKeyValue());

		return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, pieces);
	}
}
