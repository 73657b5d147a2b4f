/*
 * Hosts the shared marketplace modules screen on tablet. The content is a new ModulesFragment
 * built from the application's layouts, and back always closes the activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.modules.ModulesFragment;
import fr.zalritia.rovercash.R;

/**
 * Tablet host of the shared marketplace modules screen.
 */
public class ModulesActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.modules_activated);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The back action is set to behave as back while the content is built, before the view is
        // returned.
        setBackActionIsBack();
        return new ModulesFragment(this, R.layout.rc_modules_fragment, R.layout.rc_modules_categ_line, R.layout.rc_modules_module_line).getView();
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back has no inner steps here, so it always finishes the activity and reports the press
        // as handled.
        finish();
        return true;
    }
}
