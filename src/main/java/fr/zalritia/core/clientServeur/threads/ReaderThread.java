/*
 * Reads one newline-terminated message from an accepted link and closes the link. It then hands
 * the decoded SocketMsg, or an error, to the listener on the same thread.
 */
package fr.zalritia.core.clientServeur.threads;

import fr.zalritia.core.clientServeur.exchange.SocketMsg;
import fr.zalritia.core.clientServeur.services.ConnexionError;
import fr.zalritia.core.clientServeur.sockets.RCSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lit un message (une ligne) sur une liaison acceptée, puis la ferme.
 */
public class ReaderThread implements Runnable {

	public interface ReaderListener {
		void onMessageRead(SocketMsg socketMsg);

		void onError(ConnexionError connexionError, String s);
	}

	private final RCSocket socket;
	private final ReaderListener listener;

	public ReaderThread(RCSocket socket, ReaderListener listener) {
		this.socket = socket;
		this.listener = listener;
	}

	@Override
	public void run() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			boolean endOfLine = false;
			// Stops at the first newline or when a read returns zero or less; bytes after the
			// newline in the same chunk are dropped, so "abc\nxyz" yields "abc".
			while (!endOfLine && (n = socket.read(buffer)) > 0) {
				for (int i = 0; i < n; i++) {
					if (buffer[i] == '\n') {
						endOfLine = true;
						n = i;
						break;
					}
				}
				data.write(buffer, 0, n);
			}
		} catch (Exception e) {
			listener.onError(ConnexionError.NOT_EXPECTED_MESSAGE, String.valueOf(e));
			return;
		} finally {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
		// Decoding as UTF-8 happens only after the link is closed; an empty read gives an empty
		// string, which is left to fromString to accept or reject.
		SocketMsg msg = SocketMsg.fromString(new String(data.toByteArray(), StandardCharsets.UTF_8));
		if (msg == null) {
			listener.onError(ConnexionError.NOT_EXPECTED_MESSAGE, "Message illisible");
		} else {
			listener.onMessageRead(msg);
		}
	}
}
