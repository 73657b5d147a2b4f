package fr.zalritia.core.connecteurs.esb2;

/**
 * États d'un daemon : arrêté, en attente du prochain passage, en cours (interruptible ou non).
 */
public enum LMBDaemonState {
	STOPPED,
	SLEEPING,
	RUNNING_STOPPABLE,
	RUNNING_UNSTOPPABLE
}
