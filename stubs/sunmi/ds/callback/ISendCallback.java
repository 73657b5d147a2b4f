/* Stand-in for the Sunmi dual-screen SDK: result of a packet, file or command sent to the second screen. */
package sunmi.ds.callback;

public interface ISendCallback {
    void onSendSuccess(long packetId);

    void onSendFail(int code, String msg);

    void onSendProcess(long packetId, long process);
}
