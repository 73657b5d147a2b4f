package fr.zalritia.core.clientServeur.threads;

import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.services.ConnexionError;
import fr.zalritia.core.clientServeur.sockets.RCSocket;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Écoute sur le port de cette caisse et passe chaque liaison acceptée au listener. L'écoute
 * partagée (getInstance) reste ouverte ; SingleListenerThread n'accepte qu'une liaison.
 */
public class ListenerThread implements Runnable {

	public interface SocketListener {
		void onSocketAccept(RCSocket rcSocket);

		void onRunning();

		void onError(ConnexionError connexionError, Exception e);
	}

	private static ListenerThread INSTANCE;

	protected volatile SocketListener listener;
	private volatile ServerSocket serverSocket;
	private volatile boolean running = false;

	private final int port;

	protected ListenerThread(SocketListener listener) {
		this(listener, TabletDeviceHolder.getInstance().getPort());
	}

	/** Écoute permanente sur un port donné. */
	public ListenerThread(SocketListener listener, int port) {
		this.listener = listener;
		this.port = port;
	}

	/** single : une écoute pour une seule liaison ; sinon l'écoute partagée, qui prend ce listener. */
	public static synchronized ListenerThread getInstance(SocketListener listener, boolean single) {
		if (single) {
			return new SingleListenerThread(listener);
		}
		if (INSTANCE == null) {
			INSTANCE = new ListenerThread(listener);
		}
		INSTANCE.listener = listener;
		return INSTANCE;
	}

	protected boolean acceptOnlyOne() {
		return false;
	}

	/** Délai d'attente d'une liaison (ms), 0 pour aucun. */
	protected int getAcceptTimeout() {
		return 0;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		synchronized (this) {
			if (running) {
				listener.onRunning();
				return;
			}
			running = true;
		}
		try (ServerSocket server = new ServerSocket()) {
			serverSocket = server;
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			server.setSoTimeout(getAcceptTimeout());
			listener.onRunning();
			do {
				Socket socket = server.accept();
				listener.onSocketAccept(new RCSocket(new RCSocket.IpSocket(socket)));
			} while (!acceptOnlyOne() && running);
		} catch (Exception e) {
			if (running) {
				listener.onError(ConnexionError.LISTENING_FAILED, e);
			}
		} finally {
			running = false;
			serverSocket = null;
		}
	}

	public void stopListening() {
		running = false;
		ServerSocket server = serverSocket;
		if (server != null) {
			try {
				server.close();
			} catch (Exception ignored) {
			}
		}
	}
}
