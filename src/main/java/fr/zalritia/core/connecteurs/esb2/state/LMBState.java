package fr.zalritia.core.connecteurs.esb2.state;

/**
 * État de la synchronisation avec le back office, affiché par l'application.
 */
public enum LMBState {
	NOT_CONNECTED_TO_INTERNET,
	SYNCHRONISING_BLOCKING,
	SYNCHRONISING_NOT_BLOCKING,
	SYNCHRONISED
}
