/*
 * Sends one SocketMsg to ip:port over a fresh socket each attempt, retrying on failure, and
 * reports success or the last error to a listener that may be null.
 */
package fr.zalritia.core.clientServeur.threads;

import fr.zalritia.core.clientServeur.exchange.SocketMsg;
import fr.zalritia.core.clientServeur.services.ConnexionError;
import fr.zalritia.core.clientServeur.sockets.RCSocket;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Envoie un message à ip:port puis ferme la liaison. Quelques tentatives sont faites, le
 * destinataire pouvant ouvrir son écoute juste après l'envoi de la question.
 */
public class SenderThread implements Runnable {

	private static final int CONNECT_TIMEOUT = 3000;
	/**
	 * Worst case, with every connect timing out: 10 × (3000 + 100) ms, about 31 seconds before the
	 * error is reported.
	 */
	private static final int ATTEMPTS = 10;
	private static final int RETRY_DELAY = 100;

	public interface SenderListener {
		void onMessageSent();

		void onError(ConnexionError connexionError, String s);
	}

	private final String ip;
	private final int port;
	private final SocketMsg msg;
	private final SenderListener listener;

	public SenderThread(String ip, int port, SocketMsg msg, SenderListener listener) {
		this.ip = ip;
		this.port = port;
		this.msg = msg;
		this.listener = listener;
	}

	@Override
	public void run() {
		Exception last = null;
		for (int i = 0; i < ATTEMPTS; i++) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
				new RCSocket(new RCSocket.IpSocket(socket)).write(msg.toBytes());
				// Half-closes the socket so the peer's reads see end of stream without waiting for
				// more bytes.
				socket.shutdownOutput();
				if (listener != null) listener.onMessageSent();
				return;
			} catch (Exception e) {
				last = e;
				// A failure after connecting also leads to a retry, so the whole message may be
				// sent again.
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException ie) {
					// An interrupt during the pause stops retrying and falls through to the error
					// with the last exception.
					break;
				}
			}
		}
		RCSocket.log(SenderThread.class, "Envoi impossible vers " + ip + ":" + port + " : " + last);
		// The error is reported as MASTER_UNREACHABLE whatever the destination.
		if (listener != null) listener.onError(ConnexionError.MASTER_UNREACHABLE, String.valueOf(last));
	}
}
