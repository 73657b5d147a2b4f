/*
 * Builds the catalogue settings window as one block of three on/off lines. Each line ties a label
 * to a RoverCash variable that sets part of an article's display: stock, the add-to-basket button
 * and the rating stars. The base window reads getConfigBlocs to build and save the settings.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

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
 * Catalogue settings: what an article's tile shows (stock, add-to-basket button, rating).
 */
public class RCConfigCatalogueWindow extends ConfigurationVariableBlocWindow {

    public RCConfigCatalogueWindow(Activity activity, ConfigurationWindowManager windowManager) {
        // Passes 0 and null where the preferences windows pass their windowIndex and null.
        super(activity, R.string.catalog, windowManager, 0, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        // The order of the list is the order in which the toggles appear in the block.
        List<ConfigLine> lines = new ArrayList<>();
        lines.add(new ConfigToggleLine(activity, R.string.config_catalogue_afficher_stock, RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_STOCK_ACTIVE));
        lines.add(new ConfigToggleLine(activity, R.string.config_catalogue_afficher_ajout_panier, RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_ADD_TO_CART_ACTIVE));
        lines.add(new ConfigToggleLine(activity, R.string.config_catalogue_afficher_notes, RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_STAR_ACTIVE));
        List<ConfigBloc> list = new ArrayList<>();
        // A single block, titled by the display heading, holds all three toggles.
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_catalogue_affichage), lines));
        return list;
    }
}
