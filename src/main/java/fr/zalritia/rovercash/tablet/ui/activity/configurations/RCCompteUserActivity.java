/*
 * Hosts the shared user account screen inside the tablet frame and makes back close this activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.configuration.CompteUserActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared user account screen (avatar, password, rights).
 */
public class RCCompteUserActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.menu_compte_user);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // Called before the shared layout is built, so the frame's back action acts as a plain
        // back.
        setBackActionIsBack();
        return new CompteUserActivity(this).getContentLayout(inflater, container);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back always finishes, and true tells the frame the key is handled.
        finish();
        return true;
    }
}
