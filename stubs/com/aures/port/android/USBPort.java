/* Stand-in for the Aures printer SDK: opens the USB printer attached to the terminal. */
package com.aures.port.android;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class USBPort {

    public USBPort(UsbManager manager, Context context) {
    }

    public USBPortConnection connect_device(int index) {
        return new USBPortConnection();
    }
}
