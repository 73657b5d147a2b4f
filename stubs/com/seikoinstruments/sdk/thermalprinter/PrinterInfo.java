/* Stand-in for the Seiko Instruments thermal printer SDK: a printer found by a search. */
package com.seikoinstruments.sdk.thermalprinter;

public class PrinterInfo {
    private final String printerModelName;
    private final String bluetoothAddress;
    private final String ipAddress;

    public PrinterInfo(String printerModelName, String bluetoothAddress, String ipAddress) {
        this.printerModelName = printerModelName;
        this.bluetoothAddress = bluetoothAddress;
        this.ipAddress = ipAddress;
    }

    public String getPrinterModelName() {
        return printerModelName;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
