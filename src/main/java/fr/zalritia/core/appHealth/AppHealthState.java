package fr.zalritia.core.appHealth;

/**
 * Santé d'un élément surveillé (sauvegardes, archives) : bonne, à surveiller, en alerte.
 */
public enum AppHealthState {
	OK,
	MEDIUM,
	ALERT
}
