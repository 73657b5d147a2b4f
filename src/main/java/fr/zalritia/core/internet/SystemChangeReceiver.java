/*
 * Single broadcast receiver that turns connectivity, time and date broadcasts into calls on one
 * OnSystemConfigChange listener. A connectivity broadcast reports a network state only when it
 * differs from the last one kept, and it refreshes oldDate. Time and date broadcasts pass oldDate
 * and the current time to onDateChanged. registerReceiver registers the singleton only while
 * registeredState is false, and setOnSystemConfigChange resets oldDate whenever it is called.
 */
package fr.zalritia.core.internet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import fr.zalritia.core.internet.utils.NetworkUtils;

import java.util.Date;

public class SystemChangeReceiver extends BroadcastReceiver {

    /**
     * Means no network state has been kept yet.
     */
    private static final int UNSET_CURRENT_STATE = -11;
    private static SystemChangeReceiver SINGLETON;
    /**
     * Refreshed by connectivity broadcasts, by other actions and by setting a listener, but not by
     * a time or date change. Two time changes in a row with nothing between them both report the
     * same oldDate.
     */
    private Date oldDate = new Date();
    private OnSystemConfigChange onSystemConfigChange;
    private int currentState = UNSET_CURRENT_STATE;
    private boolean registeredState = false;

    private SystemChangeReceiver() {}

    public static SystemChangeReceiver getInstance(){
        if(SINGLETON == null){
            SINGLETON = new SystemChangeReceiver();
        }
        return SINGLETON;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            int newState = NetworkUtils.getConnectivityStatus(context);
            // The first broadcast is skipped when it gives state 1, and currentState stays unset.
            // For example, a first state of 1 leads to no call, while a first state of 0 is kept
            // and reported.
            if(currentState != newState
                    && (currentState != UNSET_CURRENT_STATE || newState != 1)) {
                // The state is kept even with no listener set, so a listener set later hears only
                // later changes.
                currentState = newState;
                if (onSystemConfigChange != null) {
                    onSystemConfigChange.onNetworkStateChanged(newState);
                }
            }
            this.oldDate = new Date();
        }else if(action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)){
            if (onSystemConfigChange != null) {
                Date newDate = new Date();
                onSystemConfigChange.onDateChanged(oldDate, newDate);
            }
        }else{
            // Any other action only refreshes oldDate.
            this.oldDate = new Date();
        }
    }

    public static void registerReceiver(Context context){
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        SystemChangeReceiver instance = SystemChangeReceiver.getInstance();

        // The flag is set before registering, so later calls skip registration whatever the
        // outcome.
        if(!instance.isRegisteredState()){
            instance.setRegisteredState(true);
            // On API 33 and later, the export flag is passed explicitly as RECEIVER_EXPORTED;
            // earlier versions use the two-argument call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(instance, intentFilter, Context.RECEIVER_EXPORTED);
            }else{
                context.registerReceiver(instance, intentFilter);
            }
        }
    }

    public void setOnSystemConfigChange(OnSystemConfigChange onNetworkChange) {
        this.oldDate = new Date();
        this.onSystemConfigChange = onNetworkChange;
    }

    public boolean isRegisteredState() {
        return registeredState;
    }

    public void setRegisteredState(boolean registeredState) {
        this.registeredState = registeredState;
    }

    /**
     * Both callbacks run synchronously inside onReceive.
     */
    public interface OnSystemConfigChange {

        void onNetworkStateChanged(int newState);
        void onDateChanged(Date oldDate, Date newDate);

    }
}
