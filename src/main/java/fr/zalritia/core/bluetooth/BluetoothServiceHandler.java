/*
 * Runs on the given looper and maps BluetoothService message codes to listener calls. A null
 * payload becomes an empty name.
 */
package fr.zalritia.core.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Reçoit sur son looper les changements d'état d'un BluetoothService et les passe au listener.
 */
public class BluetoothServiceHandler extends Handler {

	public static final int MESSAGE_CONNECTING = 1;
	public static final int MESSAGE_CONNECTED = 2;
	public static final int MESSAGE_DISCONNECTED = 3;
	public static final int MESSAGE_CONNECTION_FAILED = 4;

	private OnBluetoothConnectedListener listener;

	public BluetoothServiceHandler(Looper looper) {
		super(looper);
	}

	public void setOnBluetoothConnectedListener(OnBluetoothConnectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// A local copy, so a listener swap during dispatch cannot cause a null call; with no
		// listener, messages are dropped.
		OnBluetoothConnectedListener l = listener;
		if (l == null) {
			return;
		}
		String name = msg.obj == null ? "" : msg.obj.toString();
		switch (msg.what) {
			case MESSAGE_CONNECTING:
				l.onConnecting(name);
				break;
			case MESSAGE_CONNECTED:
				l.onConnected(name);
				break;
			case MESSAGE_DISCONNECTED:
				l.onDisconnected(name);
				break;
			case MESSAGE_CONNECTION_FAILED:
				l.onConnectionFailed(name);
				break;
			// Unknown codes are ignored.
			default:
				break;
		}
	}
}
