package fr.zalritia.core.config.variable.datas;

/**
 * Reçoit le résultat d'une recherche universelle lancée depuis l'encaissement.
 */
public interface UniversalSearchEncaissementListener extends UniversalSearchEncaissementFunction.InternListener {
}
