/*
 * Builds the ordered list of preference windows for the general preferences block through a
 * default interface method, so any implementing class gets it without writing code.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.preferences.PreferencesDivers;
import fr.zalritia.commons.activities.configurationsNew.preferences.PreferencesLangages;
import fr.zalritia.commons.activities.configurationsNew.preferences.PreferencesScreenDisplay;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

import java.util.ArrayList;
import java.util.List;

public interface PreferencesGenerales {


    /**
     * Six windows are always added, and the statistics and pricing windows depend on their feature
     * flags. That gives 6 windows with both flags off and 8 with both on, always in this order,
     * each created with type 1.
     */
    default List<ConfigurationWindow> getConfigurationVariableBlocWindows(Activity activity, ConfigurationWindowManager windowManager){
        List<ConfigurationWindow> pref = new ArrayList<>();
        pref.add(new PreferencesScreenDisplay(activity, windowManager, 1));
        pref.add(new RCPreferencesPanier(activity, windowManager, 1));
        pref.add(new RCPreferencesEncaissement(activity, windowManager, 1));
        pref.add(new RCPreferencesClients(activity, windowManager, 1));
        if (Fonctionnalites.stats.objectifs.get()) {
            pref.add(new RCPreferencesStats(activity, windowManager, 1));
        }
        if (Fonctionnalites.tarifs.multiTarif.get()) {
            pref.add(new RCPreferencesTarification(activity, windowManager, 1));
        }

        pref.add(new PreferencesLangages(activity, windowManager, 1));
        pref.add(new PreferencesDivers(activity, windowManager, 1));

        return pref;
    }

}
