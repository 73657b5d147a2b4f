/*
 * Forwards the screen-on, screen-off and user-present system broadcasts to one ScreenStateListener
 * through an inner BroadcastReceiver. begin sets the listener and registers the receiver on the
 * application context, and unregister removes it; the listener reference stays set afterwards.
 */
package fr.zalritia.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Tells its listener when the screen turns on or off and when the user unlocks the device. */
public class ScreenListener {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenStateListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores a broadcast that has no action, or one that arrives while the listener is
            // null, as after begin(null).
            if (listener == null || action == null) {
                return;
            }
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    listener.onScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    listener.onScreenOff();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    listener.onUserPresent();
                    break;
                default:
                    break;
            }
        }
    };

    public ScreenListener(Context context) {
        // Keeps the application context, so the registration does not hold an activity alive and
        // begin and unregister use the same context.
        this.context = context.getApplicationContext();
    }

    public void begin(ScreenStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        // Android throws IllegalArgumentException for a receiver that is not registered, as when
        // begin never ran or unregister is called twice.
        context.unregisterReceiver(receiver);
    }
}
