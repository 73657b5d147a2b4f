/*
 * Narrows the base payment preferences to a fixed set of configuration blocs, and adds
 * cash-register management only for non-LMB profiles.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.preferences.PreferencesEncaissement;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.ArrayList;
import java.util.List;

public class RCPreferencesEncaissement extends PreferencesEncaissement {

    public RCPreferencesEncaissement(Activity activity, ConfigurationWindowManager configurationWindowManager, int type) {
        super(activity, configurationWindowManager, type);
    }

    /**
     * Three blocs are always returned in this order. The cash-register management bloc is appended
     * as a fourth only when the active profile is not LMB.
     */
    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        List<ConfigBloc> list = new ArrayList<>();
        list.add(getEncaissementLibre());
        list.add(getGestionAvoirs());
        list.add(getAutoValidation());

        if(!ProfileHolder.isActiveProfileLMB()){
            list.add(getGestionCaisse());
        }


        return list;
    }

}
