/*
 * Lets a model check its licence cap on stored rows: the cap comes from an integer feature and is
 * compared with the row count of the model's table.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

public interface Limitable {

    String getModeleName(Context context);

    Fonctionnalites.IntegerFonctionnalite getRefLimitationBDD();

    default int getMaxValue(){
        return getRefLimitationBDD().get();
    }

    default boolean isAllowToCreate(){
        // Only LMBMetaModel implementations have a table to count; any other implementation is
        // always refused.
        if(this instanceof LMBMetaModel){
            long nbObjectsInBdd = QueryExecutor.getCountOf(((LMBMetaModel) this).getSQLTable());
            int nbMax = getMaxValue();
            // A cap of 0 means unlimited; with a cap of 5, a table holding 5 rows returns false.
            return nbMax == 0 || nbObjectsInBdd < nbMax;
        }
        return false;
    }
}
