/*
 * Runs a Monetico payment terminal through a PCL connection and a loopback TCP server on port
 * 1234, exchanging Nexo XML messages framed with a 4-byte length prefix. Each operation goes
 * through startPclAndExecute, which starts the PCL link, starts a thread that accepts the
 * terminal's connection, activates the Bluetooth companion and waits up to 15 seconds for the link
 * before sending. Messages sent before the socket is accepted are queued and flushed once the
 * streams exist; a reader thread decodes framed replies and hands them to a single-thread
 * executor. A successful login stores the POIID and either ends configuration or sends the payment
 * parked for it, while a payment reply or a failed login tears everything down.
 */
package fr.zalritia.tpe.nexo;

import android.app.Activity;

import com.e_i.apiretaillibrary.parserUtils.XmlUtils;
import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.ingenico.IngenicoPCL;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NexoMoneticoDevice extends PaymentDevice {

    /**
     * Key under which the POIID is read from the POI system data of a login response.
     */
    private static final String POIID = "POIID";

    private ServerSocket serverSocket;
    private Socket socket;
    private IngenicoPCL.PCLConnection connexion;
    /**
     * POIID from the last successful login; while null, startExecuteTransaction logs in before
     * paying.
     */
    private String poiid;

    /**
     * Messages sent while no socket is connected; openSocket drains them in order under the same
     * lock as send.
     */
    private List<String> waitingMessage = new ArrayList<>();
    private OutputStream outputStreamServer;
    private InputStream inputStreamServer;

    /**
     * Payment XML parked while a login runs; the LoginResponse branch consumes and clears it.
     */
    private String xmlPayment = null;

    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();

    public NexoMoneticoDevice(){
        super(PaymentDeviceType.MONETICO);
    }

    @Override
    public boolean needInitialisation() {
        return true;
    }

    @Override
    protected void startCheckAppairage(Runnable callback, String populateticket) {
        // Over Bluetooth the terminal address must be among the paired companions, otherwise an
        // error is raised and callback never runs; other links proceed at once.
        if(isBluetooth()){
            boolean exist = false;
            for (PclUtilities.BluetoothCompanion device : IngenicoPCL.getPclUtils().GetPairedCompanions()) {
                if(device.getBluetoothDevice().getAddress().equals(this.getAddress())){
                    exist = true;
                    break;
                }
            }
            if(exist){
                callback.run();
            } else {
                getHandler().error("Terminal introuvable");
            }
        } else {
            callback.run();
        }
    }

    @Override
    protected void startExecuteConfiguration(Activity activity, String caisse) {
        Log_Dev.d(NexoMoneticoDevice.class, "startExecuteConfiguration", "");
        // Configuration and initialisation only log in; with no parked payment the LoginResponse
        // branch then reports success and stops the links.
        startPclAndExecute(() -> {
            send(Nexo.getXmlLogin(caisse));
        });
    }

    @Override
    protected void startExecuteInitialisation(Activity activity, String caisse) {
        Log_Dev.d(NexoMoneticoDevice.class, "startExecuteInitialisation", "");
        startPclAndExecute(() -> {
            send(Nexo.getXmlLogin(caisse));
        });
    }

    @Override
    protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation ope, long montant, Currency currency, String payemntLabel, String caisse, Extra... extra) {
        final String poiid = this.poiid;
        Log_Dev.d(NexoMoneticoDevice.class, "startExecuteTransaction", "poiid : " + poiid);
        // The transaction ID is random in 1 to 999999, since nextInt(999999) returns 0 to 999998;
        // with no POIID the XML keeps its {poiid} placeholder.
        final String xmlPayment = Nexo.getXmlPayment(ope, caisse, String.valueOf(new Random().nextInt(999999)+1), Currency.EUR, montant, this.poiid);
        // Without a POIID the payment is parked in the field and a login is sent first; the
        // LoginResponse branch inserts the POIID and sends it.
        if(this.poiid == null){
            this.xmlPayment = xmlPayment;
            getHandler().displayMessage("Login..");
            startPclAndExecute(() -> {
                send(Nexo.getXmlLogin(caisse));
            });
        } else {
            startPclAndExecute(() -> {
                send(xmlPayment);
            });
        }

    }
    private final void startPclAndExecute(Runnable callback){
        getHandler().displayMessage(R.string.config_tpe_connexion);
        // When start returns false nothing further happens and no error is reported.
        if(startConnexion()){
            initServer();
            activateCompanion();
            waitForCompanionConnected(() -> {
                // inited is checked after the wait, so a link that never initialised reports a
                // timeout instead of sending.
                if(connexion.inited){
                    callback.run();
                } else {
                    getHandler().error("TimeOut connexion");
                }
            });
        }
    }

    private boolean startConnexion() {
        Log_Dev.i(NexoMoneticoDevice.class, "startConnexion", "");
        // The connection object is created once and reused; its port number matches the loopback
        // server port.
        if(connexion == null) {
            connexion = new IngenicoPCL.PCLConnection(this, 1234);
        }
        return connexion.start();
    }

    /**
     * Returns the PCL activation code for Bluetooth, 1 if activation throws, and 0 when no
     * activation is needed.
     */
    private final int activateCompanion(){
        Log_Dev.i(NexoMoneticoDevice.class, "activateCompanion", "");
        if(isBluetooth()){
            try {
                return IngenicoPCL.getPclUtils().ActivateCompanion(getAddress());
            } catch (Exception e){
                return 1;
            }
        } else {
            return 0;
        }
    }

    private void waitForCompanionConnected(Runnable callback) {
        Log_Dev.d(NexoMoneticoDevice.class, "waitForCompanionConnected", "start");
        // Polling starts only once onConnected fires, on its own thread, checking inited every 100
        // ms for at most 15000 ms; the callback runs in both outcomes.
        connexion.onConnected(() -> {
            Utils.ThreadUtils.createAndStart(NexoMoneticoDevice.class, "waitForCompanionConnected", () -> {
                long timeStart = System.currentTimeMillis();
                while(connexion.inited == false && System.currentTimeMillis() < timeStart + 15_000){
                    Utils.sleep(100);
                }
                final boolean b = connexion.inited;
                Log_Dev.d(NexoMoneticoDevice.class, "waitForCompanionConnected", "end > " + b);
                callback.run();
            });
        });
    }

    /**
     * Runs on its own thread because accept blocks. Earlier streams and sockets are released
     * first. SO_REUSEADDR is set before bind so the port can be bound again right after a close. A
     * failed bind is reported as an error and no accept is attempted.
     */
    private void initServer() {
        Log_Dev.i(NexoMoneticoDevice.class, "initServer", "");
        Utils.ThreadUtils.createAndStart(NexoMoneticoDevice.class, "initServer", () -> {
            // Releasing first nulls both socket fields, so isServerSocketClosed is then true and a
            // fresh server socket is created.
            releaseServer();
            if (isServerSocketClosed()) {
                try {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    // Bound to the loopback address, so only processes on this device can connect.
                    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1234));
                } catch (IOException e) {
                    e.printStackTrace();
                    getHandler().error("Connexion impossible");
                    return;
                }
            }
            // openSocket blocks in accept on this thread until the PCL side connects.
            openSocket();
        });
    }


    /**
     * Streams are closed before the sockets; each close swallows its exception, including the
     * NullPointerException of a field never set, and the socket fields are nulled afterwards.
     */
    private final void releaseServer(){
        Log_Dev.i(NexoMoneticoDevice.class, "releaseServer", "");
        closeInputStreamServer();
        closeOutputStreamServer();
        closeSocket();
        closeServerSocket();
    }

    /**
     * Called after configuration success, a failed login and every payment response.
     */
    private final void stopAll(){
        Log_Dev.i(NexoMoneticoDevice.class, "stopAll", "");
        releaseServer();
        connexion.stop();
    }


    private final boolean isServerSocketClosed(){
        return serverSocket == null || serverSocket.isClosed();
    }

    private final void openSocket(){
        Log_Dev.d(NexoMoneticoDevice.class, "openSocket", "");
        try {
            Socket accepted = serverSocket.accept();
            accepted.setReuseAddress(true);
            accepted.setTcpNoDelay(true);
            // Locked on this, like send, so no send slips in between setting the socket and
            // draining the queue; queued messages go out first, oldest first.
            synchronized (this) {
                socket = accepted;
                if(isSocketConnected()) {

                    // Cool, c'est connecté !
                    Log_Dev.d(NexoMoneticoDevice.class, "openSocket", "Connected");
                    outputStreamServer = new BufferedOutputStream(socket.getOutputStream());
                    inputStreamServer = new BufferedInputStream(socket.getInputStream());
                    // Starting the reader before the flush means a reply to a queued message
                    // already has a thread reading it.
                    readBuffer();

                    // Vas-y, on te charge les messages en attente
                    while (!waitingMessage.isEmpty()) {
                        // send now finds a connected socket and writes instead of queuing again;
                        // the nested call works because the lock is reentrant.
                        send(waitingMessage.remove(0));
                    }
                } else {
                    Log_Dev.d(NexoMoneticoDevice.class, "openSocket", "Not connected");
                }
            }
        } catch (Exception e) {
            // Accept or stream failures are only logged; no error reaches the handler and queued
            // messages stay queued.
            Log_Dev.e(NexoMoneticoDevice.class, "openSocket", e.getMessage());
        }
    }

    private final boolean isSocketConnected(){
        return socket != null && socket.isConnected();
    }

    /**
     * Same framing as Nexo.send: the byte length as four big-endian bytes, then the message. Write
     * failures are printed and the message is dropped; without a connected socket it is queued for
     * openSocket.
     */
    private final synchronized void send(String msg) {
        if(isSocketConnected()){
            log("Send message", msg);
            int length = msg.getBytes().length;
            byte[] intBytes = ByteBuffer.allocate(4).putInt(length).array();

            byte[] message_bytes = msg.getBytes();

            byte[] newByteArray = new byte[message_bytes.length + 4];
            for(int i=0 ; i< 4 ; i++){
                newByteArray[i] = intBytes[i];
            }
            for(int i=0 ; i< message_bytes.length ; i++){
                newByteArray[i+4] = message_bytes[i];
            }
            try {
                log("send", msg);
                outputStreamServer.write(newByteArray);
                outputStreamServer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            log("Add waiting message", msg);
            waitingMessage.add(msg);
        }
    }

    /**
     * Decodes frames one byte per read: in INT mode four bytes fill lengthByteBuffer by absolute
     * put, which leaves its position at zero so getInt reads them big-endian, and 00 00 01 2C
     * gives 300. MESSAGE mode then collects 300 bytes and passes them on as one string.
     */
    private void readBuffer() {
        Utils.ThreadUtils.createAndStart(NexoMoneticoDevice.class, "readBuffer", () -> {
            int INT = 0;
            int MESSAGE = 1;
            int mode = INT;
            int lengthMessage = 0;
            int length = 0;

            ByteBuffer lengthByteBuffer = ByteBuffer.allocate(4);
            byte[] lengthByte = new byte[1];
            ByteArrayOutputStream pByteBuffer = new ByteArrayOutputStream();
            while (isSocketConnected()) {
                try {
                    int reading = inputStreamServer.read(lengthByte);
                    if(reading != -1) {
                        if (mode == INT) {
                            lengthByteBuffer.put(length, lengthByte[0]);
                            length++;
                            if (length == 4) {
                                mode = MESSAGE;
                                pByteBuffer = new ByteArrayOutputStream();
                                lengthMessage = lengthByteBuffer.getInt();
                                // getInt moved the position to four; clear resets it so the next
                                // prefix is read from index zero.
                                lengthByteBuffer.clear();
                                length = 0;
                            }
                        } else {
                            // Bytes are collected until the count from the prefix is reached,
                            // then the whole message is decoded at once.
                            pByteBuffer.write(lengthByte[0]);

                            if (pByteBuffer.size() == lengthMessage) {
                                proceedMessage(new String(pByteBuffer.toByteArray()));
                                // Back to INT for the next prefix; pByteBuffer is replaced only
                                // once the next length is known.
                                mode = INT;
                            }
                        }
                    } else {
                        Log_Dev.w(NexoMoneticoDevice.class, "readBuffer", "Read -1");
                        getHandler().error("Perte de la connexion");
                        // Nulling the socket ends the loop because isSocketConnected then fails.
                        socket = null;
                    }
                } catch (Exception e){
                    // The loss is reported only while the socket is still set and open; after
                    // closeSocket it is null or closed, so a deliberate shutdown ends the thread
                    // quietly.
                    Socket s = socket;
                    if (s != null && !s.isClosed()) {
                        getHandler().error("Perte de la connexion");
                    }
                    break;
                }
            }
            Log_Dev.w(NexoMoneticoDevice.class, "readBuffer", "End of read");
        });
    }



    /***********************************************************************************************
     **********************   PROCEED           DE             MESSAGE                   ************
     **********************************************************************************************/

    private final void closeInputStreamServer(){
        Log_Dev.i(NexoMoneticoDevice.class, "closeInputStreamServer");
        try {
            inputStreamServer.close();
        } catch (Exception e){}
    }

    private final void closeOutputStreamServer(){
        Log_Dev.i(NexoMoneticoDevice.class, "closeOutputStreamServer");
        try {
            outputStreamServer.close();
        } catch (Exception e){}
    }

    private final void closeSocket(){
        Log_Dev.i(NexoMoneticoDevice.class, "closeSocket");
        try {
            socket.close();
        } catch (Exception e){}
        socket = null;
    }

    private final void closeServerSocket(){
        Log_Dev.i(NexoMoneticoDevice.class, "closeServerSocket");
        try {
            serverSocket.close();
        } catch (Exception e){}
        serverSocket = null;
    }

    /**
     * Messages are handled one at a time on a single thread, in the order they were read.
     */
    private final void proceedMessage(String message) {
        Log_Dev.d(NexoMoneticoDevice.class, "proceedMessage", message);
        messageExecutor.execute(() -> {
            try {
                int msgType = -1;
                // The value is compared with combined names such as LoginResponse; any other value
                // keeps -1 and reaches the default branch, and a null value makes the string
                // switch throw into the catch below.
                String messageCategoryAndType = XmlUtils.getMessageCategoryAndType(
                        new ByteArrayInputStream(message.getBytes())
                );
                switch (messageCategoryAndType) {
                    case "DisplayRequest":
                        msgType = 1;
                        break;
                    case "PaymentResponse":
                        msgType = 2;
                        break;
                    case "PrintRequest":
                        msgType = 3;
                        break;
                    case "LoginResponse":
                        msgType = 0;
                }
                switch (msgType) {

                    case 0: // LoginResponse
                        // The login result is compared with success ignoring case.
                        boolean success = XmlUtils
                                .getLoginResponseResult(new ByteArrayInputStream(message.getBytes()))
                                .toLowerCase()
                                .equals("success");
                        if (success) {
                            // The POIID comes from the login's POI system data, and save is called
                            // right after it is set.
                            poiid = XmlUtils.getPOISystemDataFromLoginResponse(new ByteArrayInputStream(message.getBytes())).get(POIID);
                            save();
                            // With no parked payment the login was for configuration, so success
                            // is reported and all links stop; otherwise the parked XML gets the
                            // POIID and is sent, the field being cleared first.
                            if (xmlPayment == null) {
                                getHandler().successConfiguration();
                                stopAll();
                            } else {
                                String xmlPayment = Nexo.setPOIID(this.xmlPayment, poiid);
                                this.xmlPayment = null;
                                send(xmlPayment);
                            }
                        } else {
                            // A failed login drops any parked payment before tearing down.
                            this.xmlPayment = null;
                            getHandler().error("Login impossible");
                            stopAll();
                        }
                        break;
                    case 1: // DisplayRequest
                        // All OutputText lines of the display request are joined with newlines
                        // into one message.
                        String outputText = Utils.StringUtils.join("\n", XmlUtils.getOutputText(new ByteArrayInputStream(message.getBytes())));
                        getHandler().displayMessage(outputText);
                        break;
                    case 2: // PaymentResponse
                        Map<String, String> paymentResult = XmlUtils.getPaymentResult(new ByteArrayInputStream(message.getBytes()));
                        // Only an exact Success counts; otherwise ErrorCondition is reported, or a
                        // default text when it is blank, and either way the links are torn down.
                        if("Success".equals(paymentResult.get("Result"))){
                            getHandler().success(Operation.TypeSuccess.TRANSACTION);
                        } else {
                            String error = paymentResult.get("ErrorCondition");
                            if(Utils.isBlank(error)){
                                error = "Transaction abandonnée";
                            }
                            getHandler().error(error);
                        }
                        stopAll();
                        break;
                    case 3: // PrintRequest
                        Map<String, String> receipt = XmlUtils.getReceipt(new ByteArrayInputStream(message.getBytes()));
                        String documentQualifier = receipt.get("DocumentQualifier");
                        String receiptOutputText = receipt.get("OutputText");
                        // Only CustomerReceipt is treated as the client ticket; any other
                        // qualifier, including a missing one, is stored and printed as the
                        // merchant ticket.
                        if("CustomerReceipt".equals(documentQualifier)){
                            getHandler().getResult().setTicketClient(receiptOutputText);
                            RCTpe.printTicketClient(receiptOutputText);
                        } else {
                            getHandler().getResult().setTicketMerchant(receiptOutputText);
                            RCTpe.printTicketMerchant(receiptOutputText);
                        }
                        break;
                    default:
                        Log_Dev.w(NexoMoneticoDevice.class, "proceedMessage", "Type not handled : " + messageCategoryAndType + "\n" + message);
                        break;
                }
            } catch (Exception e) {
                Log_Dev.e(NexoMoneticoDevice.class, "proceedMessage", e.getMessage());
            }
        });
    }
}
