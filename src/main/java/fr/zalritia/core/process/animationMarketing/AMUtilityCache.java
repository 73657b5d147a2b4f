package fr.zalritia.core.process.animationMarketing;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;

/**
 * Photo de ce dont dépendent les accords déjà donnés : le document en cours et la configuration
 * des animations (AMs et conditions). somethingChanged dit si l'un d'eux a changé depuis.
 */
class AMUtilityCache {

    private final String signature;

    AMUtilityCache() {
        signature = currentSignature();
    }

    private static String currentSignature() {
        String config = QueryExecutor.rawSelectValue("SELECT (SELECT COUNT(*) FROM animations_marketing) || '/' || (SELECT TOTAL(id_am) FROM animations_marketing)"
                + " || '/' || (SELECT COUNT(*) FROM am_conditions) || '/' || (SELECT TOTAL(id_am_condition) FROM am_conditions)"
                + " || '/' || (SELECT TOTAL(LENGTH(params)) FROM am_conditions)");
        return DocHolder.getInstance().getCurrentId() + "#" + config;
    }

    boolean somethingChanged() {
        return !signature.equals(currentSignature());
    }
}
