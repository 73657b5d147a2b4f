package fr.zalritia.rovercash;

import fr.zalritia.core.ApplicationInitializer;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.profile.RoverCashProfile;

/**
 * Startup of a profile: a profile linked to a back office gets the message daemons, the others
 * (demo, lite, anonymous) run without a connector.
 */
public class RCInitialiser extends ApplicationInitializer {

    @Override
    public ConnecteurManager getConnecteurManager(RoverCashProfile currentProfile) {
        return currentProfile != null && currentProfile.isLMBProfile() ? new LMBDaemonManager() : null;
    }
}
