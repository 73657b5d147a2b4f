package fr.zalritia.core.appTemplate;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Modèle d'application choisi pour le compte (variable "application_template", RC_TEMPLATE par
 * défaut). Le mode caisse libre-service (SCO) est un état d'exécution, posé par l'écran affiché.
 */
public enum ApplicationTemplate {
	RC_TEMPLATE,
	GL_TEMPLATE;

	private static volatile boolean scoMode = false;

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

	public static boolean isGL() {
		return getCurrent() == GL_TEMPLATE;
	}

	public static boolean isRC() {
		return getCurrent() == RC_TEMPLATE;
	}

	public static boolean isSCO() {
		return scoMode;
	}

	public static void updateSCOMode(boolean sco, String from) {
		if (scoMode != sco) {
			Log_Dev.general.i(ApplicationTemplate.class, "updateSCOMode", "Mode SCO " + sco + " depuis " + from);
		}
		scoMode = sco;
	}
}
