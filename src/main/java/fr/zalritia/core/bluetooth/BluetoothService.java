/*
 * Serial Bluetooth link to one device. connect opens the socket on a worker thread and stores it
 * only once it is connected. write takes the socket as it is at call time and sends each buffer on
 * a new thread. stop clears and closes the socket. Each state change is posted to the handler as a
 * BluetoothServiceHandler message carrying the device name, or the address on a failed connection.
 */
package fr.zalritia.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Liaison série (RFCOMM) avec un appareil Bluetooth : connexion dans un thread, écriture des
 * commandes, états envoyés au handler (BluetoothServiceHandler).
 */
public class BluetoothService {

	/**
	 * One service UUID is used for both secure and insecure sockets.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	protected final Context context;
	private final Handler handler;
	/**
	 * Volatile because the connect and write threads and the caller's thread all read and swap it.
	 */
	private volatile BluetoothSocket socket;
	private volatile boolean connecting = false;

	public BluetoothService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public boolean isConnected() {
		// A local copy, so a stop running at the same time cannot null the field between the null
		// check and the call.
		BluetoothSocket s = socket;
		return s != null && s.isConnected();
	}

	public boolean isConnecting() {
		return connecting;
	}

	private void post(int what, String value) {
		if (handler != null) {
			handler.obtainMessage(what, value).sendToTarget();
		}
	}

	/** Se connecte à l'appareil (secure : liaison authentifiée). */
	public void connect(final BluetoothDevice device, final boolean secure) {
		if (device == null) {
			// A null device fails at once, with an empty string as the payload.
			post(BluetoothServiceHandler.MESSAGE_CONNECTION_FAILED, "");
			return;
		}
		connecting = true;
		post(BluetoothServiceHandler.MESSAGE_CONNECTING, device.getName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket s = null;
				try {
					s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
							: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					// connect() blocks until the link is up or fails, which is why it runs off the
					// caller's thread.
					s.connect();
					socket = s;
					connecting = false;
					post(BluetoothServiceHandler.MESSAGE_CONNECTED, device.getName());
				} catch (Exception e) {
					connecting = false;
					if (s != null) {
						try {
							s.close();
						} catch (IOException ignored) {
						}
					}
					Log_Dev.printers.w(BluetoothService.class, "connect", e.getMessage());
					// A failed connection reports the device address, while the other messages
					// carry its name.
					post(BluetoothServiceHandler.MESSAGE_CONNECTION_FAILED, device.getAddress());
				}
			}
		}, "BluetoothService").start();
	}

	/** Écrit les commandes ; le callback reçoit onDone, ou onFailed si la liaison est perdue. */
	public void write(final byte[] data, final LMBPrintingCallback callback) {
		// Snapshot of the socket; a later stop can still close it, and the write then fails
		// through an IOException.
		final BluetoothSocket s = socket;
		if (s == null) {
			if (callback != null) callback.onFailed("Bluetooth non connecté");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream out = s.getOutputStream();
					out.write(data);
					out.flush();
					if (callback != null) callback.onDone();
				} catch (IOException e) {
					// A failed write tears down the link, posting MESSAGE_DISCONNECTED, before the
					// callback hears onFailed.
					stop();
					if (callback != null) callback.onFailed(e.getMessage());
				}
			}
		}, "BluetoothService.write").start();
	}

	public void stop() {
		BluetoothSocket s = socket;
		// Cleared before closing, so isConnected turns false at once; a second stop finds null and
		// posts nothing.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			post(BluetoothServiceHandler.MESSAGE_DISCONNECTED, s.getRemoteDevice().getName());
		}
	}
}
