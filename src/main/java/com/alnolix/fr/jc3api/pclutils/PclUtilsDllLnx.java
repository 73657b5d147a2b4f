package com.alnolix.fr.jc3api.pclutils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.IntBuffer;

/**
 * JNA mapping of the Linux PCL utils library. Method names must match the exported native symbols.
 */
public interface PclUtilsDllLnx extends Library {
	/**
	 * In this library success is 1 and 0 means a null name, unlike V2 where 0 is success. Compare
	 * results with these constants, never with zero.
	 */
	public final static int ERROR_SUCCESS = 0x00000001;  // Success.
	public final static int ERROR_NAME_IS_NULL = 0x00000000; // device file path cannot be null
	public final static int ERROR_NOT_ENOUGH_MEMORY = 0x00000002;		// Not enough memory in Buffer.
	public final static int ERROR_UNABLE_TO_READ_COM_PORT = 0x00000003; // Unable to read Com port.
	public final static int ERROR_READ_NOTHING = 0x00000004;	// No serial or serial too long.
	public final static int ERROR_UNABLE_TO_READ_PROPERTIES_FILE = 0x00000005; // Unable to read properties file
	public final static int ERROR_UNABLE_TO_WRITE_PROPERTIES_FILE = 0x00000006; //Unable to write properties file
	public final static int ERROR_PCL_UTIL_IP_RECV_ERROR = 0x00000007;  // IP Socket Receive failed
	public final static int ERROR_NOT_IMPLEMENTED = 0x00000008;  // Not implemented.
	

	// USB Devices
	// A Serie of ID is added to USB Keyboard filter
	public int addAuthorizedVidPid(short vendorId, short productId);
	//if buffer is null, no possible to get notify info...
	public int getUSBDevices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetUsbDevices
	public int activateUSBDevice(byte[] path);

	// Serial Port
	//if buffer is null, no possible to get notify info...
	public int getRS232Devices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetRS232Devices
	public int activateRS232Device(byte[] path);

	// IP devices
	//if buffer is null, no possible to get notify info...
	public int getIPDevices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetIPDevices
	public int activateIPDevice(PclUtilsInterfaceDllLnx.IP_COMPANION_INFO_STRUCT.ByReference IpDevice);
	
	// Get the activated device
	public int getActivatedDevice(Pointer buffer, int bufferLen, IntBuffer nbfIfaces);
}
