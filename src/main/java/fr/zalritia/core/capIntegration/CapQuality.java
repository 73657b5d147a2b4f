package fr.zalritia.core.capIntegration;

/**
 * Code qualité d'une donnée de contact validée par le service d'adresses : une lettre par
 * contrôle, "X" pour un contrôle non fait.
 */
public class CapQuality {

	private final String code;

	public CapQuality(String code) {
		this.code = code == null ? "" : code;
	}

	public String getCode() {
		return code;
	}

	/** Vrai quand aucun contrôle n'a été fait. */
	public boolean isUnchecked() {
		return code.replace("X", "").isEmpty();
	}

	@Override
	public String toString() {
		return code;
	}
}
