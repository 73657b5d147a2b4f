// Stand-in for the NFC tag reading library: reads the identifier of NFC tags held to the device
// (Android reader mode) while an activity is shown, and hands it to the caller as hex text.
package nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class NFC {

	public interface ActivityListenable {
		Activity getActivity();

		void addActivityListener(ActivityListener listener);

		void removeActivityListener(ActivityListener listener);
	}

	public interface ActivityListener {
		void onResume();

		void onPause();

		void onNewIntent(Intent intent);
	}

	public abstract static class OnReceivedID {
		protected abstract void run(String data);
	}

	private static String messageCannotEnable;

	private final ActivityListenable listenable;
	private final ActivityListener listener;
	private final OnReceivedID onReceivedID;
	private boolean stopAfterRead = true;
	private boolean running = false;

	private NFC(ActivityListenable listenable, ActivityListener listener, OnReceivedID onReceivedID) {
		this.listenable = listenable;
		this.listener = listener;
		this.onReceivedID = onReceivedID;
	}

	public static boolean isAvailable(Context context) {
		return NfcAdapter.getDefaultAdapter(context) != null;
	}

	public static void setMessageOnCannotLaunchEnableNFC(String message) {
		messageCannotEnable = message;
	}

	public static NFC start(ActivityListenable listenable, ActivityListener listener, OnReceivedID onReceivedID) {
		NFC nfc = new NFC(listenable, listener, onReceivedID);
		nfc.begin();
		return nfc;
	}

	public void setStopAfterRead(boolean stopAfterRead) {
		this.stopAfterRead = stopAfterRead;
	}

	private void begin() {
		Activity activity = listenable.getActivity();
		listenable.addActivityListener(listener);
		NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			return;
		}
		if (!adapter.isEnabled()) {
			if (messageCannotEnable != null) {
				Toast.makeText(activity, messageCannotEnable, Toast.LENGTH_LONG).show();
			}
			return;
		}
		running = true;
		adapter.enableReaderMode(activity, this::onTag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
				| NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
	}

	private void onTag(Tag tag) {
		StringBuilder hex = new StringBuilder();
		for (byte b : tag.getId()) {
			hex.append(String.format("%02X", b));
		}
		final String id = hex.toString();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (running) {
				onReceivedID.run(id);
				if (stopAfterRead) {
					stop();
				}
			}
		});
	}

	public void stop() {
		Activity activity = listenable.getActivity();
		listenable.removeActivityListener(listener);
		if (running && activity != null) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null) {
				adapter.disableReaderMode(activity);
			}
		}
		running = false;
	}
}
