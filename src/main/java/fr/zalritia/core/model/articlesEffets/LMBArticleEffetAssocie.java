/*
 * Maps rows of articles_effets_associes, each of which links an article to an effect with an
 * ordering value. hasEffects reports whether any link exists. The Declenchement enum names the
 * moments an effect can fire, and its names are stored as text in vente_effets. The Contexte enum
 * names the context. In both enums, get returns null for an unknown name.
 */
package fr.zalritia.core.model.articlesEffets;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;

import org.json.JSONObject;

public class LMBArticleEffetAssocie extends LMBMetaModel {

	public static final String PRIMARY = "id_article_effet_associe";
	public static final String SQL_TABLE = "articles_effets_associes";

	public static final String ID_ARTICLE = "id_article";
	public static final String ID_ARTICLE_EFFET = "id_article_effet";

	public static final String ORDRE = "ordre";

	/**
	 * Returns true when the table holds at least one row.
	 */
	public static boolean hasEffects(){
		return QueryExecutor.rawSelectInt("SELECT COUNT(*) FROM "+SQL_TABLE+" LIMIT 1") > 0;
	}

	public LMBArticleEffetAssocie() {
	}

	public LMBArticleEffetAssocie(JSONObject json) {
		super(json);
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String[] getDBModel() {
		return new String[] {PRIMARY, ID_ARTICLE, ID_ARTICLE_EFFET, ORDRE};
	}

	/**
	 * Two links are equal when their key, effect id and article id all match. Other object types
	 * fall back to the parent equals.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof LMBArticleEffetAssocie){
			LMBArticleEffetAssocie effetAssocie = (LMBArticleEffetAssocie) o;
			return effetAssocie.getKeyValue() == getKeyValue()
					&& effetAssocie.getDataAsLong(ID_ARTICLE_EFFET) == getDataAsLong(ID_ARTICLE_EFFET)
					&& effetAssocie.getDataAsLong(ID_ARTICLE) == getDataAsLong(ID_ARTICLE);
		}
		return super.equals(o);
	}

	public enum Declenchement{
		ajout_panier, encaissement, vente_solde, vente_validation;

		public static Declenchement get(String declencStr){
			try{
				return Declenchement.valueOf(declencStr);
			}catch (Exception ignored){}
			return null;
		}
	}

	public enum Contexte{
		vente;

		public static Contexte get(String contexteStr){
			try{
				return Contexte.valueOf(contexteStr);
			}catch (Exception ignored){}
			return null;
		}
	}
}
