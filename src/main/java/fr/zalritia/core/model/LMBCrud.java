package fr.zalritia.core.model;

import android.content.ContentValues;

import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.extras.LMBExtraUpdate;

import java.util.List;

/**
 * Système de crud contenant juste les méthodes indispensables.
 */
public interface LMBCrud {

    String[] getDBModel();

    String getSQLTable();

    LMBEvent.Type save(boolean forceSave);

    /**
     * A plain save passes forceSave as false. Callers that need a forced save call save(true)
     * explicitly.
     */
    default LMBEvent.Type save()  {
        return save(false);
    }

    ContentValues getContentValues();

    /**
     * Looper de l'action savée : modified ou pas
     */
    void onUpdated(boolean needRefreshList);

    /**
     * Looper de l'action DELETE
     */
    void onDeleted();

    /**
     * Looper de l'action SAVE
     */
    void onSaved(long newId);


    /**
     * Lets the implementation store the key it receives, as getKeyValue() then returns it.
     */
    void setKeyValue(long newId);

    /**
     * @return le name de la KEY en base de donnée
     */
    String getKeyName();

    /**
     * @return la KEY en base de donnée
     */
    long getKeyValue();

    List<LMBExtraSelect> getExtraSelects();

    List<LMBExtraInsert> getExtraInserts();

    List<LMBExtraUpdate> getExtraUpdates();

    List<LMBExtraDelete> getExtraDeletes();


}
