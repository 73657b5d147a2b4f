package fr.zalritia.commons.activities.phone.configuration;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationMenuFragment;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;

/**
 * Phone settings screen: the menu fills the screen; a chosen window replaces it (see
 * PhoneConfigurationWindowManager) and going back from the root window shows the menu again.
 * The host activity must be an LMBPhoneActivity, whose header and footer the windows use.
 */
public abstract class PhoneConfigurationMenuFragment extends ConfigurationMenuFragment {

    public PhoneConfigurationMenuFragment(Activity activityHost) {
        super(activityHost);
    }

    @Override
    protected int getResLayoutId() {
        return R.layout.p_configuration_menu_fragment;
    }

    @Override
    protected int getListViewResId() {
        return R.id.configuration_menu_list;
    }

    @Override
    protected ConfigurationWindowManager initWindowManager() {
        return new PhoneConfigurationWindowManager((LMBPhoneActivity) activity,
                mainLayout.findViewById(R.id.configuration_window_manager_container),
                mainLayout.findViewById(getListViewResId()));
    }

    @Override
    protected ConfigurationWindow getCompteWindow(Activity activity, ConfigurationWindowManager windowManager) {
        return null;
    }

    /**
     * The phone catalogue reads its settings again when it is shown, so nothing is pushed to it.
     */
    @Override
    public void refreshAccueilCatalogue() {
    }
}
