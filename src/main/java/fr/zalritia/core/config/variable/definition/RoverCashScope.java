package fr.zalritia.core.config.variable.definition;

/**
 * Portée d'une variable de configuration : l'appareil (GLOBAL), l'entreprise du profil actif
 * (ENTREPRISE) ou le vendeur connecté (USER).
 */
public enum RoverCashScope {
	GLOBAL,
	ENTREPRISE,
	USER
}
