package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.PclDevice;

/**
 * PCL command body that also carries the device to activate.
 */
public class PclUtilsCommandActivateDeviceBody extends PclUtilsCommandBody {

    private PclDevice pclDevice;

    /**
     * Retrieves the PCL device.
     *
     * @return pcl device
     */
    public PclDevice getPclDevice() {
        return pclDevice;
    }

    /**
     * Sets the PCL device.
     *
     * @param pclDevice : PCL device
     */
    public void setPclDevice(PclDevice pclDevice) {
        this.pclDevice = pclDevice;
    }
}
