// Stand-in for the Elo terminal SDK: built-in barcode reader.
package com.elo.device.peripherals;

public class BarCodeReader {

	public interface BarcodeReadCallback {
		void onBarcodeRead(byte[] scanData);
	}

	private BarcodeReadCallback callback;
	private boolean enabled = true;

	/**
	 * The callback is stored but never invoked, unlike the SDK, which calls it on each scan.
	 */
	public void setBarcodeReadCallback(BarcodeReadCallback callback) {
		this.callback = callback;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
