/* Stand-in for the Star Micronics StarIO Extension SDK: events of a manager (barcode data). */
package com.starmicronics.starioextension;

public abstract class StarIoExtManagerListener {
    public void onBarcodeDataReceive(byte[] data) {
    }
}
