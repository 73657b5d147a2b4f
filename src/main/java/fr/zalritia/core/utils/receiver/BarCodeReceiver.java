package fr.zalritia.core.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import fr.zalritia.core.CommonsCore;

/**
 * Receives the codes that the scan service of Unitech devices broadcasts, and hands them to the
 * listener.
 */
public class BarCodeReceiver extends BroadcastReceiver {

    public static final String ACTION_DATA = "unitech.scanservice.data";
    public static final String EXTRA_TEXT = "text";

    private UnitechScanListener listener;
    private boolean registered = false;

    public interface UnitechScanListener {
        void onScanBarCode(String value);
    }

    /**
     * Registers the receiver on the application context, once.
     */
    public void setListener(UnitechScanListener listener) {
        this.listener = listener;
        if (!registered) {
            Context context = CommonsCore.getContext();
            IntentFilter filter = new IntentFilter(ACTION_DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            CommonsCore.getContext().unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String code = intent.getStringExtra(EXTRA_TEXT);
        if (listener != null && code != null) {
            listener.onScanBarCode(code.trim());
        }
    }
}
