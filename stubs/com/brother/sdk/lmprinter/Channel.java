/* Stand-in for the Brother label printer SDK: where a printer is reached (network address or Bluetooth MAC). */
package com.brother.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;

public class Channel {

    public enum ChannelType {Wifi, Bluetooth}

    final ChannelType type;
    final String address;

    private Channel(ChannelType type, String address) {
        this.type = type;
        this.address = address;
    }

    public static Channel newWifiChannel(String ipAddress) {
        return new Channel(ChannelType.Wifi, ipAddress);
    }

    public static Channel newBluetoothChannel(String macAddress, BluetoothAdapter adapter) {
        return new Channel(ChannelType.Bluetooth, macAddress);
    }
}
