/*
 * Keeps one configuration cache per profile, backed by the entreprise_configurations table, which
 * maps configuration keys to values. getCache builds and invalidates a cache the first time a
 * profile is asked for and keeps it in a static map, so later calls for that profile return the
 * same object until clearForAll empties the map. loadCache reads every row of the table into a
 * key-to-value map. onVariableValueSet writes a changed value back, updating the row for the key
 * and inserting one when no row was updated.
 */
package fr.zalritia.core.config.cache;

import android.content.ContentValues;

import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntrepriseCache extends RoverCashCache
{
	/**
	 * Keyed by the profile object itself, so lookups rely on how RoverCashProfile defines
	 * equality.
	 */
	private static final Map<RoverCashProfile, EntrepriseCache> CACHES = new HashMap<>(0);

	public static EntrepriseCache getCache(RoverCashProfile roverCashProfile){
		EntrepriseCache cache = CACHES.get(roverCashProfile);
		if(cache == null){
			cache = new EntrepriseCache(roverCashProfile);
			// Every new cache is invalidated before it is stored and returned, putting it in the
			// same state that invalidateForAllProfiles sets.
			cache.invalidate();
			CACHES.put(roverCashProfile, cache);
		}
		return cache;
	}

	/**
	 * Marque le cache de chaque profil comme invalide
	 */
	public static void invalidateForAllProfiles(){
		// Going through getCache also creates and registers a cache for any profile that had none
		// yet.
		for(RoverCashProfile roverCashProfile : RoverCashProfiles.getAllProfiles(false)){
			getCache(roverCashProfile).invalidate();
		}
	}

	public static void clearForAll(){
		// After clearing, the next getCache for a profile builds a new instance; references
		// already handed out still point to the old caches.
		CACHES.clear();
	}

	public static final String CONFIGURATIONS_TABLE = "entreprise_configurations";
	public static final String CONFIGURATION_KEY = "configuration_key";
	public static final String CONFIGURATION_VALUE = "configuration_value";
	private static final String CONFIGURATION_GROUP = "configuration_group";
	private static final String CONFIGURATION_COMMENT = "configuration_comment";

	private EntrepriseCache(RoverCashProfile roverCashProfile){
		super(roverCashProfile);
	}
	
	@Override
	protected Map<String, Object> loadCache() {
		// The query has no profile filter, so every row of the table is read.
		List<HashMap<String, Object>> result  = QueryExecutor.rawSelect("select * from " + CONFIGURATIONS_TABLE);
		// A null result from rawSelect is returned as null, while a result with no rows yields an
		// empty map.
		if(result == null) {
			return null;
		}
		final Map<String, Object> cache = new HashMap<>(0);
		for (Map<String, Object> obj : result) {
			// Keys go through String.valueOf, so a null key column becomes the string "null"; when
			// two rows share a key, the later row overwrites the earlier one.
			cache.put(String.valueOf(obj.get(CONFIGURATION_KEY)), obj.get(CONFIGURATION_VALUE));
		}
		return cache;
	}

	@Override
	protected <T> boolean onVariableValueSet(RoverCashVariable<T> variable, Object newValue) {
		RoverCashProfile profile = getCacheProfile();
		// The label only feeds the log messages below and stays empty when the cache has no
		// profile.
		String profileLabel = "";
		if(profile != null){
			profileLabel = profile.getDisplayableLabel();
		}

		ContentValues values = new ContentValues();
        // Values are stored as text: an Integer 5 is written as "5", and a null newValue writes a
        // null column value.
        values.put(CONFIGURATION_VALUE, newValue == null ? null : String.valueOf(newValue));
        // update returns the number of changed rows, so a key that has no row yet gives 0 and
        // falls through to the insert below.
        boolean updated = DatabaseMaster.getInstance().update(CONFIGURATIONS_TABLE, values, CONFIGURATION_KEY + "='" + variable.getKey() + "'") > 0;

        if(!updated){
        	Log_Dev.configuration.d(getClass(), "onVariableValueSet", "No variable " + variable.getKey() + " in table "
					+ CONFIGURATIONS_TABLE + ", inserting configuration for profile " + profileLabel);

			// The key column is added only for the insert, so the new row carries both key and
			// value; group and comment are not set here.
			values.put(CONFIGURATION_KEY, variable.getKey());
			long idInserted = DatabaseMaster.getInstance().insert(CONFIGURATIONS_TABLE, null, values);
			// An id of -1 marks a failed insert, which is logged and reported to the caller as
			// false.
			if(idInserted == -1){
				Log_Dev.configuration.e(getClass(), "onVariableValueSet", "Variable " + variable.getKey()
						+ " with value " + newValue + " not inserted in database for profile " + profileLabel);
				return false;
			}
        }
        return true;
	}

	/**
	 * With no active profile this does nothing.
	 */
	public static void load(){
		RoverCashProfile activeProfile = ProfileHolder.getInstance().getActiveProfile();
		if(activeProfile != null){
			getCache(activeProfile).loadCache();
		}
	}
}
