// Stand-in for the Sylavex client SDK (outside code): login by login/password or by merchant id.
package com.sylavex.common.client.model;

public class LoginRequest {
    private String login, password, merchantId, store, address, supplierName;
    private String[] servers;
    private LoadBalancingAlgorithm algorithm;
    private ConnectedTerminal connectedTerminal;

    public LoginRequest(String login, String password, String store, String[] servers, LoadBalancingAlgorithm algorithm, String address, String supplierName) {
        this.login = login;
        this.password = password;
        this.store = store;
        this.servers = servers;
        this.algorithm = algorithm;
        this.address = address;
        this.supplierName = supplierName;
    }

    public LoginRequest(String login, String password, String store, String[] servers, LoadBalancingAlgorithm algorithm, ConnectedTerminal terminal, String supplierName) {
        this(login, password, store, servers, algorithm, terminal == null ? null : terminal.getIp(), supplierName);
        this.connectedTerminal = terminal;
    }

    public LoginRequest(String merchantId, String[] servers, LoadBalancingAlgorithm algorithm, String address) {
        this.merchantId = merchantId;
        this.servers = servers;
        this.algorithm = algorithm;
        this.address = address;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setConnectedTerminal(ConnectedTerminal connectedTerminal) {
        this.connectedTerminal = connectedTerminal;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String[] getServers() {
        return servers;
    }

    public String getSupplierName() {
        return supplierName;
    }
}
