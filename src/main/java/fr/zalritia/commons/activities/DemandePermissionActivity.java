/*
 * Shows a popup that asks the user to grant permissions, with a message built from the app name,
 * and closes it through the back-press path when the validate button is tapped. Callers start it
 * with one of the open methods. Both go through startActivityForResult, so the caller learns in
 * its onActivityResult when the popup is gone. An optional extra can force phone or tablet mode
 * before the layout is set, and outside tablet mode the screen is locked to sensor portrait.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.core.CommonsCore;

public class DemandePermissionActivity extends RCPopupActivity{

    /**
     * Extra key read in onCreate. The value "rovercash_phone" forces phone mode and
     * "rovercash_tablet" forces tablet mode; any other value, or none, falls back to
     * updateOrientationMode.
     */
    public static final String FORCE_ORIENTATION = "force_orientation";
    /**
     * Request code passed to startActivityForResult so the opening activity can match this popup's
     * return in onActivityResult.
     */
    public static final int REQUEST_DEMANDE_PERMISSION = 567;

    public static void open(Activity from){
        Intent intent = new Intent(from, DemandePermissionActivity.class);
        from.startActivityForResult(intent, REQUEST_DEMANDE_PERMISSION);
    }

    public static void open(Activity from, String orientationFixed){
        Intent intent = new Intent(from, DemandePermissionActivity.class);
        intent.putExtra(FORCE_ORIENTATION, orientationFixed);
        from.startActivityForResult(intent, REQUEST_DEMANDE_PERMISSION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String forceOrientation = null;
        if (extras != null) {
            forceOrientation = extras.getString(FORCE_ORIENTATION);
        }

        // Examples: no extra or "" calls updateOrientationMode; "rovercash_tablet" calls
        // setTabletMode; "landscape" also calls updateOrientationMode.
        if (forceOrientation != null && !forceOrientation.isEmpty()) {
            if (forceOrientation.equals("rovercash_phone")) {
                CommonsCore.setPhoneMode();
            } else if (forceOrientation.equals("rovercash_tablet")) {
                CommonsCore.setTabletMode();
            } else {
                CommonsCore.updateOrientationMode(this);
            }
        }else {
            CommonsCore.updateOrientationMode(this);
        }
        // Runs after the mode is settled, so isTabMode reflects the forced or detected mode.
        if(!CommonsCore.isTabMode()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.layout_demande_permission);

        ((TextView)findViewById(R.id.txt_demande_permission_message)).setText(CommonsCore.getResourceString(this, R.string.message_ask_permission_formatted, RCCommons.getAppName(this)));

        // Validate reuses the default back-press handling to close the popup.
        findViewById(R.id.validate_button).setOnClickListener(v -> DemandePermissionActivity.this.onBackPressed());
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        return false;
    }
}
