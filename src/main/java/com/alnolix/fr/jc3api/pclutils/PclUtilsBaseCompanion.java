package com.alnolix.fr.jc3api.pclutils;

/**
 * A PCL companion (terminal reachable over USB, RS232, Bluetooth or IP): its name and whether it
 * is the activated one.
 */
public abstract class PclUtilsBaseCompanion
{
	protected String deviceName_;
	protected boolean activated_;

	public PclUtilsBaseCompanion(String deviceName, boolean activated)
	{
		deviceName_ = deviceName;
		activated_ = activated;
	}

	public String getDeviceName()
	{
		return (deviceName_);
	}

	public void setDeviceName(String deviceName)
	{
		deviceName_ = deviceName;
	}

	public boolean isDeviceActivated()
	{
		return (activated_);
	}

	public void setDeviceActivated(boolean activated)
	{
		activated_ = activated;
	}

	/** Text shown to choose the companion. */
	public abstract String getDeviceDescription();
}
