/*
 * Creates model instances by reflection for the query builders: instantiate calls the no-argument
 * constructor, logs any failure and returns null instead of throwing.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;

public abstract class LMBQuery {

    public static  <T extends LMBMetaModel> T instantiate(Class<T> clazz){
        try {
            return  clazz.newInstance();
        } catch (Exception e) {
            Log_Dev.general.e(LMBQuery.class,"instanciate", "Impossible d'instancier la class "+ (clazz.toString())+" : "+e.getMessage(), e);
        }
        return null;
    }
}
