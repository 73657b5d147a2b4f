/*
 * Starts a phone call or opens the messaging app for a number, each only after a runtime
 * permission request through AndroidUtils. The target URI is a localized resource prefix followed
 * by the number. Any exception while parsing the URI or starting the activity is reported through
 * callListener.impossibleOperation.
 */
package fr.zalritia.commons.activities.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import fr.zalritia.commons.R;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

public class PhoneActions {


    /**
     * The intent is built at once, but its data is set and it is started only inside the
     * permission callback, which may run later.
     */
    public static void launchCall(Activity activity, final String number, final callListener listener) {

        final Intent intent = new Intent(Intent.ACTION_CALL);
        final String prefixToParse = CommonsCore.getResourceString(activity, R.string.tel);
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                try {
                    intent.setData(Uri.parse(prefixToParse + number));
                    // Even after the grant callback, CALL_PHONE is checked again; if it is missing
                    // the method returns silently and the listener is not told.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        return;
                    activity.startActivity(intent);
                }catch (Exception e) {
                    listener.impossibleOperation();
                }
            }

            // On refusal no call is made and the listener is not notified.
            @Override
            public void onPermissionsRefused() {

            }
        }, AndroidUtils.getCallPermissions());
    }

    /**
     * Opens the messaging app with the sms prefix plus the number. The requested permissions are
     * storage and CALL_PHONE, and the messaging app opens whether or not they are granted.
     */
    public static void sendMessage(Activity activity, final String number, final callListener listener) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final String prefixToParse = CommonsCore.getResourceString(activity, R.string.sms);
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                try {
                    intent.setData(Uri.parse(prefixToParse+ number));
                    activity.startActivity(intent);
                }catch (Exception e) {
                    listener.impossibleOperation();
                }
            }

            @Override
            public void onPermissionsRefused() {
                onPermissionsGranted();
            }
        },  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
    }

    /**
     * Single callback fired when the intent cannot be built or started.
     */
    public interface callListener {
        public void impossibleOperation();
    }
}
