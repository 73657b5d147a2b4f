package fr.zalritia.core.rfid;

import fr.zalritia.core.comms.Comm;

import org.json.JSONObject;

/**
 * Lecteur RFID enregistré sur la caisse : son nom, sa liaison, et la lecture des étiquettes (une
 * étiquette EPC par ligne reçue).
 */
public abstract class RFIDDevice {

	public interface OnTagRead {
		void onTag(String epc);
	}

	public abstract String getName();

	public boolean isUSB() {
		return false;
	}

	public boolean isBluetooth() {
		return false;
	}

	public boolean isNetwork() {
		return false;
	}

	public String getUsbSerialNumber() {
		return "";
	}

	public String getBluetoothAddress() {
		return "";
	}

	/** Vrai quand le lecteur est joignable. */
	public abstract boolean isPaired();

	/** Ouvre la liaison et fait lire les étiquettes au listener ; false si la liaison échoue. */
	public abstract boolean connect(OnTagRead onTagRead);

	public abstract void disconnect();

	/** Identité du lecteur, pour le retrouver au prochain lancement. */
	public abstract JSONObject toJSON();

	public static RFIDDevice fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		if (RFIDVirtual.TYPE.equals(json.optString("type"))) {
			return new RFIDVirtual();
		}
		return RFIDBasicDevice.read(json);
	}

	public boolean isSame(RFIDDevice other) {
		return other != null && toJSON().toString().equals(other.toJSON().toString());
	}

	/** Lit la liaison et découpe ce qui arrive en étiquettes (une par ligne). */
	protected static Comm.IComm lineReader(final OnTagRead onTagRead) {
		final StringBuilder buffer = new StringBuilder();
		return new Comm.IComm() {
			@Override
			public void onRead(String message) {
				buffer.append(message);
				int end;
				while ((end = indexOfLineEnd(buffer)) >= 0) {
					String tag = buffer.substring(0, end).trim();
					buffer.delete(0, end + 1);
					if (!tag.isEmpty()) {
						onTagRead.onTag(tag);
					}
				}
			}
		};
	}

	private static int indexOfLineEnd(StringBuilder buffer) {
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == '\n' || buffer.charAt(i) == '\r') {
				return i;
			}
		}
		return -1;
	}
}
