/*
 * Companion record for a wired device that adds a port and an optional symbolic port to the base
 * name and activation flag. It offers two text forms: a short description for display and a longer
 * line for logs. The RS232 companion inherits these fields and overrides only the log line.
 */
package com.alnolix.fr.jc3api.pclutils;

public class PclUtilsUsbCompanion extends PclUtilsBaseCompanion
{
	/**
	 * Holds the Android USB device name for USB companions and the serial port path for RS232
	 * ones, as filled in by the Android utilities.
	 */
	protected String devicePort_;
	protected String deviceSymbPort_;

	public PclUtilsUsbCompanion(String deviceName, String devicePort, String deviceSymbPort, boolean activated)
	{
		super(deviceName, activated);
		devicePort_ = devicePort;
		deviceSymbPort_ = deviceSymbPort;
	}

	/**
	 * Leaves the symbolic port null.
	 */
	public PclUtilsUsbCompanion(String deviceName, String devicePort, boolean activated)
	{
		this(deviceName, devicePort, null, activated);
	}

	/**
	 * Skips a port or symbolic port that is null or empty, e.g. name "X", port "P" and symbolic
	 * port "S" give "X - P (symb. S)", while "X" with both empty gives just "X".
	 */
	public String getDeviceDescription()
	{
		String strText = getDeviceName();

		if ((getDevicePort() != null) && (getDevicePort().length() > 0))
		{
			strText += " - " + getDevicePort();
		}

		if ((getDeviceSymbPort() != null) && (getDeviceSymbPort().length() > 0))
		{
			strText += " (symb. " + getDeviceSymbPort() + ")";
		}
		return (strText);
	}

	/**
	 * Unlike getDeviceDescription, only null fields are skipped here, so an empty port still
	 * prints as "port `'".
	 */
	public String toString()
	{
		String strText = null;

		strText = "Plugged USB companion `" + getDeviceName() + "', ";

		if (getDevicePort() != null)
		{
			strText += "port `" + getDevicePort() + "', ";
		}

		if (getDeviceSymbPort() != null)
		{
			strText += "symbolic port `" + getDeviceSymbPort() + "', ";
		}

		strText += "activated : " + (isDeviceActivated() ? "yes" : "no");

		return (strText);
	}

	public String getDevicePort()
	{
		return (devicePort_);
	}

	public void setDevicePort(String devicePort)
	{
		devicePort_ = devicePort;
	}

	public String getDeviceSymbPort()
	{
		return (deviceSymbPort_);
	}

	public void setDeviceSymbPort(String deviceSymbPort)
	{
		deviceSymbPort_ = deviceSymbPort;
	}
}
