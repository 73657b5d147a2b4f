package fr.zalritia.core.appTemplate;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Flavour of the app given by the account (APPLICATION_TEMPLATE): the till (RC) or the GL one;
 * the self-checkout (SCO) mode runs over either when the shop enables it.
 */
public enum ApplicationTemplate {
    RC_TEMPLATE,
    GL_TEMPLATE;

    /** Self-checkout mode in force; null until set, then read from the start setting. */
    private static Boolean scoMode;

    /**
     * The template stored in the settings; RC when none or unknown.
     */
    public static ApplicationTemplate getCurrent() {
        try {
            return valueOf(RoverCashVariableInstance.APPLICATION_TEMPLATE.get());
        } catch (Exception e) {
            return RC_TEMPLATE;
        }
    }

    public static void setTemplate(ApplicationTemplate template) {
        RoverCashVariableInstance.APPLICATION_TEMPLATE.set(template.name());
    }

    public static boolean isRC() {
        return getCurrent() == RC_TEMPLATE;
    }

    public static boolean isGL() {
        return getCurrent() == GL_TEMPLATE;
    }

    /**
     * True while the self-checkout mode is on; it needs MODE_SCO.
     */
    public static boolean isSCO() {
        if (!RoverCashVariableInstance.MODE_SCO.get()) {
            return false;
        }
        if (scoMode == null) {
            scoMode = RoverCashVariableInstance.START_MODE_SCO.get();
        }
        return scoMode;
    }

    /**
     * Turns the self-checkout mode on or off; from names the caller in the log.
     */
    public static void updateSCOMode(boolean sco, String from) {
        scoMode = sco && RoverCashVariableInstance.MODE_SCO.get();
        Log_Dev.sco.i(ApplicationTemplate.class, "updateSCOMode", "SCO " + scoMode + " (" + from + ")");
    }
}
