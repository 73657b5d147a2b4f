/*
 * Android implementation of the PCL companion utilities: it wraps one lazily created PclUtilities
 * instance and turns its Bluetooth, USB, RS232 and IP terminal records into this package's
 * companion objects. The listing and activation methods reach the library through getPclUtils(),
 * so the Android context and the pairing file from params_ must be available by the first such
 * call. Listing methods return arrays or null, logging activated entries at info level and the
 * others at debug level. Activation methods return true only when the library call yields 0. The
 * activated-companion query classifies its result as Bluetooth, IP or USB from the text format
 * alone.
 */
package com.alnolix.fr.jc3api.pclutils;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroid;
import com.alnolix.pclutilities.PclUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PclUtilsInterfaceAndroid extends PclUtilsInterface
{
	/**
	 * Android context that supplies the package name and is handed to the library when it is
	 * created.
	 */
	protected Context context_;
	/**
	 * Null until the first getPclUtils() call, then reused for the lifetime of this object.
	 */
	protected PclUtilities pclUtils_;

	/**
	 * Stores the context only and does not build the library object, so a missing package name or
	 * pairing file surfaces later as an exception from getPclUtils().
	 */
	public PclUtilsInterfaceAndroid(final JC3ApiInterface.JC3ApiCallbacks csdkCallbacks, final JC3ApiParams params,
									final Logger logger, final Context context)
	{
		super(csdkCallbacks, params, logger);

		context_ = context;
		pclUtils_ = null;
	}

	/**
	 * Builds the PclUtilities instance on the first call and returns the cached one afterwards.
	 * Throws IllegalArgumentException when the package name or pairing file is null, so any caller
	 * can fail this way on first use. Vid/Pid authorizations are added only at creation time and
	 * only when the media type is exactly "USB"; later changes to params_ are not applied.
	 */
	protected PclUtilities getPclUtils()
	{
		if (pclUtils_ == null)
		{
			String appPackageName = context_.getPackageName();
			String pairingFile = params_.getPclPairingFile();

			if ((appPackageName == null) || (pairingFile == null))
			{
				throw new IllegalArgumentException("Missing package name or pairing file to instantiate PCL utils!");
			}

			pclUtils_ = new PclUtilities(context_, appPackageName, pairingFile);

			if (params_.getPclMediaType() != null)
			{
				if (params_.getPclMediaType().equals("USB"))
				{
					// Adds Vid/Pid authorizations
					List<int[]> vidPidList = params_.getPclMediaUsbVidPidList();
					if (vidPidList != null)
					{
						// Each entry is read as [vid, pid]. A failed authorization is only logged,
						// and the remaining pairs are still added.
						for (int[] vidPidInt : vidPidList)
						{
							logger_.info("PCL Utils add Vid/Pid : 0x" + LogUtil.getIntToHexStr(vidPidInt[0]) + " / 0x" + LogUtil.getIntToHexStr(vidPidInt[1]));
							if (!pclUtils_.AddAuthorizedVidPid(vidPidInt[0], vidPidInt[1]))
							{
								logger_.warn("Failed to add Vid/Pid !");
							}
						}
					}
				}
			}
		}
		return (pclUtils_);
	}

	@Override
	protected boolean pclUtilsIsPclServiceStarted()
	{
		// Delegates to the PCL API layer with the same params_ and logger_.
		return (PclApiInterfaceAndroid.pclServiceStarted(params_, logger_));
	}

	/**
	 * Copies the library's paired Bluetooth set into an array in iteration order. Returns null
	 * both when the library returns null and when the set is empty, because the array is only
	 * allocated inside the loop.
	 */
	@Override
	public PclUtilsBtCompanion[] pclUtilsGetBtCompanions()
	{
		PclUtilsBtCompanion[] btCompanions = null;
		Set<PclUtilities.BluetoothCompanion> deviceBtCompanions = null;

		deviceBtCompanions = getPclUtils().GetPairedCompanions();
		if (deviceBtCompanions != null)
		{
			int i = 0;
			for (PclUtilities.BluetoothCompanion deviceBtCompanion : deviceBtCompanions)
			{
				if (btCompanions == null)
				{
					// Sized once from the set, so index i, advanced once per element, always fits.
					btCompanions = new PclUtilsBtCompanion[deviceBtCompanions.size()];
				}

				// The name and address come from the wrapped Android BluetoothDevice.
				btCompanions[i] = new PclUtilsBtCompanion(deviceBtCompanion.getBluetoothDevice().getName(), deviceBtCompanion.getBluetoothDevice().getAddress(),
						deviceBtCompanion.isActivated());

				if (logger_ != null)
				{
					if (btCompanions[i].isDeviceActivated())
					{
						logger_.info(btCompanions[i].toString());
					}
					else
					{
						logger_.debug(btCompanions[i].toString());
					}
				}
				++i;
			}
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get paired BT companions !");
			}
		}
		return (btCompanions);
	}

	/**
	 * Returns false without calling the library when btAddress fails JC3ApiUtils.isMAC. Success
	 * means ActivateCompanion returned 0 for the address, in its possibly reformatted form.
	 */
	@Override
	public boolean pclUtilsActivateBtCompanion(String btAddress)
	{
		if (JC3ApiUtils.isMAC(btAddress))
		{
			boolean btActivationOk = false;

			// A MAC address given without separators is converted to the colon-separated form
			if ((btAddress.indexOf(":") == -1) && (btAddress.length() == 12))
			{
				StringBuilder strbMacAddr = new StringBuilder();
				for (int i = 0; i < 6; ++i)
				{
					if (strbMacAddr.length() > 0)
					{
						strbMacAddr.append(":");
					}
					// Takes characters 2i and 2i+1 for i = 0..5, with a colon before every pair
					// except the first; e.g. "001122334455" becomes "00:11:22:33:44:55".
					strbMacAddr.append(btAddress.substring(2 * i, (2 * i) + 2));
				}
				logger_.info("BT Address `" + btAddress + "' converted to `" + strbMacAddr.toString() + "'");
				btAddress = strbMacAddr.toString();
			}
			if (logger_ != null)
			{
				logger_.info("Activating BT companion on address `" + btAddress + "' ...");
			}

			if (getPclUtils().ActivateCompanion(btAddress) == 0)
			{
				btActivationOk = true;
			}

			if (logger_ != null)
			{
				logger_.info("BT companion activation " + (btActivationOk ? "succeeded" : "failed") + " for address `" + btAddress + "' !");
			}
			return (btActivationOk);
		}
		return (false);
	}

	/**
	 * Returns null when pclUtilsCheckPclServiceStarted() reports true, when the library returns
	 * null or an empty set, or when one of the single-device filters below applies. Each element's
	 * port is the Android USB device name.
	 */
	@Override
	public PclUtilsUsbCompanion[] pclUtilsGetUsbCompanions()
	{
		PclUtilsUsbCompanion[] usbCompanions = null;

		if (pclUtilsCheckPclServiceStarted())
		{
			return null;
		}

		Set<PclUtilities.UsbCompanion> deviceUsbCompanions = null;

		if (logger_ != null)
		{
			logger_.info("Looking for plugged USB companions ...");
		}

		deviceUsbCompanions = getPclUtils().getUsbCompanions();
		if (deviceUsbCompanions != null)
		{
			int i = 0;
			for (PclUtilities.UsbCompanion deviceUsbCompanion : deviceUsbCompanions)
			{
				// A single activated companion with an empty name is treated as no USB device plugged
				if ((deviceUsbCompanions.size() == 1) && (deviceUsbCompanion.isActivated()))
				{
					if (deviceUsbCompanion.getName().length() == 0)
					{
						if (logger_ != null)
						{
							logger_.warn("PCL returned a list with a single and empty USB device ! Considering no USB device is plugged (workaround SUPTEL-13052)");
						}
						return (null);
					}
					// A single activated companion named with a Bluetooth MAC address is discarded
					else if (JC3ApiUtils.isMAC(deviceUsbCompanion.getName()))
					{
						if (logger_ != null)
						{
							logger_.warn("PCL returned a list with a single USB device containing a Bluetooth MAC address ! Discarding device");
						}
						return (null);
					}
				}

				// Allocated on the first kept element. Because the filters only apply to a
				// one-element set, any rejection happens before allocation and null is returned.
				if (usbCompanions == null)
				{
					usbCompanions = new PclUtilsUsbCompanion[deviceUsbCompanions.size()];
				}

				// The PCL name becomes the device name, and UsbDevice.getDeviceName() becomes the
				// port shown by toString and getDeviceDescription.
				usbCompanions[i] = new PclUtilsUsbCompanion(deviceUsbCompanion.getName(), deviceUsbCompanion.getUsbDevice().getDeviceName(),
						deviceUsbCompanion.isActivated());

				if (logger_ != null)
				{
					if (usbCompanions[i].isDeviceActivated())
					{
						logger_.info(usbCompanions[i].toString());
					}
					else
					{
						logger_.debug(usbCompanions[i].toString());
					}
				}
				++i;
			}
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get plugged USB companions !");
			}
		}

		return (usbCompanions);
	}

	/**
	 * Maps one Android UsbDevice to a companion and keeps the UsbDevice's own name as the port.
	 * Returns null on the service check or when the library cannot map the device. pclUsbDevice
	 * must not be null, because its name is read for logging before the library call.
	 */
	public PclUtilsUsbCompanion pclUtilsToUsbCompanion(UsbDevice pclUsbDevice)
	{
		PclUtilsUsbCompanion pclUsbCompanion = null;

		if (pclUtilsCheckPclServiceStarted())
		{
			return null;
		}

		PclUtilities.UsbCompanion pclUtilities_UsbCompanion;

		if (logger_ != null)
		{
			logger_.info("Converting USB device `" + pclUsbDevice.getDeviceName() + "' to USB companion ...");
		}

		pclUtilities_UsbCompanion = getPclUtils().getUsbCompanion(pclUsbDevice);
		if (pclUtilities_UsbCompanion != null)
		{
			if (logger_ != null)
			{
				logger_.info("USB device converted to USB companion `" + pclUtilities_UsbCompanion.getName() + "'");
			}

			pclUsbCompanion = new PclUtilsUsbCompanion(pclUtilities_UsbCompanion.getName(), pclUsbDevice.getDeviceName(), pclUtilities_UsbCompanion.isActivated());
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to convert USB device to USB companion !");
			}
		}
		return (pclUsbCompanion);
	}

	/**
	 * Unlike the companion listings, an empty set here yields an empty array; null only comes from
	 * the service check or a null set.
	 */
	public UsbDevice[] pclUtilsGetUsbDevices()
	{
		UsbDevice[] usbDevices = null;

		if (pclUtilsCheckPclServiceStarted())
		{
			return null;
		}

		Set<UsbDevice> deviceUsbDevices = null;

		if (logger_ != null)
		{
			logger_.info("Looking for plugged USB devices ...");
		}

		deviceUsbDevices = getPclUtils().getUsbDevices();
		if (deviceUsbDevices != null)
		{
			usbDevices = deviceUsbDevices.toArray(new UsbDevice[0]);
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get plugged USB devices !");
			}
		}
		return (usbDevices);
	}

	/**
	 * Static pass-through that needs no instance or library object.
	 */
	public static boolean pclUtilsIsIngenicoUsbDevice(UsbDevice usbDevice)
	{
		return (PclUtilities.isIngenicoUsbDevice(usbDevice));
	}

	/**
	 * Activates by the companion's device name, not by its port.
	 */
	@Override
	public boolean pclUtilsActivateUsbCompanion(PclUtilsUsbCompanion usbCompanion)
	{
		return (pclUtilsActivateUsbCompanion(usbCompanion.getDeviceName()));
	}

	/**
	 * Passes the name straight to the library and succeeds only when activateUsbCompanion returns
	 * 0.
	 */
	@Override
	public boolean pclUtilsActivateUsbCompanion(String usbDeviceName)
	{
		boolean usbActivationOk = false;

		if (logger_ != null)
		{
			logger_.info("Activating USB companion `" + usbDeviceName + "' ...");
		}

		if (getPclUtils().activateUsbCompanion(usbDeviceName) == 0)
		{
			usbActivationOk = true;
		}

		if (logger_ != null)
		{
			logger_.info("USB companion activation " + (usbActivationOk ? "succeeded" : "failed") + " for device `" + usbDeviceName + "' !");
		}
		return (usbActivationOk);
	}

	/**
	 * Converts each serial port through pclUtilsToRs232Companion and skips ports that cannot be
	 * converted. Returns null when no port converts, on the service check, or when the library
	 * returns null.
	 */
	@Override
	public PclUtilsRs232Companion[] pclUtilsGetRs232Companions()
	{
		PclUtilsRs232Companion[] rs232Companions = null;
		List<PclUtilsRs232Companion> rs232CompanionList = null;

		if (pclUtilsCheckPclServiceStarted())
		{
			return null;
		}

		Set<String> rs232Ports = null;

		if (logger_ != null)
		{
			logger_.info("Looking for plugged RS232 companions ...");
		}

		rs232Ports = getPclUtils().getSerialPortDevices();
		if (rs232Ports != null)
		{
			PclUtilsRs232Companion rs232Companion = null;
			for (String rs232Port : rs232Ports)
			{
				// Each conversion also closes the serial port device obtained for it.
				rs232Companion = pclUtilsToRs232Companion(rs232Port);

				if (rs232Companion != null)
				{
					if (rs232CompanionList == null)
					{
						rs232CompanionList = new ArrayList<PclUtilsRs232Companion>();
					}

					rs232CompanionList.add(rs232Companion);

					if (logger_ != null)
					{
						if (rs232Companion.isDeviceActivated())
						{
							logger_.info(rs232Companion.toString());
						}
						else
						{
							logger_.debug(rs232Companion.toString());
						}
					}
				}
			}
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get plugged RS232 companions !");
			}
		}

		if (rs232CompanionList != null)
		{
			rs232Companions = rs232CompanionList.toArray(new PclUtilsRs232Companion[0]);
		}
		return (rs232Companions);
	}

	/**
	 * Converts one serial port path: the PCL name becomes the device name and rs232Port becomes
	 * the port. The library's serial port device is closed right after its name and activation
	 * state are read. This method performs no service check of its own.
	 */
	public PclUtilsRs232Companion pclUtilsToRs232Companion(String rs232Port)
	{
		PclUtilsRs232Companion pclRs232Companion = null;

		PclUtilities.SerialPortCompanion pclUtilities_SerialPortCompanion;

		if (logger_ != null)
		{
			logger_.info("Converting RS232 device `" + rs232Port + "' to RS232 companion ...");
		}

		pclUtilities_SerialPortCompanion = getPclUtils().getSerialPortCompanion(rs232Port);
		if (pclUtilities_SerialPortCompanion != null)
		{
			if (logger_ != null)
			{
				logger_.info("RS232 device converted to RS232 companion `" + pclUtilities_SerialPortCompanion.getName() + "'");
			}

			pclRs232Companion = new PclUtilsRs232Companion(pclUtilities_SerialPortCompanion.getName(), rs232Port, pclUtilities_SerialPortCompanion.isActivated());
			pclUtilities_SerialPortCompanion.getSerialPortDevice().close();
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to convert RS232 device to RS232 companion !");
			}
		}
		return (pclRs232Companion);
	}

	@Override
	public boolean pclUtilsActivateRs232Companion(PclUtilsRs232Companion rs232Companion)
	{
		return (pclUtilsActivateRs232Companion(rs232Companion.getDeviceName()));
	}

	@Override
	public boolean pclUtilsActivateRs232Companion(String rs232DeviceName)
	{
		PclUtilsRs232Companion rs232Companions[];
		boolean rs232ActivationOk = false;

		if (logger_ != null)
		{
			logger_.info("Activating RS232 companion `" + rs232DeviceName + "' ...");
		}

		// Re-enumerates every RS232 companion, so all ports are probed again. The first one whose
		// device name equals rs232DeviceName is activated through its port, and the loop stops
		// there whether or not activation succeeds.
		rs232Companions = pclUtilsGetRs232Companions();
		if ((rs232Companions != null) && (rs232Companions.length > 0))
		{
			for (PclUtilsRs232Companion rs232Companion : rs232Companions)
			{
				if (rs232DeviceName.equals(rs232Companion.getDeviceName()))
				{
					// The communication port is passed first, the device name second
					if (getPclUtils().activateSerialPortCompanion(rs232Companion.getDevicePort(), rs232DeviceName) == 0)
					{
						rs232ActivationOk = true;
					}
					break;
				}
			}
		}

		if (logger_ != null)
		{
			logger_.info("RS232 companion activation " + (rs232ActivationOk ? "succeeded" : "failed") + " for device `" + rs232DeviceName + "' !");
		}
		return (rs232ActivationOk);
	}

	/**
	 * Null and empty sets are logged differently, but both return null. Otherwise the array is
	 * sized from the set and filled in iteration order.
	 */
	@Override
	public PclUtilsIpCompanion[] pclUtilsGetIpCompanions()
	{
		PclUtilsIpCompanion[] ipCompanions = null;

		if (pclUtilsCheckPclServiceStarted())
		{
			return null;
		}

		Set<PclUtilities.IpTerminal> pclUtilities_IpCompanions;

		pclUtilities_IpCompanions = getPclUtils().getIPTerminals();
		if ((pclUtilities_IpCompanions != null) && (pclUtilities_IpCompanions.size() > 0))
		{
			PclUtilsIpCompanion ipCompanion = null;
			int i = 0;

			for (PclUtilities.IpTerminal pclUtilities_IpCompanion : pclUtilities_IpCompanions)
			{
				if (ipCompanions == null)
				{
					ipCompanions = new PclUtilsIpCompanion[pclUtilities_IpCompanions.size()];
				}

				// SSL counts as on only when the library reports exactly 1.
				ipCompanion = new PclUtilsIpCompanion(pclUtilities_IpCompanion.getName(), pclUtilities_IpCompanion.getIp(), pclUtilities_IpCompanion.getMac(),
						(pclUtilities_IpCompanion.getSsl() == 1),
						pclUtilities_IpCompanion.isActivated());
				ipCompanions[i] = ipCompanion;

				if (logger_ != null)
				{
					if (ipCompanions[i].isDeviceActivated())
					{
						logger_.info(ipCompanions[i].toString());
					}
					else
					{
						logger_.debug(ipCompanions[i].toString());
					}
				}
				++i;
			}
		}
		// An empty set means no terminal was discovered
		else if (pclUtilities_IpCompanions != null)
		{
			if (logger_ != null)
			{
				logger_.warn("No IP terminals discovered !");
			}
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get IP terminals !");
			}
		}
		return (ipCompanions);
	}

	/**
	 * Returns false without calling the library when name, MAC and IP are all null or empty. The
	 * log label uses the first non-null field among name, MAC and IP, which may be an empty
	 * string. All three identifiers, plus SSL as 1 or 0, go to the library in a new IpTerminal,
	 * and success means 0.
	 */
	@Override
	public boolean pclUtilsActivateIpCompanion(PclUtilsIpCompanion ipCompanion)
	{
		boolean ipActivationOk = false;
		String infoText = null;

		if (((ipCompanion.getDeviceName() == null) || (ipCompanion.getDeviceName().length() == 0)) &&
				((ipCompanion.getDeviceMacAddress() == null) || (ipCompanion.getDeviceMacAddress().length() == 0)) &&
				((ipCompanion.getDeviceIpAddress() == null) || (ipCompanion.getDeviceIpAddress().length() == 0)))
		{
			if (logger_ != null)
			{
				logger_.error("Impossible to activate IP companion (identification missing)");
			}
			return (false);
		}

		if (ipCompanion.getDeviceName() != null)
		{
			infoText = "name `" + ipCompanion.getDeviceName() + "'";
		}
		else if (ipCompanion.getDeviceMacAddress() != null)
		{
			infoText = "MAC address `" + ipCompanion.getDeviceMacAddress() + "'";
		}
		else if (ipCompanion.getDeviceIpAddress() != null)
		{
			infoText = "IP address `" + ipCompanion.getDeviceIpAddress() + "'";
		}

		if (logger_ != null)
		{
			logger_.info("Activating IP companion with " + infoText + " ...");
		}

		PclUtilities prutil = getPclUtils();
		// IpTerminal is an inner class of PclUtilities, so it is created through the instance with
		// prutil.new.
		if (prutil.activateIpTerminal(prutil.new IpTerminal(ipCompanion.getDeviceName(), ipCompanion.getDeviceMacAddress(), ipCompanion.getDeviceIpAddress(),
				(ipCompanion.isDeviceSsl() ? 1 : 0))) == 0)
		{
			ipActivationOk = true;
		}

		if (logger_ != null)
		{
			logger_.info("IP companion activation " + (ipActivationOk ? "succeeded" : "failed") + " for " + infoText + " !");
		}
		return (ipActivationOk);
	}

	@Override
	public String pclUtilsIpCompanionToPclFormat(PclUtilsIpCompanion ipCompanion)
	{
		// Le format est [NOM TERMINAL]_[IP]_[MAC]_[SSL]
		// [SSL] 1 indique que SSL est actif, 0 sinon
		String pclServiceFormat = "" + ipCompanion.getDeviceName();
		pclServiceFormat += "_";
		pclServiceFormat += ipCompanion.getDeviceIpAddress();
		pclServiceFormat += "_";
		pclServiceFormat += ipCompanion.getDeviceMacAddress();
		pclServiceFormat += "_";
		pclServiceFormat += (ipCompanion.isDeviceSsl() ? "1" : "0");

		return (pclServiceFormat);
	}

	/**
	 * Returns null when there is no underscore or there are fewer than four fields. Fields past
	 * the fourth are ignored, SSL is on only for exactly "1", and the result is always marked
	 * activated.
	 */
	@Override
	public PclUtilsIpCompanion pclUtilsIpCompanionFromPclFormat(String deviceDescr)
	{
		PclUtilsIpCompanion ipCompanion = null;

		// Le format est [NOM TERMINAL]_[IP]_[MAC]_[SSL]
		// [SSL] 1 indique que SSL est actif, 0 sinon
		if (deviceDescr.contains("_"))
		{
			String strDeviceIdsArray[] = deviceDescr.split("_");
			if ((strDeviceIdsArray != null) && (strDeviceIdsArray.length >= 4))
			{
				ipCompanion = new PclUtilsIpCompanion(strDeviceIdsArray[0], strDeviceIdsArray[1], strDeviceIdsArray[2], (strDeviceIdsArray[3].equals("1")), true);
			}
		}
		return (ipCompanion);
	}

	/**
	 * Results come back through the two out-parameters. The buffer is cleared and the first array
	 * slot is reset to UNKNOWN before the query, so that is their state when false is returned.
	 * activatedPclMediaType needs at least one element.
	 */
	@Override
	public boolean pclUtilsGetActivatedCompanion(StringBuffer activatedCompanionDescr, PclMediaTypes[] activatedPclMediaType)
	{
		activatedCompanionDescr.setLength(0);
		activatedPclMediaType[0] = PclMediaTypes.UNKNOWN;

		String strActivatedCompanion = getPclUtils().getActivatedCompanion();
		if ((strActivatedCompanion != null) && (strActivatedCompanion.length() > 0))
		{
			activatedCompanionDescr.append(strActivatedCompanion);

			// The order of the checks matters: a MAC address is Bluetooth, text that parses as
			// name_IP_MAC_SSL is IP, and anything else, such as a plain device name, is reported
			// as USB.
			if (JC3ApiUtils.isMAC(strActivatedCompanion))
			{
				activatedPclMediaType[0] = PclMediaTypes.BLUETOOTH;
			}
			else if (pclUtilsIpCompanionFromPclFormat(strActivatedCompanion) != null)
			{
				activatedPclMediaType[0] = PclMediaTypes.IP;
			}
			else
			{
				activatedPclMediaType[0] = PclMediaTypes.USB;
			}

			if (logger_ != null)
			{
				logger_.info("Currently activated companion `" + activatedCompanionDescr.toString() + "' - PCL Media type " + activatedPclMediaType[0].toString());
			}
			return (true);
		}
		else
		{
			if (logger_ != null)
			{
				logger_.warn("Failed to get activated companion !");
			}
		}
		return (false);
	}

	
}
