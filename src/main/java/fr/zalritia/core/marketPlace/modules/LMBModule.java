package fr.zalritia.core.marketPlace.modules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.marketPlace.MarketplaceConfig;
import fr.zalritia.core.marketPlace.MarketplaceModule;

import org.json.JSONObject;

/**
 * Un module de la place de marché connu de l'application, avec sa ligne de module et sa
 * configuration pour ce compte.
 */
public class LMBModule {

	/** Modules que l'application sait utiliser ; le nom est la référence du module. */
	public enum RefModules {
		ak_pad,
		ak_cuisine,
		octo,
		lyfpay
	}

	private final RefModules ref;
	private final MarketplaceModule marketplaceModule;

	protected LMBModule(RefModules ref, MarketplaceModule marketplaceModule) {
		this.ref = ref;
		this.marketplaceModule = marketplaceModule;
	}

	/** Le module installé de cette référence ; null s'il n'est pas dans la liste des modules. */
	public static LMBModule getModule(RefModules ref) {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null) {
			return null;
		}
		long id;
		try (Cursor c = db.rawQuery("SELECT " + MarketplaceModule.PRIMARY + " FROM " + MarketplaceModule.SQL_TABLE
				+ " WHERE " + MarketplaceModule.REF_MKP_MODULE + " = ?", new String[]{ref.name()})) {
			if (!c.moveToFirst()) {
				return null;
			}
			id = c.getLong(0);
		} catch (Exception e) {
			return null;
		}
		MarketplaceModule module = UIFront.get(MarketplaceModule.class, MarketplaceModule.PRIMARY + " = " + id);
		return module == null ? null : new LMBModule(ref, module);
	}

	public RefModules getRef() {
		return ref;
	}

	public MarketplaceModule getMarketplaceModule() {
		return marketplaceModule;
	}

	/** Le module est disponible et activé pour ce compte. */
	public boolean isActif() {
		return marketplaceModule.isDisponible() && marketplaceModule.isActivated();
	}

	/** Paramètres du module pour ce compte (vide s'il n'est pas configuré). */
	public JSONObject getConfig() {
		MarketplaceConfig config = UIFront.get(MarketplaceConfig.class, MarketplaceConfig.ID_MKP_MODULE + " = " + marketplaceModule.getKeyValue()
				+ " AND " + MarketplaceConfig.ACTIF + " = 1");
		return config == null ? new JSONObject() : config.getConfig();
	}
}
