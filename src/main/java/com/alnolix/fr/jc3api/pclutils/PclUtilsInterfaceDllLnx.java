/*
 * Bridges a Linux PCL utilities native library through JNA. It loads one library handle on first
 * use, lists USB, RS232 and IP companions by having the library fill native buffers, reads those
 * buffers back as fixed-layout structures, and activates a companion or reports which one is
 * active. The two structure classes mirror the native records, and byte2String and string2Byte
 * convert between Java strings and zero-terminated byte arrays for them. Every native operation
 * gets the library through getInstance, which writes a properties file into the working directory
 * before loading. The USB, RS232 and IP list methods each retry their native query up to three
 * times, one second apart.
 */
package com.alnolix.fr.jc3api.pclutils;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class PclUtilsInterfaceDllLnx extends PclUtilsInterface
							     implements JC3ApiConstants //TODO : split jc3api
{
	/**
	 * Zero byte used both to clear the structure arrays and as the string terminator that
	 * byte2String searches for.
	 */
	public static final byte BYTE_NULL = (byte)0;
	public static final char CHAR_NULL = (char)0;
	/**
	 * Byte capacities of the fixed native arrays below; each includes the terminator, so an IP
	 * address may hold at most 19 characters.
	 */
	public static final int DEVICE_IP_ADDRESS_SIZE = 20;
	public static final int DEVICE_MAC_ADDRESS_SIZE = 20;
	public static final int DEVICE_NAME_SIZE = 248;
	public static final int DEVICE_PORT_SIZE = 16;

	public PclUtilsInterfaceDllLnx(JC3ApiInterface.JC3ApiCallbacks jc3apiCallbacks,
								   JC3ApiParams jc3apiParams,
								   Logger logger) 
	{
		super(jc3apiCallbacks, jc3apiParams, logger);
	}
	
	/**
	 * JNA mirror of one native IP companion record; instances are either filled from Java by
	 * class2Struct before activation or mapped over a library-filled buffer by the Pointer
	 * constructor.
	 */
	public static class IP_COMPANION_INFO_STRUCT extends Structure {
		
		/**
		 * Builds a throwaway instance only to ask JNA for the native record size, padding
		 * included; the IP query multiplies it by an entry count to size its buffer.
		 */
		public static int getSize() {
			return new IP_COMPANION_INFO_STRUCT().size();
		}
		
		/**
		 * Each array is zeroed first, so a null field is sent as an empty string and a shorter new
		 * value leaves no bytes from an earlier one; a value longer than capacity minus one throws
		 * IllegalArgumentException, which keeps room for the terminator that string2Byte appends
		 * (a 19-character IP address fills 20 bytes exactly).
		 */
		public void class2Struct(PclUtilsIpCompanion ipCompanion) {
			Arrays.fill(deviceIpAddress_, BYTE_NULL);
			if (ipCompanion.getDeviceIpAddress() != null) {
				if (ipCompanion.getDeviceIpAddress().length() > deviceIpAddress_.length - 1) {
					throw new IllegalArgumentException("IP Address `"+ipCompanion.getDeviceIpAddress()+"' too long");
				}
				byte[] bytes = string2Byte(ipCompanion.getDeviceIpAddress());
				System.arraycopy(bytes, 0, deviceIpAddress_, 0, bytes.length);
			}
			
			Arrays.fill(deviceMacAddress_, BYTE_NULL);
			if (ipCompanion.getDeviceMacAddress() != null) {
				if (ipCompanion.getDeviceMacAddress().length() > deviceMacAddress_.length - 1) {
					throw new IllegalArgumentException("MAC Address `"+ipCompanion.getDeviceMacAddress()+"' too long");
				}
				byte[] bytes = string2Byte(ipCompanion.getDeviceMacAddress());
				System.arraycopy(bytes, 0, deviceMacAddress_, 0, bytes.length);
			}
			
			deviceActivated_ = ipCompanion.isDeviceActivated();
			
			Arrays.fill(deviceName_, BYTE_NULL);
			if (ipCompanion.getDeviceName() != null) {
				if (ipCompanion.getDeviceName().length() > deviceName_.length - 1) {
					throw new IllegalArgumentException("Device name `"+ipCompanion.getDeviceName()+"' too long");
				}
				byte[] bytes = string2Byte(ipCompanion.getDeviceName());
				System.arraycopy(bytes, 0, deviceName_, 0, bytes.length);
			}
			
			deviceSsl_ = ipCompanion.isDeviceSsl();
		}
		
		/**
		 * JNA lays the fields out natively in exactly this order, so it must match the library's
		 * record layout; renaming a field without updating this list breaks the mapping.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("deviceIpAddress_", "deviceMacAddress_", "deviceActivated_", "deviceName_", "deviceSsl_");
		}
		
		public String getDeviceIpAddress() {
			return byte2String(deviceIpAddress_);
		}

		public String getDeviceMacAddress() {
			return byte2String(deviceMacAddress_);
		}

		public boolean isDeviceActivated() {
			return deviceActivated_;
		}

		public String getDeviceName() {
			return byte2String(deviceName_);
		}

		public boolean isDeviceSsl() {
			return deviceSsl_;
		}

		/**
		 * Public, non-final fields are what JNA maps into native memory; the arrays must keep
		 * these fixed lengths for the record size to match.
		 */
		public byte[] deviceIpAddress_ 		= new byte[DEVICE_IP_ADDRESS_SIZE];
		public byte[] deviceMacAddress_		= new byte[DEVICE_MAC_ADDRESS_SIZE];
		public boolean deviceActivated_;
		public byte[] deviceName_ 			= new byte[DEVICE_NAME_SIZE];
		public boolean deviceSsl_;
		
		public IP_COMPANION_INFO_STRUCT() {
		}

		/**
		 * Maps this structure onto memAddress at the given byte offset and copies the native bytes
		 * into the fields with read(), which replaces the cleared values; callers step the offset
		 * by size() to walk consecutive records.
		 */
		public IP_COMPANION_INFO_STRUCT(Pointer memAddress, int offset) {
			Arrays.fill(deviceIpAddress_, BYTE_NULL);
			Arrays.fill(deviceMacAddress_, BYTE_NULL);
			deviceActivated_ = false;
			Arrays.fill(deviceName_, BYTE_NULL);
			deviceSsl_ = false;
			useMemory(memAddress, offset);
			read();
		}

		/**
		 * Marker subclasses tell JNA to pass the record by value or as a pointer; activation uses
		 * ByReference.
		 */
		public static class ByValue extends IP_COMPANION_INFO_STRUCT implements com.sun.jna.Structure.ByValue {
		}
		public static class ByReference extends IP_COMPANION_INFO_STRUCT implements com.sun.jna.Structure.ByReference {
		}
	}
	
	/**
	 * JNA mirror of one native serial-port companion record, used for both the USB and the RS232
	 * listings; only read from library-filled memory, never written from Java.
	 */
	public static class USB_COMPANION_INFO_STRUCT extends Structure {
		
		/**
		 * Field order defines the native layout and must match the library's record.
		 */
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("deviceComPort_", "deviceActivated_", "deviceName_", "deviceSymbComPort_");
		}
		
		public String getDeviceCOMPort() {
			return byte2String(deviceComPort_);
		}

		public boolean isDeviceActivated() {
			return deviceActivated_;
		}

		public String getDeviceName() {
			return byte2String(deviceName_);
		}

		public String getDeviceSymbCOMPort() {
			return byte2String(deviceSymbComPort_);
		}

		public byte[] deviceComPort_ 		= new byte[DEVICE_PORT_SIZE];
		public boolean deviceActivated_;
		public byte[] deviceName_ 			= new byte[DEVICE_NAME_SIZE];
		public byte[] deviceSymbComPort_	= new byte[DEVICE_PORT_SIZE];
		
		public USB_COMPANION_INFO_STRUCT() {
		}

		/**
		 * Same overlay-and-read pattern as the IP record: the record at offset inside memAddress
		 * is copied into these fields.
		 */
		public USB_COMPANION_INFO_STRUCT(Pointer memAddress, int offset) {
			Arrays.fill(deviceComPort_, BYTE_NULL);
			deviceActivated_ = false;
			Arrays.fill(deviceName_, BYTE_NULL);
			Arrays.fill(deviceSymbComPort_, BYTE_NULL);
			useMemory(memAddress, offset);
			read();
		}

		public static class ByValue extends USB_COMPANION_INFO_STRUCT implements com.sun.jna.Structure.ByValue {
		}
		public static class ByReference extends USB_COMPANION_INFO_STRUCT implements com.sun.jna.Structure.ByReference {
		}
	}

	/**
	 * Returns the bytes before the first zero, decoded with the platform default charset; for
	 * {'A','B',0,...} it yields "AB". An array with no zero at all yields "" rather than the whole
	 * array, so an unterminated native field reads as empty.
	 */
	public static String byte2String(byte[] bArray)
	{
		int len = 0;
		// Calculate length without null chars.
		for (len = 0; len < bArray.length; len++) {
			if (bArray[len] == BYTE_NULL) {
				break;
			}
		}
		// No terminating null char: treated as empty
		if (len == bArray.length) {
			len = 0;
		}
		return new String(bArray, 0, len);
	}
	
	/**
	 * Encodes with the platform default charset and appends one zero byte, so "AB" becomes three
	 * bytes; the native library receives these as C strings.
	 */
	public static byte[] string2Byte(String str)
	{
		byte[] bytes = str.getBytes();
		byte[] bArray = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, bArray, 0, bytes.length);
		bArray[bytes.length] = BYTE_NULL;
		return bArray;
	}

	/**
	 * One library handle shared by every instance of this class, created lazily under the class
	 * lock in getInstance; it stays null until a load succeeds.
	 */
	protected static PclUtilsDllLnx pclUtilsDllLnx_;

	/**
	 * Returns the shared handle, loading it on the first call that finds it null; it returns null
	 * if the properties file cannot be written or if loading throws UnsatisfiedLinkError, and a
	 * later call then tries again.
	 */
	protected PclUtilsDllLnx getInstance()
	{
		synchronized (PclUtilsInterfaceDllLnx.class) {
		if (pclUtilsDllLnx_ == null) {
			String path = params_.getPclDllPath();
			if (logger_ != null) {
				logger_.info("PCL Utils dll path `"+path+"', PCL Utils dll component `"+params_.getPclUtilsDllComponent()+"', CWD `"+CWD+"'");
			}
			FileOutputStream fout = null;
			Writer fwriter = null;
			// The relative name makes FileOutputStream create the file in the process working
			// directory, which is why CWD is logged; it is rewritten on every load attempt.
			final String pclProperties = "pclutilities.properties";
			try {
				fout = new FileOutputStream(pclProperties);
				fwriter = new OutputStreamWriter(fout, JC3ApiParams.getCharset());
				fwriter.write("udevrulename=81-thumbdrive.rules");
				fwriter.write(LS);
				if (logger_ != null) logger_.info(pclProperties+" saved to `"+CWD+"'");
			} catch (IOException ioEx) {
				if (logger_ != null) logger_.error("Failed to create "+pclProperties+" file", ioEx);
				// Returning before the load leaves the handle null, so no native call is made
				// without the properties file in place.
				return null;
			} finally {
				if (fwriter != null) {
					try {
						fwriter.close();
					} catch (IOException ioEx) {
					}
				}
			}

			// Setting jna.library.path affects the whole process and must happen before
			// Native.load so JNA searches the configured directory.
			try {
				// Add custom path to library path
				System.setProperty("jna.library.path", path);

				// FIXME check the library is loaded once for all objects 
				pclUtilsDllLnx_ = Native.load(params_.getPclUtilsDllComponent(), PclUtilsDllLnx.class);
				// Authorized vendor/product ids are registered only for the USB media type, and
				// only right after loading, so they are added once per successful load.
				if (params_.getPclMediaType() != null && params_.getPclMediaType().equals("USB")) {
					//-- Call add vid pid
					List<int[]> vidPids = params_.getPclMediaUsbVidPidList();
					if (vidPids != null) {
						for (int[] vidPid : vidPids) {
							if (logger_ != null) logger_.info("PCL Utils add Vid/Pid : 0x"+LogUtil.getIntToHexStr(vidPid[0])+" / 0x"+LogUtil.getIntToHexStr(vidPid[1]));
							// The int ids are narrowed to short, keeping the low 16 bits; any
							// return other than 1 only logs a warning and the load still counts as
							// done.
							final int ret = pclUtilsDllLnx_.addAuthorizedVidPid((short)vidPid[0], (short)vidPid[1]);
							if (ret != 1) {
								if (logger_ != null) logger_.warn("Failed to add Vid/Pid !");
							}
						}
					}
				}
			} catch (UnsatisfiedLinkError ule) {
				// A failed Native.load never assigns the handle, so it stays null; if the load
				// succeeded and a later id registration throws, the handle is kept.
				if (logger_ != null) logger_.error("Failed to load PCL native library", ule);
			}
			
		}
		return pclUtilsDllLnx_;
		}
	}	

	/**
	 * Turns a native return code into its constant name for log messages only; codes not listed
	 * map to "???".
	 */
	public static String ret2String(int ret)
	{
		String str;
		switch (ret) {
			case PclUtilsDllLnx.ERROR_SUCCESS:
				str = "SUCCESS";
				break;
			case PclUtilsDllLnx.ERROR_NAME_IS_NULL:
				str = "ERROR_NAME_IS_NULL";
				break;
			case PclUtilsDllLnx.ERROR_NOT_ENOUGH_MEMORY:
				str = "ERROR_NOT_ENOUGH_MEMORY";
				break;
			case PclUtilsDllLnx.ERROR_UNABLE_TO_READ_COM_PORT:
				str = "ERROR_UNABLE_TO_READ_COM_PORT";
				break;
			case PclUtilsDllLnx.ERROR_READ_NOTHING:
				str = "ERROR_READ_NOTHING";
				break;
			case PclUtilsDllLnx.ERROR_UNABLE_TO_READ_PROPERTIES_FILE:
				str = "ERROR_UNABLE_TO_READ_PROPERTIES_FILE";
				break;
			case PclUtilsDllLnx.ERROR_UNABLE_TO_WRITE_PROPERTIES_FILE:
				str = "ERROR_UNABLE_TO_WRITE_PROPERTIES_FILE";
				break;
			case PclUtilsDllLnx.ERROR_PCL_UTIL_IP_RECV_ERROR:
				str = "ERROR_PCL_UTIL_IP_RECV_ERROR";
				break;
			case PclUtilsDllLnx.ERROR_NOT_IMPLEMENTED:
				str = "ERROR_NOT_IMPLEMENTED";
				break;
			default:
				str = "???";
				break;
		}
		return str;
	}

	/**
	 * Returns null without querying when pclUtilsCheckPclServiceStarted reports true. Otherwise it
	 * tries up to three times under the instance lock, sleeping one second before the second and
	 * third tries, and stops at the first non-null array. An interrupt during the sleep restores
	 * the interrupt flag and returns the last result, which is null.
	 */
	@Override
	public PclUtilsUsbCompanion[] pclUtilsGetUsbCompanions()
	{
		PclUtilsUsbCompanion[] usbCompanions = null;
		if (pclUtilsCheckPclServiceStarted()) {
			return usbCompanions;
		}
		synchronized (this) {
			int count = 0;
			int countMax = 3;
			while (true) {
				++count;
				if (logger_ != null){
					logger_.warn("PCL Get USB companions, try "+count+"/"+countMax+" ...");
				}
				if (count != 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}

				usbCompanions = pclUtilsGetUsbCompanionsPriv();

				if (usbCompanions != null
					|| count >= countMax) {
					break;
				}
			}
			return usbCompanions;
		}
	}

	/**
	 * Two-call protocol: the first call passes a null buffer so the library reports the needed
	 * byte count in size. Only when it answers ERROR_NOT_ENOUGH_MEMORY with a positive size is a
	 * zeroed buffer of that many bytes allocated and the call repeated. On success, sizeUsed holds
	 * the entry count. Any other outcome returns null.
	 */
	private PclUtilsUsbCompanion[] pclUtilsGetUsbCompanionsPriv()
	{
		PclUtilsUsbCompanion[] usbCompanions = null;
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx == null) {
			return usbCompanions;
		}
		IntBuffer size = IntBuffer.allocate(1);
		size.put(0, 0);
		IntBuffer sizeUsed = IntBuffer.allocate(1);
		sizeUsed.put(0, 0);
		
		// First call without buffer to get the needed size
		Pointer usbBuf = null;
		
		int ret = pclUtilsDllLnx.getUSBDevices(usbBuf, size, sizeUsed);

		if (logger_ != null){
			logger_.debug("getUSBDevices ret = 0x"+LogUtil.getIntToHexStr(ret)+", size = "+size.get(0));
		}
		
		// 2 : ERROR_NOT_ENOUGH_MEMORY
		if (ret == PclUtilsDllLnx.ERROR_NOT_ENOUGH_MEMORY
			&& size.get(0) > 0) {
			// getNativeSize(byte.class) is 1, so the buffer holds exactly the number of bytes the
			// library asked for.
			final int skb = size.get(0) * Native.getNativeSize(byte.class);
			usbBuf = new Memory(skb);
			usbBuf.clear(skb);
			ret = pclUtilsDllLnx.getUSBDevices(usbBuf, size, sizeUsed);
			
			if (logger_ != null){
				logger_.debug("getUSBDevices ret = 0x"+LogUtil.getIntToHexStr(ret)+", "+sizeUsed.get(0)+" entries");
			}
			
			// 1 : SUCCESS
			if (ret == PclUtilsDllLnx.ERROR_SUCCESS
				&& sizeUsed.get(0) > 0) {
				int offset = 0;
				USB_COMPANION_INFO_STRUCT deviceInfo;
				// Records sit back to back; with three entries of record size S they are read at
				// offsets 0, S and 2S, and the array is sized once from the entry count.
				for (int i = 0; i < sizeUsed.get(0); ++i) {
					deviceInfo = new USB_COMPANION_INFO_STRUCT(usbBuf, offset);
					if (usbCompanions == null) {
						usbCompanions = new PclUtilsUsbCompanion[sizeUsed.get(0)];
					}
					usbCompanions[i] = new PclUtilsUsbCompanion(deviceInfo.getDeviceName(),
																	deviceInfo.getDeviceCOMPort(),
																	deviceInfo.getDeviceSymbCOMPort(),
																	deviceInfo.isDeviceActivated());
					if (logger_ != null){
						// Activated companions are logged at info level and the rest at debug, so
						// the active one stands out in normal logs.
						if (usbCompanions[i].isDeviceActivated()) {
							logger_.info(usbCompanions[i].toString());
						} else {
							logger_.debug(usbCompanions[i].toString());
						}
					}
					offset += deviceInfo.size();
				}
			}
		}

		if (usbCompanions == null
			&& logger_ != null){
			logger_.warn("Failed to get USB companions !");
		}
		
		return usbCompanions;
	}
	
	/**
	 * The symbolic port wins when it is non-empty; otherwise the plain device port is used, even
	 * if that is null or empty.
	 */
	@Override
	public boolean pclUtilsActivateUsbCompanion(PclUtilsUsbCompanion usbCompanion)
	{
		if (usbCompanion.getDeviceSymbPort() != null
			&& usbCompanion.getDeviceSymbPort().length() > 0) {
			return pclUtilsActivateUsbCompanion(usbCompanion.getDeviceSymbPort());
		} else {
			return pclUtilsActivateUsbCompanion(usbCompanion.getDevicePort());
		}
	}

	/**
	 * Synchronizes on the instance so an activation does not overlap a listing or another
	 * activation on the same object; the shared handle itself is guarded only by the class lock in
	 * getInstance.
	 */
	@Override
	synchronized public boolean pclUtilsActivateUsbCompanion(String usbCompanionName)
	{
		return pclUtilsActivateUsbCompanionPriv(usbCompanionName);
	}

	/**
	 * Passes the port name as a zero-terminated byte array and treats only ERROR_SUCCESS as
	 * success; a null handle also yields false.
	 */
	private boolean pclUtilsActivateUsbCompanionPriv(String usbCompanionName)
	{
		boolean ok = false;
		if (logger_ != null){
			logger_.info("Activating USB companion on port `"+usbCompanionName+"' ...");
		}
	
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx != null) {
			final int ret = pclUtilsDllLnx.activateUSBDevice(string2Byte(usbCompanionName));

			if (logger_ != null){
				logger_.debug("activateUSBDevice ret = 0x"+LogUtil.getIntToHexStr(ret)+" ("+ret2String(ret)+")");
			}

			ok = (ret == PclUtilsDllLnx.ERROR_SUCCESS);
		}

		if (logger_ != null){
			logger_.info("USB companion activation "+(ok ? "succeeded" : "failed")+" on port `"+usbCompanionName+"' !");
		}
		return ok;
	}


	/**
	 * Same retry policy as the USB listing: up to three tries, one second apart, skipped entirely
	 * when pclUtilsCheckPclServiceStarted returns true.
	 */
	@Override
	public PclUtilsRs232Companion[] pclUtilsGetRs232Companions()
	{
		PclUtilsRs232Companion[] rs232Companions = null;
		if (pclUtilsCheckPclServiceStarted()) {
			return rs232Companions;
		}
		synchronized (this) {
			int count = 0;
			int countMax = 3;
			while (true) {
				++count;
				if (logger_ != null){
					logger_.warn("PCL Get RS232 companions, try "+count+"/"+countMax+" ...");
				}
				if (count != 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}

				rs232Companions = pclUtilsGetRs232CompanionsPriv();

				if (rs232Companions != null
					|| count >= countMax) {
					break;
				}
			}
			return rs232Companions;
		}
	}

	/**
	 * Same size-probe-then-fill protocol as the USB listing, using getRS232Devices and reading
	 * each entry through the serial companion record layout.
	 */
	private PclUtilsRs232Companion[] pclUtilsGetRs232CompanionsPriv()
	{
		PclUtilsRs232Companion[] rs232Companions = null;
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx == null) {
			return rs232Companions;
		}
		IntBuffer size = IntBuffer.allocate(1);
		size.put(0, 0);
		IntBuffer sizeUsed = IntBuffer.allocate(1);
		sizeUsed.put(0, 0);
		
		// First call without buffer to get the needed size
		Pointer rs232Buf = null;
		
		int ret = pclUtilsDllLnx.getRS232Devices(rs232Buf, size, sizeUsed);

		if (logger_ != null){
			logger_.debug("getRS232Devices ret = 0x"+LogUtil.getIntToHexStr(ret)+", size = "+size.get(0));
		}
		
		// 2 : ERROR_NOT_ENOUGH_MEMORY
		if (ret == PclUtilsDllLnx.ERROR_NOT_ENOUGH_MEMORY
			&& size.get(0) > 0) {
			final int skb = size.get(0) * Native.getNativeSize(byte.class);
			rs232Buf = new Memory(skb);
			rs232Buf.clear(skb);
			ret = pclUtilsDllLnx.getRS232Devices(rs232Buf, size, sizeUsed);
			
			if (logger_ != null){
				logger_.debug("getRS232Devices ret = 0x"+LogUtil.getIntToHexStr(ret)+", "+sizeUsed.get(0)+" entries");
			}
			
			// 1 : SUCCESS
			if (ret == PclUtilsDllLnx.ERROR_SUCCESS
				&& sizeUsed.get(0) > 0) {
				int offset = 0;
				USB_COMPANION_INFO_STRUCT deviceInfo;
				for (int i = 0; i < sizeUsed.get(0); ++i) {
					deviceInfo = new USB_COMPANION_INFO_STRUCT(rs232Buf, offset);
					if (rs232Companions == null) {
						rs232Companions = new PclUtilsRs232Companion[sizeUsed.get(0)];
					}
					rs232Companions[i] = new PclUtilsRs232Companion(deviceInfo.getDeviceName(),
																	deviceInfo.getDeviceCOMPort(),
																	deviceInfo.getDeviceSymbCOMPort(),
																	deviceInfo.isDeviceActivated());
					if (logger_ != null){
						if (rs232Companions[i].isDeviceActivated()) {
							logger_.info(rs232Companions[i].toString());
						} else {
							logger_.debug(rs232Companions[i].toString());
						}
					}
					offset += deviceInfo.size();
				}
			}
		}
		
		if (rs232Companions == null
			&& logger_ != null){
			logger_.warn("Failed to get RS232 companions !");
		}
		
		return rs232Companions;
	}
	
	/**
	 * Prefers a non-empty symbolic port, otherwise falls back to the device port, as the USB
	 * variant does.
	 */
	@Override
	public boolean pclUtilsActivateRs232Companion(PclUtilsRs232Companion rs232Companion)
	{
		if (rs232Companion.getDeviceSymbPort() != null
			&& rs232Companion.getDeviceSymbPort().length() > 0) {
			return pclUtilsActivateRs232Companion(rs232Companion.getDeviceSymbPort());
		} else {
			return pclUtilsActivateRs232Companion(rs232Companion.getDevicePort());
		}
	}

	@Override
	synchronized public boolean pclUtilsActivateRs232Companion(String rs232CompanionName)
	{
		return pclUtilsActivateRs232CompanionPriv(rs232CompanionName);
	}

	/**
	 * Activation succeeds only when activateRS232Device returns ERROR_SUCCESS.
	 */
	private boolean pclUtilsActivateRs232CompanionPriv(String rs232CompanionName)
	{
		boolean ok = false;
		if (logger_ != null){
			logger_.info("Activating RS232 companion on port `"+rs232CompanionName+"' ...");
		}
	
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx != null) {
			final int ret = pclUtilsDllLnx.activateRS232Device(string2Byte(rs232CompanionName));

			if (logger_ != null){
				logger_.debug("activateRS232Device ret = 0x"+LogUtil.getIntToHexStr(ret)+" ("+ret2String(ret)+")");
			}

			ok = (ret == PclUtilsDllLnx.ERROR_SUCCESS);
		}

		if (logger_ != null){
			logger_.info("RS232 companion activation "+(ok ? "succeeded" : "failed")+" on port `"+rs232CompanionName+"' !");
		}
		return ok;
	}

	/**
	 * Bluetooth activation always reports failure.
	 */
	@Override
	public boolean pclUtilsActivateBtCompanion(String btCompanionName) {
		// TODO Bluetooth launcher
		return false;
	}

	/**
	 * Bluetooth listing always returns null, the same value the other listings use for failure.
	 */
	@Override
	public PclUtilsBtCompanion[] pclUtilsGetBtCompanions() {
		return null;
	}
	
	/**
	 * Retries the IP listing up to three times, one second apart, under the instance lock, unless
	 * pclUtilsCheckPclServiceStarted returns true.
	 */
	@Override
	public PclUtilsIpCompanion[] pclUtilsGetIpCompanions()
	{
		PclUtilsIpCompanion[] ipCompanions = null;
		if (pclUtilsCheckPclServiceStarted()) {
			return ipCompanions;
		}
		synchronized (this) {
			int count = 0;
			int countMax = 3;
			while (true) {
				++count;
				if (logger_ != null){
					logger_.warn("PCL Get IP companions, try "+count+"/"+countMax+" ...");
				}
				if (count != 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}

				ipCompanions = pclUtilsGetIpCompanionsPriv();

				if (ipCompanions != null
					|| count >= countMax) {
					break;
				}
			}

			return ipCompanions;
		}
	}

	/**
	 * Unlike the serial listings, the buffer is allocated before the call. size carries its byte
	 * capacity and sizeUsed its capacity in entries; on return sizeUsed holds the number of
	 * entries written.
	 */
	private PclUtilsIpCompanion[] pclUtilsGetIpCompanionsPriv()
	{
		PclUtilsIpCompanion[] ipCompanions = null;
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx == null) {
			return ipCompanions;
		}
		
		IntBuffer size = IntBuffer.allocate(1);
		IntBuffer sizeUsed = IntBuffer.allocate(1);

		Pointer ipBuf;
		int ret;

		int ipSizeMaxInKb = 16;
		int count = 0;
		int countMax = 3;
		// Double the buffer while the library reports ERROR_NOT_ENOUGH_MEMORY (2)
		do {
			size.put(0, IP_COMPANION_INFO_STRUCT.getSize() * ipSizeMaxInKb);
			sizeUsed.put(0, ipSizeMaxInKb);
			
			final int skb = size.get(0) * Native.getNativeSize(byte.class);
			ipBuf = new Memory(skb);
			ipBuf.clear(skb);

			if (logger_ != null){
				logger_.debug("getIPDevices (try "+(count+1)+") memory size = "+size.get(0)+" bytes for "+sizeUsed.get(0)+" entries");
			}

			ret = pclUtilsDllLnx.getIPDevices(ipBuf, size, sizeUsed);
			
			if (logger_ != null){
				logger_.debug("getIPDevices ret = 0x"+LogUtil.getIntToHexStr(ret)+", "+sizeUsed.get(0)+" entries");
			}

			ipSizeMaxInKb *= 2;
		} while (ret == PclUtilsDllLnx.ERROR_NOT_ENOUGH_MEMORY
				&& ++count < countMax);

		// 1 : SUCCESS
		if (ret == PclUtilsDllLnx.ERROR_SUCCESS
			&& sizeUsed.get(0) > 0) {
			int offset = 0;
			IP_COMPANION_INFO_STRUCT deviceInfo;
			for (int i = 0; i < sizeUsed.get(0); ++i) {
				deviceInfo = new IP_COMPANION_INFO_STRUCT(ipBuf, offset);
				if (ipCompanions == null) {
					ipCompanions = new PclUtilsIpCompanion[sizeUsed.get(0)];
				}
				ipCompanions[i] = new PclUtilsIpCompanion(deviceInfo.getDeviceName(),
															  deviceInfo.getDeviceIpAddress(),
															  deviceInfo.getDeviceMacAddress(),
															  deviceInfo.isDeviceSsl(),
															  deviceInfo.isDeviceActivated());
				if (logger_ != null){
					if (ipCompanions[i].isDeviceActivated()) {
						logger_.info(ipCompanions[i].toString());
					} else {
						logger_.debug(ipCompanions[i].toString());
					}
				}
				offset += deviceInfo.size();
			}
		}

		if (ipCompanions == null
			&& logger_ != null){
			logger_.warn("Failed to get IP companions from network !");
		}

		return ipCompanions;
	}

	/**
	 * Serialized per instance like the other activation methods; an IllegalArgumentException from
	 * class2Struct for an overlong field passes through to the caller.
	 */
	@Override
	synchronized public boolean pclUtilsActivateIpCompanion(PclUtilsIpCompanion ipCompanion)
	{
		return pclUtilsActivateIpCompanionPriv(ipCompanion);
	}

	private boolean pclUtilsActivateIpCompanionPriv(PclUtilsIpCompanion ipCompanion)
	{
		boolean ok = false;
		// At least one of name, MAC or IP must be non-empty, otherwise nothing is sent to the
		// library and false is returned.
		if (ipCompanion.getDeviceName() != null && ipCompanion.getDeviceName().length() != 0
			|| ipCompanion.getDeviceMacAddress() != null && ipCompanion.getDeviceMacAddress().length() != 0
			|| ipCompanion.getDeviceIpAddress() != null && ipCompanion.getDeviceIpAddress().length() !=0) {
			// The log label takes the first non-null of name, MAC and IP, checking null only, so
			// an empty but non-null name is still chosen over a MAC address.
			String identification = null;
			if (ipCompanion.getDeviceName() != null) {
				identification = "name `"+ipCompanion.getDeviceName()+"'";
			}
			else if (ipCompanion.getDeviceMacAddress() != null) {
				identification = "MAC address `"+ipCompanion.getDeviceMacAddress()+"'";
			}
			else if (ipCompanion.getDeviceIpAddress() != null) {
				identification = "IP address `"+ipCompanion.getDeviceIpAddress()+"'";
			}
			if (logger_ != null){
				logger_.info("Activating IP companion with "+identification+" ...");
			}

			PclUtilsDllLnx pclUtilsDllLnx = getInstance();
			if (pclUtilsDllLnx != null) {
				// The whole companion, including the SSL and activation flags, is copied into a
				// by-reference record so the library receives a pointer to it.
				IP_COMPANION_INFO_STRUCT.ByReference ipCompanionInfrStruct = new IP_COMPANION_INFO_STRUCT.ByReference();
				ipCompanionInfrStruct.class2Struct(ipCompanion);
				final int ret = pclUtilsDllLnx.activateIPDevice(ipCompanionInfrStruct);

				if (logger_ != null){
					logger_.debug("activateIPDevice ret = 0x"+LogUtil.getIntToHexStr(ret)+" ("+ret2String(ret)+")");
				}

				ok = (ret == PclUtilsDllLnx.ERROR_SUCCESS);
			}
			if (logger_ != null){
				logger_.info("IP companion activation "+(ok ? "succeeded" : "failed")+" for "+identification+" !");
			}
		}
		else if (logger_ != null) {
			logger_.error("Impossible to activate IP companion (identification missing)");
		}

		return ok;
	}
	/**
	 * The PCL text form is just the device name; IP, MAC and SSL are dropped.
	 */
	@Override
	public String pclUtilsIpCompanionToPclFormat(PclUtilsIpCompanion companion) {
		return companion.getDeviceName();
	}
	/**
	 * Reverses the text form as a companion with only a name, no IP or MAC, SSL off and marked
	 * activated, so a round trip keeps just the name.
	 */
	@Override
	public PclUtilsIpCompanion pclUtilsIpCompanionFromPclFormat(String companionName) {
		return new PclUtilsIpCompanion(companionName, null, null, false, true);
	}
	/**
	 * Outputs go through the mutable arguments: compName receives the device name and mediaType[0]
	 * the media type; the caller must pass an array of at least one element.
	 */
	@Override
	synchronized public boolean pclUtilsGetActivatedCompanion(StringBuffer compName, PclMediaTypes[]  mediaType)
	{
		return pclUtilsGetActivatedCompanionPriv(compName, mediaType);
	}
	
	private boolean pclUtilsGetActivatedCompanionPriv(StringBuffer compName, PclMediaTypes[]  mediaType)
	{
		boolean ok = true;
		// Outputs are reset first, so on any failure the caller sees an empty name and UNKNOWN
		// rather than values left from a previous call.
		compName.setLength(0);
		mediaType[0] = PclMediaTypes.UNKNOWN;
		
		if (logger_ != null){
			logger_.info("Getting currently activated companion ...");
		}
		// A zeroed 256-byte buffer, with its size passed to the library as the capacity; a name
		// that fills all 256 bytes with no zero reads back as empty through byte2String.
		final int skb = 256 * Native.getNativeSize(byte.class);
		Pointer devName = new Memory(skb);
		devName.clear(skb);

		IntBuffer media = IntBuffer.allocate(1);
		media.put(0, 0);
		
		PclUtilsDllLnx pclUtilsDllLnx = getInstance();
		if (pclUtilsDllLnx != null) {
			final int ret = pclUtilsDllLnx.getActivatedDevice(devName, skb, media);
	
			if (logger_ != null){
				logger_.debug("getActivatedDevice ret = 0x"+LogUtil.getIntToHexStr(ret)+" ("+ret2String(ret)+")");
			}
			
			if (ret == PclUtilsDllLnx.ERROR_SUCCESS) {//TODO: check the device media type
				compName.append(byte2String(devName.getByteArray(0, skb)));
				// The integer media code returned by the library is mapped through
				// findPclMediaType.
				mediaType[0] = PclMediaTypes.findPclMediaType(media.get(0));
			} else {
				ok = false;
			}
		} else {
			ok = false;
		}
		if (logger_ != null){
			if (ok) {
				logger_.info("Currently activated companion `"+compName.toString()+"' - PCL Media type "+mediaType[0].toString());
			} else {
				logger_.warn("Failed to get currently activated companion");
			}
		}
		return ok;
	}
}
