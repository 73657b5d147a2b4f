package com.alnolix.fr.jc3api.pclapi;

/**
 * Receives the events of the terminal's barcode reader.
 */
public interface PclApiBcrListener {

	/** A barcode was read: its data and symbology (value and label). */
	void onBarCodeReceived(byte[] data, int symbologyId, String symbologyName);

	/** The reader was closed. */
	void onBarCodeClosed();
}
