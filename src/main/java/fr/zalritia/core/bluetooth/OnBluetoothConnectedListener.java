package fr.zalritia.core.bluetooth;

/**
 * Suivi de la connexion à un appareil Bluetooth.
 */
public interface OnBluetoothConnectedListener {
	void onConnecting(String deviceName);

	void onConnected(String deviceName);

	void onDisconnected(String deviceName);

	void onConnectionFailed(String macAddress);
}
