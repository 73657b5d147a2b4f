package fr.zalritia.core;

import android.content.Context;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.Limitable;

import java.time.LocalDateTime;

/**
 * Licence de l'application. Elle n'est lue que dans la variable "licence" reçue de la
 * configuration du compte ; sans elle l'application reste en licence découverte, avec les
 * limites de création de cette licence.
 */
public class RoverCashLicense {

	/** Licences par niveau croissant ; starter, standard et plus existent en deux gammes. */
	public enum Licences {
		decouverte(0, "Découverte"),
		rc_starter(1, "Starter"),
		ak_starter(1, "Starter"),
		rc_standard(2, "Standard"),
		ak_standard(2, "Standard"),
		oem(2, "OEM"),
		rc_plus(3, "Plus"),
		ak_plus(3, "Plus");

		private final int level;
		private final String displayName;

		Licences(int level, String displayName) {
			this.level = level;
			this.displayName = displayName;
		}

		public int getLevel() {
			return level;
		}

		public static Licences fromString(String value) {
			for (Licences licence : values()) {
				if (licence.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
					return licence;
				}
			}
			return decouverte;
		}
	}

	/** Cas gérés seulement à partir d'une licence donnée. */
	public enum Cas {
		CLOTURE(Licences.rc_starter),
		EXPORTS(Licences.rc_standard),
		CREATION_NON_PAIEMENT(Licences.rc_plus);

		private final Licences minimum;

		Cas(Licences minimum) {
			this.minimum = minimum;
		}
	}

	private static RoverCashLicense instance;
	private Licences license = null;

	public static synchronized RoverCashLicense getInstance() {
		if (instance == null) {
			instance = new RoverCashLicense();
		}
		return instance;
	}

	public Licences getLicense() {
		if (license == null) {
			String value = null;
			try {
				value = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LICENCE);
			} catch (Exception e) {
				value = null;
			}
			license = Licences.fromString(value);
		}
		return license;
	}

	public void refreshLicense(String value) {
		license = Licences.fromString(value);
	}

	public String getLicenseName(Context context) {
		return getLicense().displayName;
	}

	public boolean isDecouverte() {
		return getLicense() == Licences.decouverte;
	}

	/** Aucune licence de compte : l'application tourne en découverte. */
	public boolean isRoverCashAnonymous() {
		return isDecouverte();
	}

	/** Une licence liée à un compte. */
	public boolean isLicenseConnected() {
		return !isDecouverte();
	}

	public boolean isRoverCashPro() {
		return isHigherThanOrEqual(Licences.rc_standard);
	}

	public boolean isHigherThan(Licences other) {
		return getLicense().level > other.level;
	}

	public boolean isHigherThanOrEqual(Licences other) {
		return getLicense().level >= other.level;
	}

	public boolean hasToHandle(Cas cas) {
		return isHigherThanOrEqual(cas.minimum);
	}

	/** Refuse la création quand la limite de la licence pour ce type d'objet est atteinte. */
	public boolean userIsAllowedToCreate(Limitable limitable) {
		return limitable.isAllowToCreate();
	}

	/** Note la date de la connexion. */
	public static void manageDateConnection() {
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.DATE_LAST_LOGIN,
				LMBDateFormatters.getDateTimeFormatterForRequest().format(LocalDateTime.now()));
	}
}
