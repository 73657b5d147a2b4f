/*
 * Holds one device entry: name, port, MAC and IP address, and an activation flag kept as a
 * nullable Boolean. isActivated treats a null flag as false, and toString leaves out port, MAC and
 * IP when they are null.
 */
package com.alnolix.fr.jsonc3api;

public class PclDevice {
	
	private String  name;
	private String  port;
	private String  macAddress;
	private String  ipAddress;
	private Boolean activated;

	public String getName() { return this.name; }
	public void setName(final String NEW_VALUE) { this.name = NEW_VALUE; }
	
	public String getPort() { return this.port; }
	public void setPort(final String NEW_VALUE) { this.port = NEW_VALUE; }
	
	public String getMacAddress() { return this.macAddress; }
	public void setMacAddress(final String NEW_VALUE) { this.macAddress = NEW_VALUE; }
	
	public String getIpAddress() { return this.ipAddress; }
	public void setIpAddress(final String NEW_VALUE) { this.ipAddress = NEW_VALUE; }
	
	public Boolean getActivated() { return this.activated; }
	public void setActivated(final Boolean NEW_VALUE) { this.activated = NEW_VALUE; }
	
	public boolean isActivated() {
		return (this.getActivated() != null) && (this.getActivated()); 
	}
	/**
	 * The cast makes this call the Boolean overload instead of itself, so the primitive is boxed
	 * and stored.
	 */
	public void setActivated(final boolean NEW_VALUE) { this.setActivated((Boolean)NEW_VALUE); }
	
	/**
	 * Generate a description of the object
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PCL device `" + this.getName() + "'");
		sb.append(", activated : " + (this.isActivated() ? "yes" : "no"));
		if (this.getPort() != null) {
			sb.append(", Port `" + this.getPort() + "'");
		}
		if (this.getMacAddress() != null) {
			sb.append(", MAC `" + this.getMacAddress() + "'");
		}
		if (this.getIpAddress() != null) {
			sb.append(", IP `" + this.getIpAddress() + "'");
		}
		return sb.toString();
	}

}
