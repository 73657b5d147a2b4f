package fr.zalritia.commons.activities.login;

import android.widget.LinearLayout;

import fr.zalritia.commons.R;

/**
 * Login screen of the phone, the portrait twin of LoginLandscapeActivity: the phone login
 * component in the login container.
 */
public class LoginPortraitActivity extends LoginActivity {

    @Override
    protected int getResLayoutId() {
        return R.layout.login_activity;
    }

    @Override
    protected LinearLayout getLoginContainer() {
        return (LinearLayout) findViewById(R.id.login_activity_container);
    }

    @Override
    protected LoginComponent getLoginComponent(boolean useSSO) {
        return new PhoneLoginComponent(this, null, useSSO);
    }
}
