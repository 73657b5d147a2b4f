package com.alnolix.fr.jc3api.pclutils;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.nio.IntBuffer;

/**
 * Binding (JNA) of the first version of the native PCL utilities library: companions listing and
 * activation. A null buffer asks for the size needed.
 */
public interface PclUtilsDll extends Library {

	public int apiGetPairedCompanions(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);

	public boolean apiActivateCompanion(char[] address);

	public int apiGetUsbCompanions(Pointer buffer, IntBuffer bufferLen, IntBuffer nbfIfaces);

	public boolean apiActivateCompanionCom(char[] port);
}
