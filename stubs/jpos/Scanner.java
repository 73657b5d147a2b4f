// Stand-in for the point-of-sale device SDK (JavaPOS port of the HP terminals): barcode scanner
// control. Without a device service, it cannot be opened.
package jpos;

import jpos.events.DataListener;

public class Scanner extends BaseJposControl {

	public void addDataListener(DataListener listener) {
	}

	public void setDataEventEnabled(boolean enabled) throws JposException {
		setDeviceEnabled(enabled);
	}

	public void clearInput() throws JposException {
		setDeviceEnabled(true);
	}

	public byte[] getScanData() throws JposException {
		setDeviceEnabled(true);
		return new byte[0];
	}
}
