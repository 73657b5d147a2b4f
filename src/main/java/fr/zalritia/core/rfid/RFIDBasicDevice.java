/*
 * Describes a reader by link type, display name, address and port, the four fields that toJSON
 * writes and read takes back. getComm creates the Comm link from these fields on first use.
 * disconnect drops the link, so a later connect builds a fresh one. connect opens the link and
 * hands its incoming text to lineReader, which splits it into tags.
 */
package fr.zalritia.core.rfid;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import fr.zalritia.core.comms.Comm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecteur RFID relié en USB (par son numéro de série), en Bluetooth (par son adresse) ou en réseau
 * (ip et port), qui envoie chaque étiquette lue sur une ligne.
 */
public class RFIDBasicDevice extends RFIDDevice {

	private final Comm.Type type;
	private final String name;
	private final String address;
	private final int port;
	private Comm comm;

	public RFIDBasicDevice(UsbDevice device) {
		// The product name is preferred, with the system device name used when it is null; the
		// serial number serves as the address.
		this(Comm.Type.USB, device.getProductName() == null ? device.getDeviceName() : device.getProductName(), device.getSerialNumber(), 0);
	}

	public RFIDBasicDevice(BluetoothDevice device) {
		this(Comm.Type.BLUETOOTH, device.getName(), device.getAddress(), 0);
	}

	public RFIDBasicDevice(String ip, int port) {
		// A network reader is named ip:port and keeps the ip as its address.
		this(Comm.Type.NETWORK, ip + ":" + port, ip, port);
	}

	private RFIDBasicDevice(Comm.Type type, String name, String address, int port) {
		this.type = type;
		this.name = name == null ? "" : name;
		this.address = address;
		this.port = port;
	}

	static RFIDBasicDevice read(JSONObject json) {
		try {
			// A missing type makes getString throw and an unknown one makes valueOf throw, both
			// giving null; missing name, address or port fall back to the optString and optInt
			// defaults.
			Comm.Type type = Comm.Type.valueOf(json.getString("type"));
			return new RFIDBasicDevice(type, json.optString("name"), json.optString("address"), json.optInt("port"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type.name());
			json.put("name", name);
			json.put("address", address);
			json.put("port", port);
		} catch (JSONException ignored) {
		}
		return json;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isUSB() {
		return type == Comm.Type.USB;
	}

	@Override
	public boolean isBluetooth() {
		return type == Comm.Type.BLUETOOTH;
	}

	@Override
	public boolean isNetwork() {
		return type == Comm.Type.NETWORK;
	}

	@Override
	public String getUsbSerialNumber() {
		return isUSB() ? address : "";
	}

	@Override
	public String getBluetoothAddress() {
		return isBluetooth() ? address : "";
	}

	private Comm getComm() {
		if (comm == null) {
			// Network links are built from ip and port; USB and Bluetooth links from the type and
			// the serial number or address.
			comm = isNetwork() ? new Comm(address, port) : new Comm(type, address);
		}
		return comm;
	}

	@Override
	public boolean isPaired() {
		// A network reader counts as reachable without opening a link; other readers ask the link,
		// which getComm creates if needed.
		return isNetwork() || getComm().isPaired();
	}

	@Override
	public boolean connect(OnTagRead onTagRead) {
		try {
			if (!getComm().connect()) {
				return false;
			}
			getComm().read(lineReader(onTagRead));
			return true;
		} catch (Exception e) {
			// Any exception while connecting or starting the read is logged and reported as a
			// failed connection.
			RFID.log("RFIDBasicDevice :: connect : " + e.getMessage());
			return false;
		}
	}

	@Override
	public void disconnect() {
		if (comm != null) {
			comm.stop();
			// Clearing comm makes the next getComm build a new link.
			comm = null;
		}
	}
}
