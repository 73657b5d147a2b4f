/* Stand-in for the Epson ePOS2 SDK: connection and online state of the stand-in hybrid printer. */
package com.epson.epos2.printer;

public class HybridPrinterStatusInfo {
    private final int connection;
    private final int online;

    public HybridPrinterStatusInfo(int connection, int online) {
        this.connection = connection;
        this.online = online;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }
}
