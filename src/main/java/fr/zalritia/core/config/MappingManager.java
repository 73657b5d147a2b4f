/*
 * Reads and writes typed configuration variables in one of three stores, chosen by each variable's
 * scope. GLOBAL values are strings in SharedPreferences, with RoverCashConfig.DEFAULT_CONFIG as
 * the fallback. ENTREPRISE values live in the EntrepriseCache of a profile, and USER values in
 * UserCache. A per-instance mapping caches values by key: typed reads fill it on a miss, writes
 * drop the key and put the cast value back only on success, and erasing drops it. The profile is
 * fetched from ProfileHolder the first time an ENTREPRISE variable is touched, then kept until
 * setProfile or clearMap.
 */
package fr.zalritia.core.config;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.variable.definition.RoverCashScope;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MappingManager {

    private static MappingManager SINGLETON;

    private RoverCashProfile profile = null;

    /**
     * Cache keyed by variable key. A key stored with a null value still counts as a hit, so
     * getVariableValue returns null without reading the stores again.
     */
    private HashMap<String, Object> mapping = new HashMap<>();

    private MappingManager() {
    }

    public static MappingManager getInstance(){
        if(SINGLETON == null){
            SINGLETON = new MappingManager();
        }
        return SINGLETON;
    }

    public static MappingManager newInstance(){
        // The new instance is not the shared one: it has its own empty cache and no profile, so
        // reads through it never touch the shared mapping.
        return new MappingManager();
    }

    public void clearMap() {
        // Only the shared reference is replaced. Later getInstance callers get an empty cache and
        // no profile, while references already held to the old object keep their mapping.
        SINGLETON = new MappingManager();
        Log_Dev.general.i(getClass(), "clearMap", "We clear the MappingManager");
    }

    public void setProfile(RoverCashProfile profile){
        // Sets the profile whose EntrepriseCache is used. Passing null makes the next ENTREPRISE
        // access fetch the active profile again.
        this.profile = profile;
    }

    public <T> boolean hasVariableValue(RoverCashVariable<T> variable){
        // Asks the scope's store directly, without consulting or filling the mapping. For GLOBAL,
        // a DEFAULT_CONFIG entry counts as a value, because getValue falls back to it.
        switch (variable.getScope()){
            case GLOBAL : return !StringUtils.isBlank(getValue(variable.getKey()));
            case ENTREPRISE :
                if(profile == null) {
                    profile = ProfileHolder.getInstance().getActiveProfile();
                }
                return EntrepriseCache.getCache(profile).hasVariableValue(variable);
            case USER : return UserCache.getCache().hasVariableValue(variable);
        }
        return false;
    }

    public Object getVariableValue(String variableKey){
        if(mapping.containsKey(variableKey)){
            return mapping.get(variableKey);
        }else{
            // On a miss the value comes from loadVariableValue(String), which does not fill the
            // cache, so repeated misses for the same key read the stores each time.
            return loadVariableValue(variableKey);
        }
    }

    public <T> T getVariableValue(RoverCashVariable<T> variable){
        if(mapping.containsKey(variable.getKey())){
            return (T) mapping.get(variable.getKey());
        }else{
            return loadVariableValue(variable);
        }
    }

    /**
     * Returns the first hit in a fixed order: a non-blank global string, then the EntrepriseCache
     * value, then the UserCache value, else null. For example, a key with no preference and no
     * default but with an entreprise value returns that entreprise object.
     */
    private Object loadVariableValue(String variableKey){
        String value = getValue(variableKey);
        if(!StringUtils.isBlank(value.toString())){
            return value;
        }
        if(profile == null) {
            profile = ProfileHolder.getInstance().getActiveProfile();
        }
        Object entrepriseValue = EntrepriseCache.getCache(profile).getVariableValue(variableKey);
        if(entrepriseValue != null){
            return entrepriseValue;
        }
        Object userValue = UserCache.getCache().getVariableValue(variableKey);
        if(userValue != null){
            return userValue;
        }
        return null;
    }

    public void removeVariable(String variableKey, RoverCashScope scope) {
        switch (scope) {
            case USER:
                UserCache.getCache().remove(variableKey);
            case GLOBAL:
                SharedPreferences.Editor editor = CommonsCore.getSharedPreferences().edit();
                editor.remove(variableKey);
                editor.apply();
            case ENTREPRISE:
                // sqlEscapeString wraps the key in single quotes and doubles any quote inside it,
                // so it can be concatenated into the statement as a literal.
                QueryExecutor.rawQuery("DELETE FROM entreprise_configurations WHERE configuration_key = " + DatabaseUtils.sqlEscapeString(variableKey));
                break;
        }
    }

    private <T> T loadVariableValue(RoverCashVariable<T> variable){
        Object value = null;
        switch (variable.getScope()){
            case GLOBAL           :
                String valueAsString = getValue(variable.getKey());
                // A missing or blank preference gives the variable's default instead of a cast.
                // For example, a key that is not stored and has no DEFAULT_CONFIG entry returns
                // getDefaultValue().
                if(StringUtils.isBlank(valueAsString)){
                    value = variable.getDefaultValue();
                }else{
                    value = variable.castValue(valueAsString);
                }
                break;
            case ENTREPRISE       :
                // Without an active database the default is returned before the caching step, so
                // the next read tries the store again.
                if(DatabaseMaster.getInstance().isActiveDatabaseNull()){
                    Log_Dev.configuration.w(MappingManager.class, "loadVariableValue", "Demande chargement de la variable "+variable.getKey()+" alors que la bdd est nulle", false);
                    return variable.getDefaultValue();
                }
                if(profile == null) {
                    profile = ProfileHolder.getInstance().getActiveProfile();
                }
                try {
                    value = EntrepriseCache.getCache(profile).getVariableValue(variable);
                }catch (Exception e){
                    Log_Dev.configuration.w(MappingManager.class, "loadVariableValue", "Problème de récupération de la variable "+variable.getKey()+" : "+e.getMessage());
                    value = variable.getDefaultValue();
                }
                break;
            case USER             : value = UserCache.getCache().getVariableValue(variable);
        }

        // Whatever was loaded is cached, including a default used after a failed read, and
        // including null.
        mapping.put(variable.getKey(), value);
        return (T) value;
    }

    public <T> boolean eraseVariableValue(RoverCashVariable<T> variable) {
        // The cached entry is dropped first, then the value is cleared in the scope's store.
        // onValueErased gets the value read before clearing, and is called only when the store
        // reports success.
        if(mapping!=null && variable!=null) {
            mapping.remove(variable.getKey());
        }

        boolean success = false;
        T previous = variable.get();
        switch (variable.getScope()) {
            case GLOBAL:
                // Passing null to putString removes the key from SharedPreferences, so later reads
                // fall back to DEFAULT_CONFIG or to the variable default.
                success = setValue(variable, null);
                break;
            case ENTREPRISE:
                if (profile == null) {
                    profile = ProfileHolder.getInstance().getActiveProfile();
                }
                success = EntrepriseCache.getCache(profile).setVariableValue(variable, null);
                break;
            case USER:
                success = UserCache.getCache().setVariableValue(variable, null);
                break;
        }
        if(success) {
            variable.onValueErased(previous);
        }
        return success;
    }

    public <T> boolean setVariableValue(RoverCashVariable<T> variable, T value) {
        // A value that fails isConsistent is rejected before the cache or any store is touched.
        // Once past this check, the cached key is removed whatever happens next, so a failed write
        // leaves the next read to reload the value from the store.
        if(!variable.isConsistent(value)) {
            String type = value!=null ? value.getClass().getSimpleName() : "NULL";
            Log_Dev.configuration.w(MappingManager.class, "setVariableValue", "New variable value "+ value +" ("+type+") is inconsistent for variable "+variable.getKey()+" ("+variable.getMeta().getSimpleName()+")");
            return false;
        }

        boolean success = false;
        T previous = variable.get();
        mapping.remove(variable.getKey());
        switch (variable.getScope()){
            case GLOBAL           :
                Log_Dev.configuration.d(MappingManager.class, "setVariableValue", "Set de la variable globale " + variable.getKey() + " valeur : " + value);
                // Global values are saved as text: an Integer 5 becomes "5", and castValue turns
                // it back into T when it is read.
                success = setValue(variable, String.valueOf(value));
                break;
            case ENTREPRISE       :
                if(profile == null) {
                    profile = ProfileHolder.getInstance().getActiveProfile();
                }
                // With no active profile nothing is written, and success stays false.
                if(profile!=null) {
                    Object valueToSave = variable.formatForSave(value);
                    Log_Dev.configuration.d(MappingManager.class, "setVariableValue", "Set de la variable entreprise " + variable.getKey() + " valeur : " + valueToSave);
                    //On stocke chaque entreprise dans un cache différent
                    success = EntrepriseCache.getCache(profile).setVariableValue(variable, valueToSave);
                }
                break;
            case USER             :
                Log_Dev.configuration.d(MappingManager.class, "setVariableValue", "Set de la variable user " + variable.getKey() + " valeur : " + value);
                success = UserCache.getCache().setVariableValue(variable, variable.castValue(value));
        }
        if(success){
            // The cache keeps the cast value, not the formatted one used for saving. onValueSet
            // receives the previous value and the new one.
            mapping.put(variable.getKey(), variable.castValue(value));
            variable.onValueSet(previous, value);
        }

        return success;
    }

    private boolean setValues(Map<String, Object> settings){
        SharedPreferences.Editor editor = CommonsCore.getSharedPreferences().edit();

        for(String key : settings.keySet()) {
            editor.putString(key, settings.get(key).toString());
        }

        return editor.commit();
    }

    private <T> boolean setValue(RoverCashVariable<T> variable, String value) {
        SharedPreferences.Editor editor = CommonsCore.getSharedPreferences().edit();
        editor.putString(variable.getKey(), value);
        // commit writes synchronously and returns whether the write reached storage; this is the
        // success flag that setVariableValue and eraseVariableValue act on.
        boolean success = editor.commit();
        editor.clear();
        return success;
    }

    private boolean eraseValue(String key){
        SharedPreferences.Editor editor = CommonsCore.getSharedPreferences().edit();
        editor.putString(key, null);
        return editor.commit();
    }

    private String getValue(String key) {
        try {
            // Gives the stored string, or the DEFAULT_CONFIG entry when the key is not stored. A
            // blank result or any exception gives an empty string, so callers never receive null.
            String resultAsString = CommonsCore.getSharedPreferences().getString(key, RoverCashConfig.DEFAULT_CONFIG.get(key));
            if(StringUtils.isNotBlank(resultAsString)) {
                return resultAsString;
            }
        } catch (Exception ignored){}

        return "";
    }

    private Map<String, String> getAllValues() {
        Map<String, String> result = new HashMap<>(0);
        Map<String, ?> sharedPreferencesList = CommonsCore.getSharedPreferences().getAll();
        for(Map.Entry<String, ?> entry : sharedPreferencesList.entrySet()) {
            result.put(entry.getKey(), entry.getValue()==null ? "null" : entry.getValue().toString());
        }

        return result;
    }

    public boolean clearAllValues(){
        // Empties every shared preference, but entries already in the mapping stay cached.
        return CommonsCore.getSharedPreferences().edit().clear().commit();
    }

    /**
     * Imports pairs into the shared instance. Pairs with a null key or value are skipped, as are
     * keys with no registered variable. Each value is cast by its variable before
     * setVariableValue, whose result is ignored.
     */
    public static void setValues(List<Pair<String, Object>> param) {
        MappingManager mappingManager = getInstance();
        for(Pair<String, Object> val : param){
            if(val.first!=null && val.second!=null){
                RoverCashVariable variable = RoverCashVariableInstance.getRoverCashVariableByKey(val.first);
                if (variable==null){
                    continue;
                }
                mappingManager.setVariableValue(variable, variable.castValue(val.second));
            }
        }
    }

    public static HashMap<String, Object> getValues() {
        // Returns the shared cache map itself, so any change made to the returned map changes the
        // cache.
        return getInstance().mapping;
    }

    public static HashMap<String, Object> getValues(List<String> keys) {
        // Keys absent from the cache map to null; nothing is loaded from the stores.
        HashMap<String, Object> result = new HashMap<>();
        for(String key : keys) {
            result.put(key, getInstance().mapping.get(key));
        }
        return result;
    }
}
