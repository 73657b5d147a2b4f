package fr.zalritia.rovercash;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPPaiementActivity;
import fr.zalritia.rovercash.theme.RCTheme;

/**
 * What differs between the application's flavours: this build is RoverCash, with its theme, its
 * phone payment screen and article creation from the catalogue.
 */
public class FlavorManager {

    public static RCCommons.AppTheme getAppTheme() {
        return RCTheme.create();
    }

    /** The screen that the phone basket's "encaisser" opens. */
    public static Class getClassOnClickEncaissement() {
        return RCPPaiementActivity.class;
    }

    public static boolean isCatalogueAllowArticleCreation() {
        return true;
    }
}
