// Stand-in for the point-of-sale device SDK (JavaPOS port of the HP terminals): base of a device
// control. No device service runs on this machine: opening a device fails.
package jpos;

public class BaseJposControl {

	private boolean open = false;

	/** Called when the device service is bound. */
	public synchronized void onServiceConnected() {
	}

	public void open(String logicalName) throws JposException {
		throw new JposException("Aucun périphérique " + logicalName);
	}

	public void claim(int timeout) throws JposException {
		check();
	}

	public void release() throws JposException {
		check();
	}

	public void close() throws JposException {
		check();
		open = false;
	}

	public void setDeviceEnabled(boolean enabled) throws JposException {
		check();
	}

	private void check() throws JposException {
		if (!open) throw new JposException("Périphérique fermé");
	}
}
