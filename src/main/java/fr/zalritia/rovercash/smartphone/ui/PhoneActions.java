/*
 * Starts a phone call or opens the messaging app for a given number. Each method builds its
 * intent, reads a URI prefix from string resources, then asks for the call permissions through
 * AndroidUtils.requestPermissions. The actual launch happens inside the permission callback, where
 * the URI data is set from the prefix and the number. If building or starting the intent throws,
 * the caller hears about it through callListener.impossibleOperation.
 */
package fr.zalritia.rovercash.smartphone.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import fr.zalritia.rovercash.R;

public class PhoneActions {
    /**
     * ACTION_CALL dials at once instead of opening the dialer, which is why the CALL_PHONE
     * permission is requested and checked before launching.
     */
    public static void launchCall(Activity activity, String number, callListener listener) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        String prefixToParse = activity.getResources().getString(R.string.tel);
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                try {
                    intent.setData(Uri.parse(prefixToParse + number));
                    // If CALL_PHONE is still not granted at this point, the method returns
                    // quietly: nothing is started and the listener is not notified.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    activity.startActivity(intent);
                } catch (Exception exception) {
                    listener.impossibleOperation();
                }
            }

            // When the permissions are refused, nothing happens: no call is made and the listener
            // is not notified.
            @Override
            public void onPermissionsRefused() {

            }
        }, AndroidUtils.getCallPermissions());
    }

    /**
     * Uses ACTION_VIEW with the sms prefix, so the messaging app opens on the number without
     * sending anything. It still requests the same call permissions as launchCall.
     */
    public static void sendMessage(Activity activity, String number, callListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String prefixToParse = activity.getResources().getString(R.string.sms);
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                try {
                    intent.setData(Uri.parse(prefixToParse + number));
                    activity.startActivity(intent);
                } catch (Exception exception) {
                    listener.impossibleOperation();
                }
            }

            @Override
            public void onPermissionsRefused() {
                // Viewing an sms: address needs no permission, so the messaging app is opened anyway.
                onPermissionsGranted();
            }
        }, AndroidUtils.getCallPermissions());
    }

    /**
     * Callback that tells the caller the call or message intent could not be started.
     */
    public interface callListener {
        void impossibleOperation();
    }

}
