/*
 * Static helpers with no instance state. Favourites are rows of articles_favoris written directly
 * through the database, each change followed by a reset of ListFavorisHolder. Company details are
 * copied from configuration variables into a new JSONObject.
 */
package fr.zalritia.core.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Réglages généraux : valeurs par défaut des variables globales, mode démo, favoris et fiche
 * entreprise.
 */
public class RoverCashConfig {

	/** Valeur d'une variable globale tant qu'aucune n'a été enregistrée. */
	public static final Map<String, String> DEFAULT_CONFIG = new HashMap<>();

	public static boolean isDemoModeActivated() {
		return ProfileHolder.isActiveProfileDemo();
	}

	/** Ajoute l'article à la fin des favoris. */
	public static void addFavoris(LMBArticle article) {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		// Without an open database the call does nothing.
		if (db == null) {
			return;
		}
		// The next position is the highest ordre plus one, or 1 on an empty table; with orders 1,
		// 2 and 5 the article gets 6.
		long ordre = QueryExecutor.rawSelectLong("SELECT COALESCE(MAX(ordre), 0) + 1 FROM articles_favoris");
		ContentValues values = new ContentValues();
		values.put("id_article", article.getKeyValue());
		values.put("ordre", ordre);
		// A conflicting row is replaced rather than making the insert fail.
		db.insertWithOnConflict("articles_favoris", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		ListFavorisHolder.resetInstance();
	}

	public static void deleteFavoris(LMBArticle article) {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null) {
			return;
		}
		// Remaining rows keep their ordre, so gaps stay; addFavoris only needs the maximum.
		db.delete("articles_favoris", "id_article = ?", new String[]{String.valueOf(article.getKeyValue())});
		ListFavorisHolder.resetInstance();
	}

	/** Coordonnées de l'entreprise, telles que les renseigne la configuration. */
	public static JSONObject getCompanyInfos(Context context) {
		JSONObject infos = new JSONObject();
		// Any exception stops filling, and the object built so far is returned. With org.json a
		// null value removes the key, so unset fields are absent.
		try {
			infos.put("nom", RoverCashVariableInstance.COMPANY_NAME.get());
			infos.put("adresse", RoverCashVariableInstance.COMPANY_ADDRESS.get());
			infos.put("code_postal", RoverCashVariableInstance.COMPANY_CP.get());
			infos.put("ville", RoverCashVariableInstance.COMPANY_CITY.get());
			infos.put("pays", RoverCashVariableInstance.COMPANY_COUNTRY.get());
			infos.put("tel", RoverCashVariableInstance.COMPANY_PHONE.get());
			infos.put("email", RoverCashVariableInstance.COMPANY_MAIL.get());
			infos.put("site", RoverCashVariableInstance.COMPANY_WEBSITE.get());
			infos.put("siret", RoverCashVariableInstance.COMPANY_SIRET.get());
			infos.put("tva_intra", RoverCashVariableInstance.COMPANY_TVA.get());
		} catch (Exception ignored) {
		}
		return infos;
	}
}
