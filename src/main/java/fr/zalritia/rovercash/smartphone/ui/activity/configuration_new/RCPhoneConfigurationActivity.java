/*
 * Phone settings screen. The shared PhoneConfigurationActivity builds the content around this
 * application's menu fragment, and it gets the back presses and the destroy call, so its own state
 * follows the activity's lifecycle.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.phone.PhoneConfigurationActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneActivity;

/**
 * Phone settings: the shared configuration screen with the application's windows.
 */
public class RCPhoneConfigurationActivity extends RCPhoneActivity {

    private final PhoneConfigurationActivity configurationActivity = new PhoneConfigurationActivity(this);

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.menu_conf);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The application's menu fragment is handed in here, which lets the shared screen list
        // this application's settings windows.
        return configurationActivity.getContentLayout(inflater, container, new RCPhoneConfigurationMenuFragment(this));
    }

    @Override
    protected boolean executeOnBackPressed() {
        // The activity closes only when the shared screen reports true. On false it stays open,
        // and true is still returned so the press counts as handled.
        if (configurationActivity.onBackPressed()) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The shared screen is destroyed after the activity, so it releases its resources together
        // with its host.
        super.onDestroy();
        configurationActivity.onDestroy();
    }
}
