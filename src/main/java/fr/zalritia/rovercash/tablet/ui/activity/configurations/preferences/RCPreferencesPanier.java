/*
 * Builds the basket preferences window as one block of three RoverCash toggles: article images in
 * the basket, basket favourites and the search on the home screen. The base window reads
 * getConfigBlocs to build the lines and save the variables.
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
 * Basket preferences: the article images and favourites of the basket, the search of the home.
 */
public class RCPreferencesPanier extends ConfigurationVariableBlocWindow {

    public RCPreferencesPanier(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        // windowIndex comes from the caller; the basket title is used both for the window and for
        // its block.
        super(activity, R.string.config_pref_panier, windowManager, windowIndex, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        // The home search toggle sits in the same block as the two basket toggles.
        List<ConfigLine> lines = new ArrayList<>();
        lines.add(new ConfigToggleLine(activity, R.string.config_pref_panier_images, RoverCashVariableInstance.PANIER_IMAGE_ACTIVATED));
        lines.add(new ConfigToggleLine(activity, R.string.config_pref_panier_favoris, RoverCashVariableInstance.PANIER_FAVORIS_ACTIVATED));
        lines.add(new ConfigToggleLine(activity, R.string.config_pref_accueil_recherche, RoverCashVariableInstance.ACCUEIL_DISPLAY_SEARCH));
        List<ConfigBloc> list = new ArrayList<>();
        // One block, titled like the window.
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_pref_panier), lines));
        return list;
    }
}
