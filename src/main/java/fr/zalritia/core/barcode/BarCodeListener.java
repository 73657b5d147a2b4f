package fr.zalritia.core.barcode;

/**
 * Reçoit les codes lus par un lecteur de codes-barres.
 */
public interface BarCodeListener {
	void onBarCodeScanned(String code);
}
