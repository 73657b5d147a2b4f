/*
 * RS232 variant of the USB companion that reuses the name, port and symbolic port fields and
 * changes only the text of its log description.
 */
package com.alnolix.fr.jc3api.pclutils;

public class PclUtilsRs232Companion extends PclUtilsUsbCompanion
{
	public PclUtilsRs232Companion(String deviceName, String devicePort, String deviceSymbPort, boolean activated)
	{
		super(deviceName, devicePort, deviceSymbPort, activated);
	}

	public PclUtilsRs232Companion(String deviceName, String devicePort, boolean activated)
	{
		super(deviceName, devicePort, activated);
	}

	/**
	 * Always prints the port, even when it is null, and adds the symbolic port only when it is
	 * set; e.g. name "X", port "/dev/ttyS0", not activated gives "RS232 companion `X', port
	 * `/dev/ttyS0', activated : no".
	 */
	public String toString()
	{
		String strText = null;

		strText = "RS232 companion `" + getDeviceName() + "', ";
		strText += "port `" + getDevicePort() + "', ";

		if (getDeviceSymbPort() != null)
		{
			strText += "symbolic port `" + getDeviceSymbPort() + "', ";
		}

		strText += "activated : " + (isDeviceActivated() ? "yes" : "no");

		return (strText);
	}
}
