/* Stand-in for the Epson ePOS2 SDK: result callback of the stand-in line display. */
package com.epson.epos2.linedisplay;

public interface ReceiveListener {
    void onDispReceive(LineDisplay display, int code);
}
