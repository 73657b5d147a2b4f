/*
 * Serves configuration stored per vendor as a JSON object in the configurations column of the
 * vendeurs table, for the vendor VendeurHolder reports as current. loadCache copies each top-level
 * JSON entry into the cache map. onVariableValueSet reads the vendor's JSON again, sets the one
 * key and writes the whole object back with an UPDATE. A single instance is created when the class
 * is initialised, and its superclass receives the profile that is active at that moment.
 */
package fr.zalritia.core.config.cache;

import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCache extends RoverCashCache
{
	/**
	 * Built during class initialisation, so the profile handed to the superclass is the one active
	 * on first use of UserCache and is not updated afterwards.
	 */
	private static final UserCache USER_CACHE = new UserCache();

	public static UserCache getCache(){
		return USER_CACHE;
	}

	private UserCache() {
		super(ProfileHolder.getInstance().getActiveProfile());
	}

	public JSONObject getVendeurConfig(LMBVendeur vendeur) {
		// GetterUtil.getJson turns the raw column text into the JSONObject that both loadCache and
		// onVariableValueSet work on.
		return GetterUtil.getJson(QueryExecutor.rawSelectValue("SELECT configurations FROM vendeurs WHERE id_vendeur = " + vendeur.getKeyValue()));
	}

	@Override
	protected Map<String, Object> loadCache() {
		final LMBVendeur currentVendeur = VendeurHolder.getInstance().getCurrent();

		if(currentVendeur == null){
			Log_Dev.configuration.i(getClass(), "loadCache", "Current vendor is null, returning null");
			// With no current vendor, null is returned rather than an empty map.
			return null;
		}

		try {
			final Map<String, Object> cache = new HashMap<>(0);

			JSONObject config = getVendeurConfig(currentVendeur);
			Iterator<String> keys = config.keys();
			while (keys.hasNext()){
				String key = keys.next();
				// Values keep their JSON types, such as numbers, booleans or nested JSONObjects,
				// rather than being turned into strings.
				cache.put(key, config.get(key));
			}

			if(Log_Dev.configuration.d()) {
				Log_Dev.configuration.d(getClass(), "loaaCache", "Cache loaded : " + cache);
			}

			return cache;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	protected <T> boolean onVariableValueSet(RoverCashVariable<T> variable, Object newValue) {
		LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();

		// Without a current vendor nothing is written and the change is reported as failed.
		if(vendeur == null)
			return false;

		JSONObject config = getVendeurConfig(vendeur);
		try {
			// put replaces any existing value for the key and leaves the other entries unchanged;
			// with org.json, a null newValue removes the key instead.
			config.put(variable.getKey(), newValue);
			// Single quotes are doubled so that the JSON stays inside the SQL string literal
			return QueryExecutor.rawQuery("UPDATE vendeurs SET configurations = '" + String.valueOf(config).replace("'", "''") + "' WHERE id_vendeur = " + vendeur.getKeyValue());
		} catch (JSONException e) {
			Log_Dev.configuration.w(getClass(), "onVariableValueSet", "Error while setting new configuration for vendor " + vendeur.getDataAsString("pseudo") + ", aborting vendor update");
			return false;
		}
	}
}
