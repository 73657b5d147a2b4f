/* Stand-in for the Sunmi dual-screen SDK (sunmi.ds), not served by Maven Central: link state callbacks. */
package sunmi.ds.callback;

public interface IConnectionCallback {

    enum ConnState {
        AIDL_CONN,
        VICE_SERVICE_CONN,
        VICE_APP_CONN
    }

    void onDisConnect();

    void onConnected(ConnState state);
}
