/*
 * Runs one request/reply exchange with a remote device and reports the outcome to a
 * ServerComListener. The exchange object builds the outgoing message, and a sender thread delivers
 * it. Once the message is sent, a single listener thread waits for the reply socket, and a reader
 * thread parses it into a SocketMsg for onCommSuccess. A timer started before sending reports
 * NO_RESPONSE_FROM_MASTER after the exchange's timeout. The callbacks, the timer and the error
 * path share the finished flag: it is set before onResponse or onError is delivered through
 * onCommSuccess or onCommError, and later callbacks check it and only cancel the timer.
 */
package fr.zalritia.core.clientServeur.exchange;

import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.services.ConnexionError;
import fr.zalritia.core.clientServeur.services.PadCommunicationDaemon;
import fr.zalritia.core.clientServeur.sockets.RCSocket;
import fr.zalritia.core.clientServeur.threads.ListenerThread;
import fr.zalritia.core.clientServeur.threads.ReaderThread;
import fr.zalritia.core.clientServeur.threads.SenderThread;
import fr.zalritia.core.clientServeur.threads.SingleListenerThread;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.tpe.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ClientServerComm {
    /**
     * Tags wrap modulo this value: the static counter keeps growing, so instance number 10001
     * (counter 10000) gets tag 0 again.
     */
    private static final int LIMIT = 10000;
    private String ip;
    private int port;
    /**
     * Public so the daemon can check the exchange's type and flags and hand it its response.
     */
    public ClientServerExchange cse;
    /**
     * A new one-shot timer is created by each start call through startTimeout.
     */
    private Timer timer;
    private ServerComListener clientListener;

    private SenderThread.SenderListener senderListener;
    private ListenerThread.SocketListener socketListener;
    private ReaderThread.ReaderListener readerListener;

    /**
     * Holds the start time in milliseconds until a reply arrives, then the elapsed delay.
     */
    private long time;
    /**
     * Counts the error reports still allowed. Starting at 1, the first error drops it to 0 and
     * reaches the listener. A copy starts at 0, so its first error drops it to -1 and reaches the
     * listener too. Errors after the first are ignored through the finished flag.
     */
    public int nbEssai = 1;
    /**
     * Set once a final result has been delivered; every callback checks it.
     */
    private boolean finished = false;
    private int tag;
    private static int tagIncr = 0;

    public ClientServerComm(String ip, int port, ClientServerExchange cse) {
        this.ip = ip;
        this.port = port;
        this.cse = cse;
        // The static counter is shared by all instances, so each construction, clones included,
        // gets the next tag.
        this.tag = (tagIncr++) % LIMIT;
        Log_Dev.pad.d(getClass(), "ClientServerComm", getCseLib() +" " +tag);
    }

    @Override
    public ClientServerComm clone() {
        Log_Dev.pad.d(getClass(), "clone", "Clone from "+tag);
        // The clone reuses the same ip, port and cse reference but has a new tag and an unstarted
        // state.
        ClientServerComm clone = new ClientServerComm(ip, port, cse);
        clone.nbEssai = 0;
        return clone;
    }

    public String getCseLib() {
        return cse.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return cse.getClass().getSimpleName() + "::" + tag + " | ";
    }

    /**
     * @return Si cette communication est bloquante pour le PAD.
     */
    public boolean isBloking() {
        return cse.isBlocking();
    }

    public int getTag() {
        return tag;
    }

    /**
     * Démarre la communication auprès du serveur
     *
     * @param clientListener Recupere les retour de la communication
     */
    public void start(final ServerComListener clientListener) {
        this.clientListener = clientListener;
        // Reset so that a later start on the same instance runs a full exchange again.
        finished = false;
        //On notifit le debut de communication
        clientListener.onStart();

        //On creer le message emetteur à envoyer
        final SocketMsg socketMsg = cse.emetteurCreate();


        Log_Dev.pad.d(ClientServerComm.class, "start", toString() + " " + tag +  "Communication with "+ip + "::" + port);



        // Callbacks are held in fields because the sender callback needs socketListener and the
        // listener callback needs readerListener when their threads report.
        socketListener = new ListenerThread.SocketListener() {
            @Override
            public void onSocketAccept(RCSocket rcSocket) {
                Log_Dev.pad.d(ClientServerComm.class, "ListenerThread", toString() + " " + tag + "onSocketAccept |Finshed = " + finished);
                // A socket accepted after the exchange ended is not read; it only stops the timer.
                if (finished) {
                    timer.cancel();
                }else {
                    Utils.ThreadUtils.createAndStart(ClientServerComm.class, "onSocketAccept", new ReaderThread(rcSocket, readerListener));
                }
            }

            @Override
            public void onRunning() {
                Log_Dev.pad.d(ClientServerComm.class, "onRunning", "Listener thread is running "+tag);
            }

            @Override
            public void onError(ConnexionError connexionError, Exception e) {
                Log_Dev.pad.i(ClientServerComm.class, "ListenerThread", toString() + " onError " + tag +" : " + e.getMessage());
                onCommError(connexionError, e);
            }
        };

        readerListener = new ReaderThread.ReaderListener() {
            @Override
            public void onMessageRead(SocketMsg socketMsg) {
                Log_Dev.pad.d(ClientServerComm.class, "ReaderThread", toString() + " " + tag + "onMessageRead");
                if (finished) {
                    timer.cancel();
                }else {
                    onCommSuccess(socketMsg);
                }
            }

            @Override
            public void onError(ConnexionError connexionError, String s) {
                Log_Dev.pad.i(ClientServerComm.class, "ReaderThread", toString() + " " + tag + "onError : " + s);
                if (finished) {
                    timer.cancel();
                }else {
                    // An unexpected message does not fail the exchange: a listener thread is
                    // started again to wait for the right reply, and the running timer still
                    // bounds the wait.
                    if(connexionError == ConnexionError.NOT_EXPECTED_MESSAGE){
                        System.out.println("MYTEST _ NOT_EXPECTED_MESSAGE");
                        ListenerThread listenerThread = ListenerThread.getInstance(socketListener, true);
                        Utils.ThreadUtils.createAndStart(ClientServerComm.class,"onError" ,listenerThread);
                    }else
                        onCommError(connexionError,s );
                }
            }
        };

        senderListener = new SenderThread.SenderListener() {
            @Override
            public void onMessageSent() {
                // The reply listener is started only after the outgoing message has been
                // delivered.
                Log_Dev.pad.d(ClientServerComm.class, "SenderThread", toString() + " " + tag + "onMessageSent | finished = " + finished);
                //On lance le serveur
                ListenerThread listenerThread = new SingleListenerThread(socketListener);

                Utils.ThreadUtils.create(ClientServerComm.class,"start", listenerThread).start();
            }

            @Override
            public void onError(ConnexionError connexionError, String s) {
                Log_Dev.pad.i(ClientServerComm.class, "SenderThread", toString() + " " + tag + "onError : " + s);
                onCommError(connexionError, s);
            }
        };

        // The timeout starts before the sender, so it covers connecting, sending and waiting for
        // the reply.
        startTimeout();
        //On lance le sender
        SenderThread senderThread = new SenderThread(this.ip, this.port, socketMsg, senderListener);
        Utils.ThreadUtils.createAndStart(ClientServerComm.class, "start", senderThread);
    }

    /**
     * Retourne l'adresse ip du périphérique communiquant avec le PAD
     *
     * @return Adresse ip du périphérique communiquant avec le PAD
     */
    public String getIp() {
        return ip;
    }

    /**
     * @return Le port de communication utilisé pour le périphérique
     */
    public int getPort() {
        return port;
    }

    /**
     * Records the start time used for the delay, then schedules a single timeout of
     * cse.getTimeOut() milliseconds.
     */
    private void startTimeout() {
        time = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log_Dev.pad.d(ClientServerComm.class, "startTimeout", toString() + " " + tag);
                onCommError(ConnexionError.NO_RESPONSE_FROM_MASTER, "");
            }
        }, cse.getTimeOut());
    }

    private void onCommSuccess(SocketMsg socketMsg) {
        // For example, with a start at 1000 ms and a reply at 1350 ms, onResponse receives 350.
        time = System.currentTimeMillis() - time;
        // onMessageSent is signalled here, once a reply has been read, even if the exchange
        // already finished.
        clientListener.onMessageSent();
        cancelTimer();

        if (finished) return;
        // An end point of -1 marks a reply in which the remote side reports a failure.
        if (socketMsg.getEndPoint() == -1) { // Le msg est KO
            onMessageKO(socketMsg);
        } else {
            finished = true;
            clientListener.onResponse(socketMsg, time);
        }
    }

    /**
     * Parses the KO reply body as JSON. Only a non-blank code and ref that match the unregistered
     * message are handled specially. A parse error, a missing field or any other code is reported
     * as MASTER_HAD_PROBLEM with parameter 1.
     */
    private void onMessageKO(SocketMsg socketMsg) {
        cancelTimer();
        if (finished) {
            Log_Dev.pad.i(getClass(), "onMessageKO", "finished "+tag);
            return;
        }

        JSONObject msgBody;
        try {
            msgBody = new JSONObject(socketMsg.getBody());

            String code = Utils.JSONUtils.getString(msgBody, SocketMsg.CODE);
            String ref = Utils.JSONUtils.getString(msgBody, SocketMsg.REF);
            if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(ref)) {
                if (handleMessageKO(code, ref)) return;
            }
        } catch (Exception ignored) {
        }
        onCommError(ConnexionError.MASTER_HAD_PROBLEM, 1);
    }

    private boolean handleMessageKO(String code, String ref) {
        // The unregistered reply halts the daemon's ping loop and reports PAD_UNREGISTERED
        // directly to the listener, bypassing the nbEssai countdown. The device is flagged only if
        // one is held and it is not flagged already.
        if (code.equals(SocketMsg.UnregisteredMsg.CODE) && ref.equals(SocketMsg.UnregisteredMsg.REF)) {
            PadCommunicationDaemon.getInstance().stop();
            clientListener.onError(ConnexionError.PAD_UNREGISTERED, 1);
            if (TabletDeviceHolder.getInstance().getDevice()!=null && !TabletDeviceHolder.getInstance().isUnregistered()) {
                TabletDeviceHolder.getInstance().setUnregistered(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Any exception from Timer.cancel is ignored, so success and error paths always go on to their
     * own checks.
     */
    private void cancelTimer() {
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized because the timeout thread and the sender, listener and reader threads can
     * report errors concurrently. The param may be an exception, a message string or the number 1,
     * depending on the caller.
     */
    private synchronized void onCommError(ConnexionError conErr, Object param) {
        cancelTimer();
        if (finished) {
            Log_Dev.pad.i(getClass(), "onCommError", getCseLib() +" " +tag + " finished");
            return;
        }
        if (--nbEssai <= 0) {
            if (!finished) {
                Log_Dev.pad.i(getClass(), "onCommError", getCseLib() +" " +tag + " nbEssaie = " + nbEssai);
                finished = true;
                clientListener.onError(conErr, param);
            } else {
                Log_Dev.pad.w(ClientServerComm.class, "onCommError", toString() + conErr.name());
            }
        }
    }

    /**
     * onStart and onMessageSent are optional. onResponse receives the reply and its delay in
     * milliseconds, and onError receives the error kind and its parameter.
     */
    public interface ServerComListener {
        default void onStart() {
        }

        default void onMessageSent() {
        }

        void onResponse(SocketMsg response, Long delay);

        void onError(ConnexionError conErr, Object param);
    }

}
