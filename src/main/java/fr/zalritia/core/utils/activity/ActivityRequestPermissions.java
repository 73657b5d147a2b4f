package fr.zalritia.core.utils.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Activity that only hosts a runtime permission request and reports the outcome through static
 * fields; one request at a time, since a new start overwrites the listener and permissions.
 */
public class ActivityRequestPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public interface OnPermissionsResult{
        void onPermissionsGranted();
        void onPermissionsRefused();
    }

    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 889;
    private static OnPermissionsResult listener;
    private static String[] permissions;

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. permissions must hold at
     * least one entry, as onCreate reads the first.
     */
    public static void start(Context context, OnPermissionsResult listener, String[] permissions){
        ActivityRequestPermissions.listener = listener;
        ActivityRequestPermissions.permissions = permissions;
        context.startActivity(new Intent(context, ActivityRequestPermissions.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log_Dev.general.d(getClass(), "onCreate", permissions[0]);
        super.onCreate(savedInstanceState);
        // Recreated (a rotation): the request still runs and its answer comes here. Asking again
        // would be answered at once with empty arrays.
        if (savedInstanceState != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Marshmallow
            requestPermissions(permissions, REQUEST_CODE_REQUEST_PERMISSIONS);
        } else {
            // ActivityCompat answers only an OnRequestPermissionsResultCallback, hence the interface.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The listener, when still set, is notified for this request code; an empty result is an
        // interrupted request and counts as refused. The activity closes either way.
        if(requestCode == REQUEST_CODE_REQUEST_PERMISSIONS){
            if(listener!=null){
                if(permissions.length!=0 && allPermissionsGranted(permissions, grantResults)){
                    listener.onPermissionsGranted();
                }else{
                    listener.onPermissionsRefused();
                }
            }
            finish();
        }
    }

    /**
     * Null or empty grant results count as granted. Each result is logged, and the first refusal
     * stops the scan, so later permissions are not logged.
     */
    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        if(grantResults==null){
            return true;
        }

        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            String permission = GetterUtil.getString(permissions, i);

            if (result == PackageManager.PERMISSION_GRANTED) {
                Log_User.logClick(Log_User.Element.CLICK_PERMISSION_GRANTED, permission);
            } else {
                Log_User.logClick(Log_User.Element.CLICK_PERMISSION_DENIED, permission);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep the caller's callback alive after this
        // activity ends. A rotation keeps it: the recreated activity gets the answer.
        if (!isChangingConfigurations()) {
            listener = null;
        }
    }
}
