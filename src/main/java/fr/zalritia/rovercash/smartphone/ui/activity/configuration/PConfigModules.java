/*
 * Hosts the shared marketplace modules screen in the phone activity frame. The title is the
 * activated-modules string, and a new ModulesFragment built from the application's own layouts
 * supplies the content.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.modules.ModulesFragment;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneActivity;

/**
 * Phone host of the shared marketplace modules screen.
 */
public class PConfigModules extends RCPhoneActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.modules_activated);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The three layouts are, in order, the fragment itself, a category line and a module line,
        // and each call builds a new fragment.
        return new ModulesFragment(this, R.layout.rc_modules_fragment, R.layout.rc_modules_categ_line, R.layout.rc_modules_module_line).getView();
    }
}
