/*
 * Adds to the PCL response body the one device reported as active, alongside the inherited
 * operation, media type and status.
 */
package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.PclDevice;

public class PclUtilsResponseGetActiveDeviceBody extends PclUtilsResponseBody {

    /**
     * Stays null until the setter is called.
     */
    private PclDevice pclDevice;

    public PclDevice getPclDevice() {
        return pclDevice;
    }

    public void setPclDevice(PclDevice pclDevice) {
        this.pclDevice = pclDevice;
    }
}
