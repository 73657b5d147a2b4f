/*
 * Builds the one settings bloc of the price-list window. Its spinner starts with a "none" entry
 * keyed by DISPLAY_TARIF_PAR_DEFAUT, then one entry per LMBTarifs, each keyed by its key value
 * written as a string and labelled by its toString. The chosen key is read from and written to
 * RoverCashVariableInstance.DISPLAY_TARIF_CATALOGUE.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigSpinnerLine;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariableString;
import fr.zalritia.core.config.variable.instance.RoverCashConfigConstants;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-price preferences: the price list shown beside the sale price in the catalogue (none by
 * default).
 */
public class RCPreferencesTarification extends ConfigurationVariableBlocWindow {

    public RCPreferencesTarification(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        // The title uses the same string resource as the bloc built in getConfigBlocs, so the
        // window and its bloc share one label.
        super(activity, R.string.config_pref_tarification, windowManager, windowIndex, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        List<ConfigVariable> tarifs = new ArrayList<>();
        // The none entry is added first so it heads the spinner, and its key goes through
        // String.valueOf like the price-list keys, so every choice is compared as a string.
        tarifs.add(new ConfigVariableString(String.valueOf(RoverCashConfigConstants.DISPLAY_TARIF_PAR_DEFAUT), activity.getResources().getString(R.string.config_pref_tarif_aucun)));
        // The list comes back untyped, hence the cast. With no price lists, the spinner offers
        // only the none entry.
        for (Object tarif : UIFront.getListOf(LMBTarifs.class)) {
            tarifs.add(new ConfigVariableString(String.valueOf(((LMBTarifs) tarif).getKeyValue()), tarif.toString()));
        }
        List<ConfigBloc> list = new ArrayList<>();
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_pref_tarification),
                new ConfigSpinnerLine(R.string.config_pref_tarif_catalogue, RoverCashVariableInstance.DISPLAY_TARIF_CATALOGUE, tarifs)));
        return list;
    }
}
