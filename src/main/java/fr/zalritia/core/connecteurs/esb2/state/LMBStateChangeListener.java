package fr.zalritia.core.connecteurs.esb2.state;

/**
 * Prévenu à chaque changement de l'état de synchronisation.
 */
public interface LMBStateChangeListener {
	void onLMBStateChanged(LMBState oldState, LMBState newState);
}
