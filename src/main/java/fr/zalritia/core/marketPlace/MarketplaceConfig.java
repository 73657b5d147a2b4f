/*
 * A local copy of the marketplace module configurations. refreshConfigs fetches the list through
 * RCGetMessage and replaces the whole table. LMBModule then reads a module's active row to get its
 * parameters, which are stored as JSON text in the config column.
 */
package fr.zalritia.core.marketPlace;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.connecteurs.clientRC.GetOnClientRC;
import fr.zalritia.core.internet.connecteurs.clientRC.RCGetMessage;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Configuration d'un module de la place de marché pour ce compte : module, paramètres (JSON),
 * activation.
 */
public class MarketplaceConfig extends LMBMetaModel implements GetOnClientRC {

	public static final String SQL_TABLE = "marketplace_configs";
	public static final String PRIMARY = "id_mkp_config";
	public static final String ID_MKP_MODULE = "id_mkp_module";
	public static final String CONFIG = "config";
	public static final String ACTIF = "actif";

	public interface RefreshConfigListener {
		void onFailed();

		void onSucceed();
	}

	/** Remplace les configurations locales par celles du serveur. */
	public static void refreshConfigs(final RefreshConfigListener listener) {
		new RCGetMessage<>(new MarketplaceConfig(), new RCGetMessage.getListener<MarketplaceConfig>() {
			@Override
			public void onFailed() {
				listener.onFailed();
			}

			@Override
			public void ok(List<MarketplaceConfig> tab) {
				// Old rows are deleted only after the server has answered, so a failure leaves the
				// previous configurations in place. An empty answer leaves the table empty.
				QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE);
				for (MarketplaceConfig config : tab) {
					// Every row is inserted before onSucceed is called, so the listener sees the
					// new table.
					QueryExecutor.insert(config);
				}
				listener.onSucceed();
			}
		}).execute();
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public int getIdRefType() {
		return 0;
	}

	@Override
	public String[] getDBModel() {
		return new String[]{PRIMARY, ID_MKP_MODULE, CONFIG, ACTIF};
	}

	@Override
	public String getEvtModelName() {
		return null;
	}

	@Override
	public String getApi() {
		return ApiUtil.APIs.MKP_CONFIG.toString();
	}

	public long getIdModule() {
		return getDataAsLong(ID_MKP_MODULE);
	}

	public JSONObject getConfig() {
		// The config column holds JSON as text and is parsed again on each call.
		return GetterUtil.getJson(getDataAsString(CONFIG));
	}

	public boolean isActif() {
		// Only the value 1 means active. 0 or any other value means inactive.
		return getDataAsInt(ACTIF) == 1;
	}
}
