package fr.zalritia.core.clientServeur.threads;

/**
 * Écoute le temps d'une seule liaison : la réponse attendue à un message envoyé.
 */
public class SingleListenerThread extends ListenerThread {

	private static final int ACCEPT_TIMEOUT = 30000;

	public SingleListenerThread(SocketListener listener) {
		super(listener);
	}

	@Override
	protected boolean acceptOnlyOne() {
		return true;
	}

	@Override
	protected int getAcceptTimeout() {
		return ACCEPT_TIMEOUT;
	}
}
