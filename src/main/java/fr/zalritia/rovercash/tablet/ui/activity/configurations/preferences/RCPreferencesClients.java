/*
 * Builds the customer preferences window as two blocks of RoverCash toggles: quick customer
 * creation on its own, and then the opt-in and opt-out consent settings together. The base window
 * reads getConfigBlocs to build the lines and save each variable.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigToggleLine;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer preferences: quick creation of a customer and the opt-in / opt-out management.
 */
public class RCPreferencesClients extends ConfigurationVariableBlocWindow {

    public RCPreferencesClients(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        // windowIndex is passed on as given by the caller, and null is passed as the last
        // argument.
        super(activity, R.string.clients, windowManager, windowIndex, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        List<ConfigBloc> list = new ArrayList<>();
        // This block is built from a single toggle line, not from a list.
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.clients),
                new ConfigToggleLine(activity, R.string.config_pref_client_creation_rapide, RoverCashVariableInstance.ALLOW_CREATE_CLIENT_RAPID)));
        // The consent block lists opt-in first, then opt-out.
        List<ConfigLine> optLines = new ArrayList<>();
        optLines.add(new ConfigToggleLine(activity, R.string.config_pref_client_optin, RoverCashVariableInstance.CLIENT_GESTION_OPTIN));
        optLines.add(new ConfigToggleLine(activity, R.string.config_pref_client_optout, RoverCashVariableInstance.CLIENT_GESTION_OPTOUT));
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_pref_client_consentements), optLines));
        return list;
    }
}
