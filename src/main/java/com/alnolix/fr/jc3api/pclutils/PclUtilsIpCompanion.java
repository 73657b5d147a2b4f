/*
 * Describes an IP companion. The constructor stores the IP address, MAC address and SSL flag, and
 * the base class keeps the name and activation state. The description shown when choosing a
 * companion joins only the name and the IP address. toString also reports the MAC address, the SSL
 * flag and the activation state.
 */
package com.alnolix.fr.jc3api.pclutils;

/**
 * An IP companion: its IP and MAC addresses and whether the link uses SSL.
 */
public class PclUtilsIpCompanion extends PclUtilsBaseCompanion
{
	protected String deviceIpAddress_;
	protected String deviceMacAddress_;
	protected boolean ssl_;

	public PclUtilsIpCompanion(String deviceName, String deviceIpAddress, String deviceMacAddress, boolean ssl, boolean activated)
	{
		super(deviceName, activated);
		deviceIpAddress_ = deviceIpAddress;
		deviceMacAddress_ = deviceMacAddress;
		ssl_ = ssl;
	}

	public String getDeviceIpAddress()
	{
		return (deviceIpAddress_);
	}

	public String getDeviceMacAddress()
	{
		return (deviceMacAddress_);
	}

	public boolean isDeviceSsl()
	{
		return (ssl_);
	}

	public String getDeviceDescription()
	{
		return getDeviceName() + " - " + getDeviceIpAddress();
	}

	public String toString()
	{
		return "IP companion `" + getDeviceName() + "', IP `" + getDeviceIpAddress() + "', MAC `" + getDeviceMacAddress()
				+ "', SSL : " + (isDeviceSsl() ? "yes" : "no") + ", activated : " + (isDeviceActivated() ? "yes" : "no");
	}
}
