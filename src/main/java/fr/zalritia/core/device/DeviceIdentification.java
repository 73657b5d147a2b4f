package fr.zalritia.core.device;

/**
 * Identifiant physique d'un appareil (étiquette code-barres, QR code ou puce NFC collée dessus),
 * qui permet de le choisir en le scannant.
 */
public class DeviceIdentification {

	public enum DeviceIdentificationType {
		QR_CODE,
		CODE_BARRE,
		NFC,
		UNKNOWN
	}

	private final String value;

	public DeviceIdentification(String value) {
		this.value = value == null ? "" : value.trim();
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceIdentification && value.equals(((DeviceIdentification) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
