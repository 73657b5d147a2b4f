// Stand-in for the Sylavex client SDK (outside code): what the terminal says about itself.
package com.sylavex.common.client.model;

public class TerminalInformation {
    private final String supplier, serialNumber, model, clientVersion, firmwareVersion;

    public TerminalInformation(String supplier, String serialNumber, String model, String clientVersion, String firmwareVersion) {
        this.supplier = supplier;
        this.serialNumber = serialNumber;
        this.model = model;
        this.clientVersion = clientVersion;
        this.firmwareVersion = firmwareVersion;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String toString() {
        return supplier + " " + model + " " + serialNumber;
    }
}
