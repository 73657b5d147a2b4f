/*
 * Maps rows of the articles_effets table, an effect that can be attached to articles, with its
 * label, type, params and flags. The nested Type enum ties each stored effet_type string to an
 * LMBArticleEffectType handler and forwards verification and triggering to it. Type also converts
 * between a row id and an enum constant by querying the table: by id to read the type name, and by
 * name to read and cache the id.
 */
package fr.zalritia.core.model.articlesEffets;

import android.app.Activity;
import android.database.DatabaseUtils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.articlesEffets.typesEffets.LMBArticleEffectType;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Map;

import org.json.JSONObject;

public class LMBArticleEffet extends LMBMetaModel {

	public static final String PRIMARY = "id_article_effet";
	public static final String SQL_TABLE = "articles_effets";

	public static final String LIB = "lib";
	public static final String EFFET_TYPE = "effet_type";
	public static final String PARAMS = "params";
	public static final String ACTIF = "actif";
	public static final String APPLY_FOR_ALL = "apply_for_all";


	/**
	 * Constant names must equal the stored effet_type text, because get(String) uses valueOf and
	 * getKeyValue queries by name().
	 */
	public enum Type {
		chargement_carte(LMBArticleEffectType.CHARGEMENT_CARTE);

		/**
		 * Caches the row id for this constant, with -1 meaning not yet resolved. Enum constants
		 * are single instances, so the cache is shared process-wide.
		 */
		private long id = -1;
		private LMBArticleEffectType type;

		Type(LMBArticleEffectType type){
			this.type = type;
		}

		/**
		 * Without a handler, verification returns a default ResultCheck.
		 */
		public ArticlesEffetsProcess.ResultCheck verifier(JSONObject params, LMBDocLine line) {
			if(type != null){
				return type.verifier(params, line);
			}
			return new ArticlesEffetsProcess.ResultCheck();
		}

		public void declencher(Activity activity, LMDocument doc, Map<String, Object> success, JSONObject effetParams
				, ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet resultArticleEffet, String paramsEffet
				, ArticlesEffetsProcess.ArticleEffetSuccess listener) {

			type.declencher(activity, doc, success, effetParams, resultArticleEffet, paramsEffet, listener);
		}

		/**
		 * valueOf throws for null or unknown names, and both cases are caught, so the result is
		 * null.
		 */
		public static Type get(String typeString){
			try{
				return Type.valueOf(typeString);
			}catch (Exception ignored){}
			return null;
		}

		/**
		 * Reads the type name stored on the row, then resolves it by name.
		 */
		public static Type get(long id){
			return get(QueryExecutor.rawSelectValue("SELECT "+EFFET_TYPE+" FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+id));
		}

		/**
		 * Queried lazily. If the query or the conversion throws, id stays -1 and the next call
		 * queries again.
		 */
		public long getKeyValue(){
			if(id == -1){
				try{
					id = GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT " + PRIMARY + " FROM " + SQL_TABLE + " WHERE " + EFFET_TYPE + " = " + DatabaseUtils.sqlEscapeString(this.name())));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			return id;
		}

	}

	public LMBArticleEffet() {
	}

	public LMBArticleEffet(JSONObject json) {
		super(json);
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	/**
	 * The column list used by LMBMetaModel for this table.
	 */
	@Override
	public String[] getDBModel() {
		return new String[] {PRIMARY, LIB, EFFET_TYPE, PARAMS, ACTIF, APPLY_FOR_ALL};
	}
}
