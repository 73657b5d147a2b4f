package fr.zalritia.core.model;

import fr.zalritia.core.LMBUUID;

public interface WithLmUuid {

    /**
     * Colonne uuid_lm pour les objet 'legacy'
     */
    String UUID_LM = "uuid_lm";

    /**
     * ID_TYPE de l'objet pour créer l'uuidlm.
     */
    LMBUUID.ID_TYPE getTypeObjectIdForLmUuid();

    /**
     * Returns null unless overridden.
     */
    default String recreateUuidLm(){
        return null;
    }

    /**
     * Génère l'uuidlm de l'objet.
     *
     * @return l'uuid créé
     */
    default String getLmUuid(){
        // Builds the uuid from the object through LMBUUID. Both getLmUuidFromDB and
        // getLmUuidFromData end up here unless an implementer overrides them.
        return LMBUUID.generateUUID(this);
    }

    /**
     * Recupère l'uuid_lm de la colonne.
     *
     * @return l'uuid de la colonne
     */
    default String getLmUuidFromDB(){
        return getLmUuidFromData();
    }

    /**
     * Recupère l'uuid_lm contenu dans les données.
     *
     * @return l'uuid de l'objet
     */
    default String getLmUuidFromData(){
        return getLmUuid();
    }

    /**
     * Does nothing unless overridden, so by default the uuid is not persisted.
     */
    default void saveLmUuidToDB(String uuidLm){}

    default String getUuidCol(){
        return UUID_LM;
    }

}
