/* Stand-in for the Epson ePOS2 SDK: connection state of the stand-in line display. */
package com.epson.epos2.linedisplay;

public class DisplayStatusInfo {
    private final int connection;

    public DisplayStatusInfo(int connection) {
        this.connection = connection;
    }

    public int getConnection() {
        return connection;
    }
}
