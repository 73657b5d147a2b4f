package com.alnolix.fr.jc3api.pclapi;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Types shared by the bindings (JNA) of the native PCL API library: terminal information, barcode
 * event callbacks and the callbacks table.
 */
public interface PclApiDll extends Library {

	/** Terminal information (serial number), NUL-terminated. */
	@Structure.FieldOrder({ "serialNumber" })
	public static class SPM_INFO_STRUCT extends Structure {
		public byte[] serialNumber = new byte[32];
	}

	/** A barcode was read: its data. */
	public interface BarcodeEventFunc extends Callback {
		void invoke(Pointer data, int length);
	}

	/** A barcode was read: its data and symbology. */
	public interface BarcodeEventExtFunc extends Callback {
		void invoke(Pointer data, int length, int symbology);
	}

	/** Callbacks registered at once. */
	@Structure.FieldOrder({ "barcodeEvent", "barcodeEventExt" })
	public static class CALLBACKS_STRUCT extends Structure {
		public BarcodeEventFunc barcodeEvent;
		public BarcodeEventExtFunc barcodeEventExt;
	}
}
