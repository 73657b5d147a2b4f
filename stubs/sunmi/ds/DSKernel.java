/*
 * Stand-in for the Sunmi dual-screen SDK (sunmi.ds.DSKernel): a second screen in memory. It
 * connects at once, keeps the last data, file and command it was sent (getLast*), and answers
 * each with a packet id through the send callback. A file that does not exist fails.
 */
package sunmi.ds;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {

    private static final AtomicLong IDS = new AtomicLong();

    private final List<IConnectionCallback> callbacks = new ArrayList<>();
    private boolean connected = false;
    private String lastData;
    private String lastFile;
    private String lastCommand;

    private DSKernel() {
    }

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    public static String getDSDPackageName() {
        return "sunmi.dsd";
    }

    public void init(Context context, IConnectionCallback callback) {
        connected = true;
        addConnCallback(callback);
        // The callback hears of the link at once, on the calling thread, and the Context is
        // unused; the Sunmi SDK binds to its service and reports the link later.
        callback.onConnected(IConnectionCallback.ConnState.VICE_APP_CONN);
    }

    public void addConnCallback(IConnectionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeConnCallback(IConnectionCallback callback) {
        callbacks.remove(callback);
    }

    public void checkConnection() {
        for (IConnectionCallback c : new ArrayList<>(callbacks)) {
            if (connected) {
                c.onConnected(IConnectionCallback.ConnState.VICE_APP_CONN);
            } else {
                c.onDisConnect();
            }
        }
    }

    public void onDestroy() {
        connected = false;
        callbacks.clear();
    }

    public void sendData(DataPacket packet) {
        // The packet's type, receiving package and report flag go unused here; the data is only
        // stored.
        lastData = packet.data;
        if (packet.callback != null) {
            packet.callback.onSendSuccess(IDS.incrementAndGet());
        }
    }

    public void sendFile(String packageName, String path, ISendCallback callback) {
        if (path == null || !new File(path).exists()) {
            callback.onSendFail(-1, "file not found");
            return;
        }
        lastFile = path;
        callback.onSendSuccess(IDS.incrementAndGet());
    }

    public void sendCMD(String packageName, String json, long fileId, ISendCallback callback) {
        // The package name and file id go unused; only the JSON is kept.
        lastCommand = json;
        callback.onSendSuccess(IDS.incrementAndGet());
    }

    public String getLastData() {
        return lastData;
    }

    public String getLastFile() {
        return lastFile;
    }

    public String getLastCommand() {
        return lastCommand;
    }
}
