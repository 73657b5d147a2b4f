/*
 * Sends lock commands to a lock server on the loopback interface and reports whether each one was
 * accepted. Each public query goes through sendAndReceive, which opens the connection on first use
 * and writes a frame of command, current thread name and arguments. It accepts the reply only when
 * the reply echoes the command and thread name and carries a status third; the public methods then
 * test that status against OK. One connection is kept open and reused across calls until
 * disconnect, halt or a communication error closes it. main runs a fixed lock and unlock sequence
 * against a running server and then halts it.
 */
package com.alnolix.fr.jc3api.concurrency;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ConnectTimeoutException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionRefusedException;
import com.alnolix.de.jcomm.Connector;
import com.alnolix.de.jcomm.ConnectorCreator;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * C3LOCK client
 * 
 */
public class JC3ApiLockClient extends JC3ApiLockBase {

    protected int lockSrvPort_;

    protected boolean connected_;

    protected Connector connector_;

    /**
     * Null until the first request and again after disconnect; getConnection returns it, so the
     * base frame methods are only called after connect.
     */
    protected Connection connection_;

    public JC3ApiLockClient(int lockSrvPort, Logger logger) {
        super(logger, false);
        lockSrvPort_ = lockSrvPort;
        connected_ = false;
        connector_ = null;
        connection_ = null;
    }

    public Connection getConnection() {
        return connection_;
    }

    /**
     * Does nothing while a connection is open, so only the first request after construction or
     * after a disconnect opens a new one.
     */
    private void connect() throws CommException {

        if (connection_ != null) {
            return;
        }

        connector_ = ConnectorCreator.createConnector("tcpa:127.0.0.1:" + lockSrvPort_);

        connection_ = connector_.connect(CONNECT_TIMEOUT_CLIENT);

        connection_.establish();

    }

    /**
     * Disconnects the open connection, then destroys the connector; on success both are left null
     * so the next request reconnects. A CommException is logged as a warning and not rethrown.
     */
    public void disconnect() {

        if (connector_ != null) {
            try {
                if (connection_ != null) {
                    connector_.disconnect(connection_);
                    connection_ = null;
                }
                connector_.destroy();
                connector_ = null;
            } catch (CommException e) {
                logger_.warn("Disconnect exception : " + e);
            }
        }

    }

    /**
     * Returns the whole reply list, or null when the exchange failed or the reply did not match
     * the request. Example: lock("L1", 1000) on thread main sends LOCK|main|L1|1000 and accepts
     * LOCK|main|OK.
     */
    protected List<String> sendAndReceive(String cmd, long rxTimeout,
            String... args) {

        List<String> ret = null;

        boolean connectException = false;

        try {

            connect();

            // The thread name is sent and must come back in the reply, which ties each reply to
            // the request that produced it.
            String tName = Thread.currentThread().getName();
            List<String> tmp = new ArrayList<String>();
            tmp.add(cmd);
            tmp.add(tName);

            for (String arg : args) {
                tmp.add(arg);
            }

            writeFrame(tmp);
            tmp = readFrame(rxTimeout);

            // A reply with fewer than three elements, or with a command or thread name that
            // differs from the request, leaves ret null.
            if (tmp == null || tmp.size() < 3 || !tmp.get(0).equals(cmd)
                    || !tmp.get(1).equals(tName)) {
                logger_.error("Protocol violated");
            } else {
                ret = tmp;
                String status = tmp.get(2);
                logger_.debug("C3LOCK `" + cmd + "' result : " + status);
            }

        } catch (CommException e) {
            connectException = e instanceof ConnectTimeoutException
                    || e instanceof ConnectionRefusedException;
            String exceptionMsg = "C3LOCK `" + cmd + "' exception : " + e;
            // a refused or timed-out ALIVE only means no server is running yet
            if (connectException && cmd.equals(C3LOCK_COMMAND_ALIVE)) {
                logger_.debug(exceptionMsg);
            } else {
                logger_.error(exceptionMsg);
            }
            // Dropping the connection and connector after any error makes the next request start
            // with a fresh connect.
            disconnect();
        }

        return ret;

    }

    public boolean isServerAlive() {
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_ALIVE,
                RX_TIMEOUT_CLIENT);
        // Only a reply of exactly three elements with status OK counts as alive, e.g.
        // ALIVE|main|OK.
        return resp != null && resp.size() == 3
                && resp.get(2).equals(C3LOCK_RESULT_OK);
    }

    public boolean halt() {
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_HALT,
                RX_TIMEOUT_CLIENT);
        // The connection is closed whether or not HALT was answered.
        disconnect();
        return resp != null && resp.size() == 3
                && resp.get(2).equals(C3LOCK_RESULT_OK);
    }

    public String[] getInfos() {
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_INFOS,
                RX_TIMEOUT_CLIENT);

        String[] ret = null;
        // At least one element must follow the status. Everything from index 3 on is returned, so
        // INFOS|main|OK|a|b gives [a, b].
        if (resp != null && resp.size() >= 4
                && resp.get(2).equals(C3LOCK_RESULT_OK)) {
            ret = new String[resp.size() - 3];
            for (int i = 3; i < resp.size(); i++) {
                ret[i - 3] = resp.get(i);
            }
        }

        return ret;
    }

    public boolean lock(String lockName, long timeout) {
        // The reply timeout is RX_TIMEOUT_CLIENT plus the requested wait, so a wait of 1000 gives
        // 3000 ms; the wait is also sent as a decimal argument.
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_LOCK,
                RX_TIMEOUT_CLIENT + timeout, lockName, Long
                        .toString(timeout));
        return resp != null && resp.size() == 3
                && resp.get(2).equals(C3LOCK_RESULT_OK);
    }

    public boolean unlock(String lockName) {
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_UNLOCK,
                RX_TIMEOUT_CLIENT, lockName);
        return resp != null && resp.size() == 3
                && resp.get(2).equals(C3LOCK_RESULT_OK);
    }

    public boolean isLocked(String lockName) {
        List<String> resp = sendAndReceive(C3LOCK_COMMAND_LOCKED,
                RX_TIMEOUT_CLIENT, lockName);
        // True means the server answered OK for this lock name, which the test in main reads as
        // locked.
        return resp != null && resp.size() == 3
                && resp.get(2).equals(C3LOCK_RESULT_OK);
    }


    private static void usage() {
        System.err.println("Usage: <JC3ApiC3LockClient> <Lock server port>");
        System.err.println("<Lock server port> = 12050");
        System.err.println("Example: JC3ApiC3LockClient 12050");
        // Exits with status 1 after printing the usage text.
        System.exit(1);
    }

    public static void main(String args[]) throws Exception {

        if (args.length != 1) {
            usage();
        }

        JC3ApiUtils
                .configureLog4j("jc3api-log4j-c3lockclt.properties");
        Logger log = Logger.getLogger(JC3ApiLockClient.class);

        try {

            // A non-numeric port throws NumberFormatException, which the catch below logs.
            int c3LockSrvPort = Integer.parseInt(args[0]);
            JC3ApiLockClient clt = new JC3ApiLockClient(c3LockSrvPort,
                    log);
            // Each step runs only if all earlier ones succeeded. The second lock of LOCK_1 from
            // the same thread is expected to succeed as well.
            if (!clt.isServerAlive()) {
                log.warn("Lock server is not running, aborting test!");
            } else if (!clt.lock("LOCK_1", 1000)) {
                log.warn("Failed to lock LOCK_1, aborting test!");
            } else if (!clt.isLocked("LOCK_1")) {
                log.warn("Lock LOCK_1 is not locked, aborting test!");
            } else if (!clt.lock("LOCK_1", 1000)) {
                log.warn("Failed to lock LOCK_1, aborting test!");
            } else if (!clt.lock("LOCK_2", 1000)) {
                log.warn("Failed to lock LOCK_2, aborting test!");
            } else if (!clt.unlock("LOCK_2")) {
                log.warn("Failed to unlock LOCK_2, aborting test!");
            } else if (clt.isLocked("LOCK_2")) {
                log.warn("Lock LOCK_2 is locked, aborting test!");
            } else if (!clt.unlock("LOCK_1")) {
                log.warn("Failed to unlock LOCK_1, aborting test!");
            } else if (clt.isLocked("LOCK_1")) {
                log.warn("Lock LOCK_1 is locked, aborting test!");
            } else {
                String[] infos = clt.getInfos();
                if (infos == null) {
                    log.warn("Failed to get lock infos, aborting test!");
                } else {
                    for (String eachInfo : infos) {
                        log.info(eachInfo);
                    }
                }
            }

            // The halt runs whether the sequence passed or stopped early, as long as the server
            // still answers ALIVE.
            if (clt.isServerAlive() && !clt.halt()) {
                log.warn("Failed to halt lock server, aborting test!");
            }

        } catch (Exception e) {
            log.error("Exception", e);
        }

    }

}
