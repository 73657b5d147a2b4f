/*
 * Network address and listening port of a peer; both stay mutable so holders can update them after
 * creation.
 */
package fr.zalritia.core.clientServeur.devices;

/**
 * Appareil joignable sur le réseau : adresse et port d'écoute.
 */
public class WifiDevice {

	protected String ip;
	protected int port;

	public WifiDevice(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isEthernet() {
		return true;
	}
}
