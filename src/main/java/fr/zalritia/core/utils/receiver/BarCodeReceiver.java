package fr.zalritia.core.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fr.zalritia.core.CommonsCore;

/**
 * Scans of the built-in reader of Unitech terminals: their scan service broadcasts each code
 * (action unitech.scanservice.data, extra "text"). Registered when a listener is set, until
 * unregister.
 */
public class BarCodeReceiver extends BroadcastReceiver {
    public static final String ACTION_DATA = "unitech.scanservice.data";
    public static final String EXTRA_TEXT = "text";

    /** Told each code read. */
    public interface UnitechScanListener {
        void onScanBarCode(String value);
    }

    private UnitechScanListener listener;
    private boolean registered;

    /** Starts listening to the scans for this listener. */
    public void setListener(UnitechScanListener listener) {
        this.listener = listener;
        Context context = CommonsCore.getContext();
        if (!registered && context != null) {
            context.registerReceiver(this, new IntentFilter(ACTION_DATA));
            registered = true;
        }
    }

    /** Stops listening. */
    public void unregister() {
        Context context = CommonsCore.getContext();
        if (registered && context != null) {
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
        registered = false;
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_DATA.equals(intent.getAction()) || listener == null) {
            return;
        }
        String code = intent.getStringExtra(EXTRA_TEXT);
        if (code != null) {
            code = code.trim();
            if (!code.isEmpty()) {
                listener.onScanBarCode(code);
            }
        }
    }
}
