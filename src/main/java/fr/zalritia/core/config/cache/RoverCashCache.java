package fr.zalritia.core.config.cache;

import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache des variables de configuration d'une source (table de l'entreprise, fiche du vendeur) :
 * chargé par loadCache au premier accès après invalidate, écrit par onVariableValueSet.
 */
public abstract class RoverCashCache {

	private final RoverCashProfile cacheProfile;
	private Map<String, Object> cache = null;
	private boolean valid = false;

	protected RoverCashCache(RoverCashProfile cacheProfile) {
		this.cacheProfile = cacheProfile;
	}

	/** Valeurs brutes de la source, null quand elle ne peut pas être lue. */
	protected abstract Map<String, Object> loadCache();

	/** Écrit la nouvelle valeur dans la source ; rend false en cas d'échec. */
	protected abstract <T> boolean onVariableValueSet(RoverCashVariable<T> variable, Object newValue);

	public RoverCashProfile getCacheProfile() {
		return cacheProfile;
	}

	/** Vide le cache ; il sera relu au prochain accès. */
	public void clearCache() {
		invalidate();
	}

	public synchronized void invalidate() {
		version++;
		valid = false;
		cache = null;
	}

	// The rows are read and written outside the cache's lock: the database takes its own lock and,
	// inside it, an insert reads the cache (taking both in the other order deadlocked two threads).
	// A load kept only when no value was set or dropped meanwhile (version unchanged).
	private int version = 0;

	private Map<String, Object> getValues() {
		int loading;
		synchronized (this) {
			if (valid && cache != null) {
				return cache;
			}
			loading = version;
		}
		Map<String, Object> loaded = loadCache();
		if (loaded == null) {
			return new HashMap<>(0);
		}
		synchronized (this) {
			if (loading == version) {
				cache = loaded;
				valid = true;
			}
			return loaded;
		}
	}

	public boolean hasVariableValue(RoverCashVariable<?> variable) {
		Object value = getValues().get(variable.getKey());
		return value != null && !String.valueOf(value).trim().isEmpty();
	}

	/** Valeur brute, null si absente. */
	public Object getVariableValue(String key) {
		return getValues().get(key);
	}

	/** Valeur convertie au type de la variable, sa valeur par défaut si absente. */
	public <T> T getVariableValue(RoverCashVariable<T> variable) {
		Object value = getValues().get(variable.getKey());
		if (value == null) {
			return variable.getDefaultValue();
		}
		return variable.castValue(value);
	}

	public <T> boolean setVariableValue(RoverCashVariable<T> variable, Object newValue) {
		boolean success = onVariableValueSet(variable, newValue);
		synchronized (this) {
			version++;
			if (success && cache != null) {
				cache.put(variable.getKey(), newValue);
			}
		}
		return success;
	}

	public synchronized void remove(String key) {
		if (cache != null) {
			cache.remove(key);
		}
	}
}
