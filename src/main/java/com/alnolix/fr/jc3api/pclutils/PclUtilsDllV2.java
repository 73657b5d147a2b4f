package com.alnolix.fr.jc3api.pclutils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.IntBuffer;

/**
 * JNA mapping of the V2 PCL utils library. It uses a separate error scheme where 0 is success and
 * utility errors start at 61000.
 */
public interface PclUtilsDllV2 extends Library {
	// Error messages
	// pclApiGetUsbDevices/pclApiGetRS232Devices
	public final static int ERROR_PCL_UTIL_BASE = 61000;		
	/**
	 * The utility codes are offsets from the base, e.g. INVALID_COM_PORT is 61001 and
	 * IP_RECV_ERROR is 61003.
	 */
	public final static int ERROR_PCL_UTIL_NO_COM_PORT =		ERROR_PCL_UTIL_BASE + 0;//No COM port exists
	public final static int ERROR_PCL_UTIL_INVALID_COM_PORT =	ERROR_PCL_UTIL_BASE + 1;//Invalid COM port number
	public final static int ERROR_PCL_UTIL_NO_RAS_ENTRY =		ERROR_PCL_UTIL_BASE + 2;//No RAS entry for IP terminal
	public final static int ERROR_PCL_UTIL_IP_RECV_ERROR =		ERROR_PCL_UTIL_BASE + 3;//WinSock receive() connection reset or closed
	
	/**
	 * Interface fields are implicitly public static final, the same as the explicitly declared
	 * ones above.
	 */
	final int ERROR_SUCCESS              =  0 ; //Success
	final int ERROR_INVALID_HANDLE        = 6 ;//Invalid WinUSB Handle
	final int ERROR_NOT_ENOUGH_MEMORY     = 8 ;//Not enough memory


	// USB Devices
	// A Serie of ID is added to USB Keyboard filter
	public boolean addAuthorizedVidPid(short vendorId, short productId);
	
	//if buffer is null, no possible to get notify info...
	public int getUSBDevices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetUsbDevices
	public boolean activateUSBDevice(char[] path);

	// Serial Port
	//if buffer is null, no possible to get notify info...
	public int getRS232Devices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetRS232Devices
	public boolean activateRS232Device(char[] path);

	// IP devices
	//if buffer is null, no possible to get notify info...
	public int getIPDevices(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetIPDevices
	public boolean activateIPDevice(PclUtilsInterfaceDll.IP_COMPANION_INFO_STRUCT.ByReference IpDevice);
	
	// BT android
	// buffer is managed inside
	public int getPairedDevices(Pointer buffer /*Buffer for DCM Descriptors*/, IntBuffer bufferLen, IntBuffer nbfIfaces);
	// activate a device according to the liste get with pclApiGetPairedDevices
	public boolean activateBTCompanion(char[] path);
	
	// Get the activated device
	public boolean getActivatedDevice(Pointer buffer, int bufferLen, IntBuffer nbfIfaces);
}
