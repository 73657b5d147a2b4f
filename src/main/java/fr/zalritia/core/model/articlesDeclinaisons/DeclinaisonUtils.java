/*
 * Helpers that create variant characteristics and build raw SQL over articles and articles_caracs.
 * One helper lists the characteristics flagged as variant defaults. Another selects variant
 * articles of a group that match several characteristic/value pairs. A third lists the distinct
 * values of one characteristic among a group's articles, narrowed by the same kind of pairs.
 * Filter values are quoted with sqlEscapeString, while ids are appended as numbers.
 */
package fr.zalritia.core.model.articlesDeclinaisons;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;

import java.util.List;

public class DeclinaisonUtils {

	/**
	 * The characteristic is built by the factory and saveAndSend is called on it before it is
	 * returned.
	 */
	public static LMBCaracteristique createNewCaracArticle(String libelle){
		LMBCaracteristique carac = LMBCaracteristique.createCaracForDeclin(libelle);
		carac.saveAndSend();
		return carac;
	}

	/**
	 * Keeps only rows of caracs whose defaut_declinaison equals 1, sorted by label in ascending
	 * order.
	 */
	public static List<LMBCaracteristique> getCaracForDeclinaisons() {
		SearchEngine engine = new SearchEngine();
		engine.addFilter(new ColumnFilter("caracs", "defaut_declinaison", new UniqueValuable(1L)));
		LMBSimpleSelect select = new LMBSimpleSelect(LMBCaracteristique.class, engine.generateWhereClause());
		select.setOrderByClause("lib ASC");
		return UIFront.getListOf(select);
	}

	/**
	 * @param caracs les filtres des caractéristiques avec lesquelles on filtre les articles
	 */
	public static List<LMBArticle> selectArticlesWithCaracs(LMBDeclinaisonGroupe customerGroup, List<ArticleCarac> caracs){
		// Adds one inner JOIN per filter, with aliases ac1 to acN, so an article must carry every
		// listed id/value pair. For two filters, ac1 and ac2 are joined on the same id_article.
		// With an empty list, no join is added and only the WHERE clause filters.
		StringBuilder requete = new StringBuilder("SELECT * FROM articles a");
		for(int i = 1 ; i <= caracs.size() ; i++){
			String aliasCar = "ac"+i;
			requete.append(" JOIN articles_caracs ").append(aliasCar).append(" on a.id_article = ").append(aliasCar).append(".id_article");
			requete.append(" AND ").append(aliasCar).append(".id_carac = ").append(caracs.get(i-1).getIdCarac());
			requete.append(" AND ").append(aliasCar).append(".valeur = ").append(DatabaseUtils.sqlEscapeString(caracs.get(i-1).getValue()));
		}
		// Restricts the result to articles flagged as variants (statut_declinaison = 1) that
		// belong to the given group.
		requete.append(" WHERE a.statut_declinaison = 1");
		requete.append(" AND a.id_declinaison_groupe = "+customerGroup.getKeyValue());
		return UIFront.getListOf(ModelBridge.getInstance().getArticle(), requete.toString());
	}


	/**
	 * @param carac la caractéristique dont on veut en récupérer les différentes valeurs
	 * @param caracs les filtres des caractéristiques avec lesquelles on filtre les valeurs
	 */
	public static List<String> getValuesDeclinaisonArticles(LMBDeclinaisonGroupe customerGroup, ArticleDeclinaison carac, ArticleCarac...caracs){

		// Join c keeps only rows of the target characteristic whose value is among those already
		// held by carac. DISTINCT collapses a value shared by several articles into one row.
		StringBuilder requete = new StringBuilder("SELECT DISTINCT(c.valeur) FROM articles a " +
				"JOIN articles_caracs c ON a.id_article = c.id_article AND c.id_carac = "+carac.getIdCarac());
		// The escaped values are joined with commas and wrapped in parentheses: ('a', 'b').
		requete.append(" AND c.valeur IN (" + TextUtils.join(", ", carac.getEscaptedValues()) + ")");

		// Aliases c0 to cN-1 stay distinct from the main alias c. Each extra inner join further
		// narrows the articles that contribute values.
		for(int i = 0; i < caracs.length; i++){
			String aliasCar = "c"+i;
			requete.append(" JOIN articles_caracs ").append(aliasCar).append(" ON a.id_article = ").append(aliasCar).append(".id_article");
			requete.append(" AND ").append(aliasCar).append(".id_carac = ").append(caracs[i].getIdCarac());
			requete.append(" AND ").append(aliasCar).append(".valeur = ").append(DatabaseUtils.sqlEscapeString(caracs[i].getValue()));
		}

		// Unlike selectArticlesWithCaracs, this query does not filter on statut_declinaison, only
		// on the group.
		requete.append(" WHERE a.id_declinaison_groupe = "+customerGroup.getKeyValue());

		return QueryExecutor.rawSelectValues(requete.toString());
	}
}
