/* Stand-in for the Star Micronics StarIO Extension SDK: result of a manager connection. */
package com.starmicronics.starioextension;

public interface IConnectionCallback {

    enum ConnectResult {
        Success,
        AlreadyConnected,
        Failure
    }

    void onConnected(ConnectResult result);

    void onDisconnected();
}
