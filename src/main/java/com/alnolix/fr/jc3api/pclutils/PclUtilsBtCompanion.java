/*
 * Describes a paired Bluetooth companion by its name and address. The description shown when
 * choosing a companion joins the name and address as "name - address". toString also reports
 * whether the companion is activated, as yes or no.
 */
package com.alnolix.fr.jc3api.pclutils;

/**
 * A Bluetooth companion, known by its device address.
 */
public class PclUtilsBtCompanion extends PclUtilsBaseCompanion
{
	protected String deviceAddress_;

	public PclUtilsBtCompanion(String deviceName, String deviceAddress, boolean activated)
	{
		super(deviceName, activated);
		deviceAddress_ = deviceAddress;
	}

	public String getDeviceAddress()
	{
		return (deviceAddress_);
	}

	public String getDeviceDescription()
	{
		return getDeviceName() + " - " + getDeviceAddress();
	}

	public String toString()
	{
		return "Paired BT companion `" + getDeviceName() + "', address `" + getDeviceAddress() + "', activated : " + (isDeviceActivated() ? "yes" : "no");
	}
}
