package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.core.appBridge.ActivityBridge;

/**
 * Opens the app's configuration screen, on the menu entry of the given tag when there is one.
 */
public class Configurations {

    public static void open(Activity activity, ConfigurationMenuLine.TAG tag) {
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getConfigurationsActivity());
        if (tag != null) {
            intent.putExtra(ConfigurationMenuFragment.CODE_TAG, tag.name());
        }
        activity.startActivity(intent);
    }
}
