/*
 * Builds the display-preferences page as a list of config blocs, each a group of check lines that
 * set one variable to one of a fixed set of string values. getConfigBlocs adds a bloc only when
 * its variable can be edited, so the page may hold two, one or no blocs. Each option comes from
 * option, which pairs a value key with a label read from resources, and ConfigVariableCheckLine
 * binds those pairs to the variable. Both blocs refresh when changed, and only the image-size bloc
 * also makes the catalogue re-read its sizes.
 */
package fr.zalritia.commons.activities.configurationsNew.preferences;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigVariableCheckLine;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariableString;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Display preferences: the size of the article pictures in the catalogue and the way the catalogue
 * is browsed. Both are single-choice groups over the values accepted by their variable.
 */
public class PreferencesScreenDisplay extends ConfigurationVariableBlocWindow {

    public PreferencesScreenDisplay(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        super(activity, R.string.config_affichage, windowManager, windowIndex, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        // The order of the additions is the order on screen, image size first. When neither
        // variable is editable the list is returned empty.
        List<ConfigBloc> list = new ArrayList<>();
        if (RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE.canBeEdit()) {
            list.add(getImageSizeBloc());
        }
        if (RoverCashVariableInstance.ROVERCASH_CATALOGUE_MODE_NAVIGATION.canBeEdit()) {
            list.add(getNavigationBloc());
        }
        return list;
    }

    /**
     * Six choices, from no picture up to very big, in this order. Hiding pictures is one of the
     * sizes here rather than a separate switch.
     */
    protected ConfigBloc getImageSizeBloc() {
        List<ConfigVariable> lines = new ArrayList<>();
        lines.add(option("rovercash_no_article_image", R.string.config_image_aucune));
        lines.add(option("rovercash_article_image_size_very_small", R.string.config_image_tres_petite));
        lines.add(option("rovercash_article_image_size_small", R.string.config_image_petite));
        lines.add(option("rovercash_article_image_size_medium", R.string.config_image_moyenne));
        lines.add(option("rovercash_article_image_size_big", R.string.config_image_grande));
        lines.add(option("rovercash_article_image_size_very_big", R.string.config_image_tres_grande));
        return new ConfigBloc<>(
                activity.getResources().getString(R.string.config_taille_images),
                ConfigVariableCheckLine.getConfigCheckLines(RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE, lines)
        ).setRefreshOnChanged().setOnListener(new ConfigBloc.OnConfigUpdatedListener() {
            // Runs after the image-size variable is changed through this bloc.
            @Override
            public void onConfigUpdated() {
                // The catalogue caches the item size: read it again for the next display.
                CatalogueAffichageParams.notifySizes();
            }
        });
    }

    /**
     * Five navigation modes. Unlike the image-size bloc there is no listener, so nothing in the
     * catalogue is told when this changes.
     */
    protected ConfigBloc getNavigationBloc() {
        List<ConfigVariable> lines = new ArrayList<>();
        lines.add(option("rovercash_catalogue_mode_navigation_categs", R.string.config_navigation_categs));
        lines.add(option("rovercash_catalogue_mode_navigation_favoris", R.string.config_navigation_favoris));
        lines.add(option("rovercash_catalogue_mode_navigation_icones", R.string.config_navigation_icones));
        lines.add(option("rovercash_catalogue_mode_navigation_horizontal", R.string.config_navigation_horizontal));
        lines.add(option("rovercash_catalogue_mode_navigation_dossier", R.string.config_navigation_dossier));
        return new ConfigBloc<>(
                activity.getResources().getString(R.string.config_navigation_catalogue),
                ConfigVariableCheckLine.getConfigCheckLines(RoverCashVariableInstance.ROVERCASH_CATALOGUE_MODE_NAVIGATION, lines)
        ).setRefreshOnChanged();
    }

    /**
     * The label is resolved from the activity's resources when the bloc is built, so the text is
     * fixed for that bloc's lifetime.
     */
    private ConfigVariable option(String key, int labelResId) {
        return new ConfigVariableString(key, activity.getResources().getString(labelResId));
    }
}
