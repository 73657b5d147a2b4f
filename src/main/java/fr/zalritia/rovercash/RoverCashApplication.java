/*
 * Supplies app-specific settings to AbstractApplication through overrides: the theme from
 * FlavorManager, a certification number, the minimum allowed version, the UUID type, the bundled
 * database path, the application name and the CoreInjector. The base class decides when each
 * getter is called.
 */
package fr.zalritia.rovercash;

import android.content.Context;

import fr.zalritia.commons.AbstractApplication;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.config.manager.LMBVersionning;

public class RoverCashApplication extends AbstractApplication {
    private static final String RC_KEY_NAME = "RoverCash";
    /**
     * Relative path handed to the base class as the base database location.
     */
    private static final String BASE_DB_PATH = "database/base_rcv5.db";

    @Override
	protected RCCommons.AppTheme getAppTheme() {
        return FlavorManager.getAppTheme();
    }

    @Override
    public String getNumCertification() {
    	return "0121";
    }

    @Override
    protected LMBVersionning.Version getMinVersionAllowed() {
        // Builds a new Version object from this string on every call.
        return new LMBVersionning.Version("8.25.24");
    }

    @Override
    protected LMBUUID getLMBUuid() {
        return new LMBUUID.RCUUID();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected String getBaseDbPath() {
        return BASE_DB_PATH;
    }

    @Override
    protected String getApplicationName() {
        return RC_KEY_NAME;
    }

    @Override
    protected CoreInjector getCoreInjector() {
        // A fresh RCInjector is returned on each call.
        return new RCInjector();
    }
}
