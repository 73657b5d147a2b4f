/* Stand-in for the Epson epsonio device search: one printer found. */
package com.epson.epsonio;

public class DeviceInfo {

    private final String printerName;
    private final String ipAddress;
    private final String macAddress;

    public DeviceInfo(String printerName, String ipAddress, String macAddress) {
        this.printerName = printerName;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
