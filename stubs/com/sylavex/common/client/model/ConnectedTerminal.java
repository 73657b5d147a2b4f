// Stand-in for the Sylavex client SDK (outside code): a terminal the client can reach.
package com.sylavex.common.client.model;

public class ConnectedTerminal {
    private final Connectivity connectivity;
    private final ClientType clientType;
    private final String label;
    private String ip;

    public ConnectedTerminal(Connectivity connectivity, ClientType clientType, String label) {
        this.connectivity = connectivity;
        this.clientType = clientType;
        this.label = label;
    }

    public ConnectedTerminal(Connectivity connectivity, ClientType clientType, String label, String ip) {
        this(connectivity, clientType, label);
        this.ip = ip;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public String getLabel() {
        return label;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return label + " " + connectivity + " " + clientType;
    }
}
