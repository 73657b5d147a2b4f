/*
 * Adds to the PCL response body a list of devices, alongside the inherited operation, media type
 * and status.
 */
package com.alnolix.fr.jsonc3api.pclutils;

import com.alnolix.fr.jsonc3api.PclDevice;

import java.util.List;

public class PclUtilsResponseGetDevicesBody extends PclUtilsResponseBody {

    /**
     * The setter stores the reference it is given and the getter returns that same list, so the
     * caller and this body share one list; it is null until set.
     */
    private List<PclDevice> pclDevices;

    public List<PclDevice> getPclDevices() {
        return pclDevices;
    }

    public void setPclDevices(List<PclDevice> pclDevices) {
        this.pclDevices = pclDevices;
    }
}
