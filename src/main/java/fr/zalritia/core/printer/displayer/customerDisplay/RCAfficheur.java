/*
 * Keeps one Bluetooth RFCOMM link to a customer display and exchanges JSON messages over it.
 * ConnectionThread builds the socket from a UUID held in a config variable and tries to connect up
 * to five times. On success it stores the socket in the singleton and starts a persistent
 * ListeningThread. Each post or sendRemoveRequest starts its own SendingThread that writes one
 * JSON message, while the one live ListeningThread reads replies and reports them to whichever
 * callback was set last. init must run before sendConnectionRequest, and removeDevice clears the
 * socket and the listener, so a later request goes out only after a new connection.
 */
package fr.zalritia.core.printer.displayer.customerDisplay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RCAfficheur {

    /**
     * Set only by a ConnectionThread that connected, and nulled by removeDevice; each sender or
     * listener keeps the socket value it was created with, even after this field changes.
     */
    private BluetoothSocket bluetoothSocket = null;
    /**
     * Set by init; sendConnectionRequest and the listener's reconnect path both call getDevice on
     * it, so init must come first.
     */
    private CustomerDisplay displayer = null;
    /**
     * Kept so a ListeningThread that fails to open its input stream can pass the same listener to
     * a new ConnectionThread.
     */
    private ConnectionListener connectionListener;

    /**
     * Replaced by ConnectionThread after a connection, or by setListeningThreadCallback when the
     * current one is missing or has ended.
     */
    private ListeningThread listeningThread = null;
    private static volatile RCAfficheur instance;

    private RCAfficheur() {
    }

    /**
     * Method to access {@link RCAfficheur instance}
     * @return RCAfficheur (Singleton)
     */
    public static RCAfficheur getInstance() {
        // Every call takes the class lock, so concurrent first callers still create only one
        // instance.
        synchronized (RCAfficheur.class) {
            if (instance == null) {
                instance = new RCAfficheur();
            }

            return instance;
        }
    }

    public void init(CustomerDisplay displayer) {
        this.displayer = displayer;
    }

    private void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

    /**
     * Set the callback for the listeningThread
     */
    public void setListeningThreadCallback(LineDisplayerCallback callback) {
        // The listener started with the connection is the socket's only reader, so a request takes
        // its reply there. Without a live one (no connection, or removeDevice cleared it), a
        // listener is started for this request.
        if (listeningThread != null && listeningThread.isAlive()) {
            // The listener's callback field is volatile, so its reader thread sees this new
            // callback on its next message.
            listeningThread.callback = callback;
        } else {
            // If bluetoothSocket is null here, the new thread finds no input stream, calls
            // onFailed on this callback and ends.
            listeningThread = new ListeningThread(bluetoothSocket, callback);
            listeningThread.start();
        }
    }

    /**
     * Generic method to send JSONs in Bluetooth through sending thread
     *
     * @param json             : (JSONObject) json to send
     * @param lineDisplayerCallback : callback notified of the result
     *
     */
    public void post(JSONObject json, LineDisplayerCallback lineDisplayerCallback) {
        Log_Dev.afficheur_client.d(getClass(), "post", "1st method");
        setListeningThreadCallback(lineDisplayerCallback);
        // The callback is set on the listener before the send starts, so a reply that comes back
        // quickly goes to this request's callback.
        new SendingThread(bluetoothSocket, json, lineDisplayerCallback).start();
    }

    /**
     * Specific method to trigger the download of a picture inside the display
     *
     * @param path              : (String) url of the picture to download
     * @param lineDisplayerCallback : callback notified of the result
     *
     */
    public void post(String path, LineDisplayerCallback lineDisplayerCallback) {
        Log_Dev.afficheur_client.d(getClass(), "post", "2nd method");
        JSONObject json = CustomerDisplayMessageController.getJSONDownloadImgFromUrl(path);
        setListeningThreadCallback(lineDisplayerCallback);
        new SendingThread(bluetoothSocket, json, lineDisplayerCallback).start();
    }

    /**
     * Specific method to trigger the changing background picture inside the display
     *
     * @param lineDisplayerCallback : callback notified of the result
     *
     */
    public void post(LineDisplayerCallback lineDisplayerCallback) {
        Log_Dev.afficheur_client.d(getClass(), "post", "3rd method");
        JSONObject json = CustomerDisplayMessageController.getJSONSetImageBG();
        setListeningThreadCallback(lineDisplayerCallback);
        new SendingThread(bluetoothSocket, json, lineDisplayerCallback).start();

    }

    public void sendConnectionRequest(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        new ConnectionThread(displayer.getDevice(), connectionListener).start();
    }

    public void removeDevice() {
        // The current model's display is used both for the DELETE event and for the disconnect.
        removeDevice(CustomerDisplayModel.getCurrent());
    }

    /**
     * Removes the display: saves a DELETE event, disconnects it and clears the socket
     */
    public void removeDevice(final CustomerDisplay currentDisplay) {
        // The DELETE event is saved from the given display's model, when one is given, before
        // anything is disconnected.
        if (currentDisplay != null) {
            new LMBEvent(LMBEvent.Type.DELETE, currentDisplay.getModel()).save();
        }

        Log_Dev.afficheur_client.d(getClass(), "removeDevice",  (CustomerDisplayModel.getCurrent() != null ? ("CustomerDisplayModel.getCurrent().getModel() :" + CustomerDisplayModel.getCurrent().getModel()) : "No current model"));
        // The displayer manager is disconnected before the current model, and both happen after
        // the event is saved.
        LMBDisplayerManager.getInstance().disconnect();
        if (CustomerDisplayModel.getCurrent() != null) {
            CustomerDisplayModel.getCurrent().disconnect();
        }
        bluetoothSocket = null;
        listeningThread = null;
        getInstance().setBluetoothSocket(null);
    }


    /**
     * Sending REMOVE order in JSON obj through socket and listening for the answer
     *
     * @param lineDisplayerCallback : callback notified of the result
     */
    public void sendRemoveRequest(LineDisplayerCallback lineDisplayerCallback) {

        // The listener takes the callback before the order is sent, so an early reply is not missed.
        setListeningThreadCallback(lineDisplayerCallback);
        new SendingThread(bluetoothSocket, CustomerDisplayMessageController.getJSONRemoveOrder(), lineDisplayerCallback).start();
    }

    public interface ConnectionListener {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * One thread per message; the JSON text is written as UTF-8 bytes with no delimiter after it.
     * With no socket nothing is written and the callback is not called.
     */
    static class SendingThread extends Thread {

        private final BluetoothSocket bluetoothSocket;
        private final JSONObject jsonObject;

        private LineDisplayerCallback callback;

        public SendingThread(BluetoothSocket bluetoothSocket, JSONObject json, LineDisplayerCallback lineDisplayerCallback) {

            this.bluetoothSocket = bluetoothSocket;
            this.jsonObject = json;
            this.callback = lineDisplayerCallback;
        }

        public void run() {
            try {
                Log_Dev.afficheur_client.d(getClass(), "run", ("jsonObject : " + jsonObject));

                OutputStream outputStream = bluetoothSocket != null ? bluetoothSocket.getOutputStream() : null;
                if (outputStream != null) {
                    Log_Dev.afficheur_client.d(getClass(), "run", ("buffer : " + jsonObject));
                    outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Log_Dev.afficheur_client.e(getClass(), "run", e.getMessage());
                // On a write failure the callback first gets onFailed, then the same message and
                // callback are handed to the current display's sendMessage, so the callback may be
                // notified a second time.
                if(callback != null){ callback.onFailed(); }
                CustomerDisplay display = CustomerDisplayModel.getCurrent();
                if(display != null){
                    display.sendMessage(jsonObject, callback);
                }
            }
        }
    }

    /**
     * Reads replies from the socket and passes each non-empty read to manageReceivedText, which
     * turns it into onSuccess or onFailed on the current callback.
     */
    static class ListeningThread extends Thread {

        private InputStream mmInStream;
        private volatile LineDisplayerCallback callback;

        /**
         * True only for the listener started after a connection; it keeps the loop running after a
         * reply has set ended to false.
         */
        private boolean isForRemoveOrder = false;

        private static final String KEY_ACTION = "action";

        private final BluetoothSocket bluetoothSocket;
        /**
         * True while a reply is still awaited; set false by the first reply or once more than five
         * empty reads have been counted.
         */
        private boolean ended = true;

        public ListeningThread(BluetoothSocket bluetoothSocket, LineDisplayerCallback lineDisplayerCallback) {
            Log_Dev.afficheur_client.d(getClass(), "ListeningThread", "Thread creation successful");
            this.bluetoothSocket = bluetoothSocket;
            this.callback = lineDisplayerCallback;
        }

        public ListeningThread(BluetoothSocket bluetoothSocket, LineDisplayerCallback lineDisplayerCallback, boolean forRemove) {
            Log_Dev.afficheur_client.d(getClass(), "ListeningThread forRemoveOrder", "Thread creation successful");
            this.bluetoothSocket = bluetoothSocket;
            this.callback = lineDisplayerCallback;
            this.isForRemoveOrder = forRemove;
        }

        public void run() {

            Log_Dev.afficheur_client.d(getClass(),"run", "start");

            try {
                // The stream is taken only from a connected socket; otherwise mmInStream stays
                // null and the thread ends below.
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                    mmInStream = bluetoothSocket.getInputStream();
                }
            } catch (IOException e) {
                Log_Dev.afficheur_client.e(getClass(),"run", e.getMessage());
                e.printStackTrace();
                // A reconnect is started with the stored connection listener, but this thread
                // still ends, since mmInStream is null.
                new ConnectionThread(getInstance().displayer.getDevice(), getInstance().connectionListener).start();
            }
            if (mmInStream == null) {
                Log_Dev.afficheur_client.e(getClass(),"run", "No input stream available");
                if (callback != null) { callback.onFailed(); }
                return;
            }
            // Each read fills at most these 1024 bytes, and the whole buffer is parsed as one
            // message.
            byte[] buffer = new byte[1024];
            int bytes;
            int errorCount = 0;

            // A per-request listener stops after its first reply or after the failure limit, while
            // the persistent one loops until a REMOVE reply clears isForRemoveOrder or an
            // exception breaks out.
            while (ended || isForRemoveOrder) {
                try {
                    bytes = mmInStream.read(buffer, 0, buffer.length);
                    if (bytes == -1 || bytes == 0) {
                        // Example: reads returning -1 six times in a row bring errorCount to 6,
                        // which passes the limit below and reports onFailed.
                        errorCount++;
                        Log_Dev.afficheur_client.d(getClass(),"run", "read return -1");
                    }

                    if (bytes > 0) {
                        Log_Dev.afficheur_client.d(getClass(),"run", "received message");
                        manageReceivedText(buffer);
                        // A fresh zeroed buffer stops bytes left over from a longer earlier reply
                        // from being parsed with the next one.
                        buffer = new byte[1024];
                        ended = false;
                    }

                    if (errorCount > 5) {
                        Log_Dev.afficheur_client.e(getClass(),"run", "Display failed to return ack");
                        callback.onFailed();
                        ended = false;
                    }

                    // When reads return at once, the six empty reads before a failure spend about
                    // 1.2 seconds sleeping.
                    Thread.sleep(200);

                } catch (IOException | JSONException | InterruptedException e) {
                    Log_Dev.afficheur_client.e(getClass(),"run", e.getMessage());
                    e.printStackTrace();
                    break;
                }
            }
            Log_Dev.afficheur_client.d(getClass(),"run", "ending");
        }

        /**
         * Parses the received JSON and handles a REMOVE order
         */
        private void manageReceivedText(byte[] buffer) throws JSONException {

            // All 1024 bytes are decoded, not only the count returned by the read.
            String stringReceived = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonObjectReceived = new JSONObject(stringReceived);

            Log_Dev.afficheur_client.d(getClass(), "jsonObjectReceived ", jsonObjectReceived.toString());

            // With no callback set, the reply is only logged, even a REMOVE order.
            if (callback != null) {
                if (jsonObjectReceived.has(KEY_ACTION)) {
                    // A reply that has an action other than REMOVE still counts as success; a
                    // reply with no action counts as failure.
                    if (jsonObjectReceived.getString("action").equals("REMOVE")) {
                        Log_Dev.afficheur_client.d(getClass(), "manageReceivedText", "remove order received");

                        // Clearing the flag lets the persistent loop end once it has handled this
                        // order.
                        isForRemoveOrder = false;
                        QueryExecutor.delete(CustomerDisplayModel.getCurrent().getModel());
                        // removeDevice reads the current model for its DELETE event and
                        // disconnect, so the current displayer is set to null only after it.
                        getInstance().removeDevice();
                        CustomerDisplayModel.setCurrentDisplayer(null);
                    }
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
            Log_Dev.afficheur_client.d(getClass(), "manageReceivedText", "ending");

        }
    }

    /**
     * Opens the socket for the given device and reports the outcome once through its
     * ConnectionListener.
     */
    static class ConnectionThread extends Thread{


        private ConnectionListener mConnectionListener;
        private final BluetoothDevice mmDevice;
        private BluetoothSocket bluetoothSocket;
        /**
         * Counts failed connect calls in this thread; the loop below stops at five.
         */
        private int fails = 0;

        public ConnectionThread(BluetoothDevice device, ConnectionListener connectionListener) {
            mConnectionListener = connectionListener;
            mmDevice = device;
        }

        public void run() {

            Log_Dev.afficheur_client.d(getClass(), "ConnectionThread ID : " + getId());

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or with Bluetooth turned off, no socket is made, the listener gets
            // onFailed and the thread ends.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                Log_Dev.afficheur_client.e(getClass(), "ThreadConnectionClient", "BT is not supported on this device");
                mConnectionListener.onFailed("BT is not supported on this device");
            }else {

                try {

                    // A blank config value leaves bluetoothSocket null, which is reported as a
                    // failure just below.
                    if(!StringUtils.isBlank(RoverCashVariableInstance.RC_AFFICHEUR.get())) {

                        UUID myUUID = UUID.fromString(RoverCashVariableInstance.RC_AFFICHEUR.get());

                        if (bluetoothSocket == null || (!bluetoothSocket.isConnected() && myUUID != null)) {
                            bluetoothSocket = mmDevice.createRfcommSocketToServiceRecord(myUUID);
                        }
                    }

                } catch (IOException e) {
                    // A failure to create the socket is only logged; the null check that follows
                    // turns it into onFailed.
                    Log_Dev.afficheur_client.e(getClass(), "ThreadConnectionServer", e.getMessage());
                }

                if (bluetoothSocket == null) {
                    mConnectionListener.onFailed("Bluetooth socket could not be created");
                    return;
                }

                // Example: if connect throws twice and then succeeds, fails is 2 and the loop
                // exits because the socket is connected.
                do {

                    try {
                        Log_Dev.afficheur_client.d(getClass(), "bluetoothSocket.connect", "Socket state before : " + bluetoothSocket.isConnected());
                        bluetoothSocket.connect();
                        Log_Dev.afficheur_client.d(getClass(), "bluetoothSocket.connect", "Socket state after : " + bluetoothSocket.isConnected());

                    } catch (IOException e) {
                        Log_Dev.afficheur_client.w(getClass(), "bluetoothSocket.connect", "Socket state after error : " + bluetoothSocket.isConnected());
                        fails++;
                        Log_Dev.afficheur_client.w(getClass(), "run", "fails = " + fails);
                    }

                }while (fails < 5 && !bluetoothSocket.isConnected());

                // After five failures the socket is closed, the connection listener is notified
                // and the method returns.
                if (fails > 4) {
                    Log_Dev.afficheur_client.e(getClass(), "run", "Too many fails, trying to close socket...", false);
                    try {
                        if (bluetoothSocket != null) {
                            bluetoothSocket.close();
                        }
                    } catch (IOException closeException) {
                        Log_Dev.afficheur_client.e(getClass(), "socket.close", closeException.getMessage());
                    }
                    mConnectionListener.onFailed("Too many connection fails");
                    return;
                }

                if(bluetoothSocket.isConnected()) {
                    Log_Dev.afficheur_client.i(ConnectionThread.class, "run", "Socket connected !");

                    // Once connected, a permanent listener waits for a REMOVE order the display
                    // may push at any time, and takes each request's reply with its callback.
                    getInstance().listeningThread = new ListeningThread(bluetoothSocket, new LineDisplayerCallback() {
                        @Override
                        public void onSuccess() {
                            Log_Dev.afficheur_client.d(getClass(), "run", "ListeningThread forRemoveOrder success");
                        }

                        @Override
                        public void onFailed() {
                            Log_Dev.afficheur_client.e(getClass(), "run", "ListeningThread forRemoveOrder failed");
                        }
                    }, true);
                    // The listener starts before the socket is stored, so it is already reading
                    // when the connection listener is told.
                    getInstance().listeningThread.start();

                    getInstance().setBluetoothSocket(bluetoothSocket);
                    // Called after the socket is stored, so a post made from onSuccess writes to
                    // the new socket.
                    mConnectionListener.onSuccess();
                }
            }
        }
    }
}
