/*
 * Defines the length-prefixed text framing that the lock client and server exchange over a
 * Connection supplied by the subclass through getConnection. A frame is a 4-byte length header
 * followed by the arguments joined with the separator. writeFrame builds and sends one frame;
 * readFrame reads the header, checks the length, reads the payload and splits it back into a list.
 * Subclasses share the logger and the server/client flag, and that flag only sets the log prefix.
 */
package com.alnolix.fr.jc3api.concurrency;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Base class for C3LOCK utility
 * 
 */
public abstract class JC3ApiLockBase {

    final static public String C3LOCK_SEPARATOR = "|";

    final static public String C3LOCK_RESULT_OK = "OK";

    final static public String C3LOCK_RESULT_KO = "KO";

    final static public String C3LOCK_COMMAND_ALIVE = "ALIVE";

    final static public String C3LOCK_COMMAND_HALT = "HALT";

    final static public String C3LOCK_COMMAND_INFOS = "INFOS";

    final static public String C3LOCK_COMMAND_LOCK = "LOCK";

    final static public String C3LOCK_COMMAND_UNLOCK = "UNLOCK";

    final static public String C3LOCK_COMMAND_LOCKED = "LOCKED";

    /**
     * Connect timeout in milliseconds, used by the client when it opens its connection.
     */
    final static public long CONNECT_TIMEOUT_CLIENT = 500;

    /**
     * Write timeout in milliseconds, passed to pedanticWrite in writeFrame.
     */
    final static public long TX_TIMEOUT = 2000;

    /**
     * Base reply timeout in milliseconds for client requests; the lock command adds its requested
     * wait to it.
     */
    final static public long RX_TIMEOUT_CLIENT = 2000;

    final static public long RX_TIMEOUT_SERVER = 15 * 60 * 1000; // 15 min

    final static public long RX_TIMEOUT_INFINITE = 0xffffffffL;

    /**
     * Per-byte timeout, passed to pedanticWrite and to both pedanticRead calls.
     */
    final static public long BYTE_TIMEOUT = 500;

    protected Logger logger_;

    protected boolean serverMode_;

    public JC3ApiLockBase(Logger logger, boolean serverMode) {
        logger_ = logger;
        serverMode_ = serverMode;
    }

    /**
     * Both frame methods fetch the connection on every call, so it must be set before they run;
     * its name also labels the CommExceptions they throw.
     */
    public abstract Connection getConnection();

    protected String getServerMode() {
        return serverMode_ ? "[Server]" : "[Client]";
    }

    protected void writeFrame(List<String> args) throws CommException {

        ByteBuffer netBuf = new ByteBuffer();

        // The first pass sums the payload length as each argument's length plus one separator
        // between neighbours, e.g. LOCK, main, L1, 1000 gives 4+1+4+1+2+1+4 = 17.
        int argsLen = 0;
        for (Iterator<String> iterator = args.iterator(); iterator
                .hasNext();) {
            String arg = iterator.next();
            if (argsLen > 0) {
                argsLen += C3LOCK_SEPARATOR.length(); // cost for separator
            }
            argsLen += arg.length();
        }

        // The length goes first as a 4-byte header, so any buffer length above 4 means an argument
        // has already been appended and a separator is due.
        JC3ApiUtils.htonl(argsLen, netBuf);

        for (Iterator<String> iterator = args.iterator(); iterator
                .hasNext();) {
            String arg = iterator.next();
            if (netBuf.getLength() > 4) {
                netBuf.append(C3LOCK_SEPARATOR);
            }
            netBuf.append(arg);
        }

        String str = null;
        try {
            // Only the payload after the 4-byte header is decoded, for the log line.
            str = JC3ApiUtils.bytes2String(netBuf.slice(4,
                    netBuf.getLength() - 4)
                    .getArray());
        } catch (UnsupportedEncodingException e1) {
            throw new CommException(e1, getConnection().getName());
        }

        logger_.debug(getServerMode() + " >>> " + str);
        getConnection().pedanticWrite(netBuf, TX_TIMEOUT, BYTE_TIMEOUT);
        logger_.debug(getServerMode() + " Wrote " + netBuf.getLength()
                + " bytes:"
                + LogUtil.getBinaryToHexDump(netBuf.getArray(), 0, netBuf
                        .getLength()));

    }

    /**
     * Preconditions : maxRxTimeout >= connection timeout + package length
     * timeout (every tcp package) + data timeout
     * 
     */
    protected List<String> readFrame(long maxRxTimeout) throws CommException {

        List<String> ret = null;
        ByteBuffer netBuf = new ByteBuffer();
        // Reads exactly the 4 header bytes first, because the payload length is not known until
        // they are decoded.
        getConnection().pedanticRead(netBuf, 4, maxRxTimeout, BYTE_TIMEOUT);

        int argsLen = 0;
        argsLen = JC3ApiUtils.ntohl(netBuf, 0);

        // A fresh buffer makes the payload read start at offset 0, so the header bytes are not
        // part of the decoded string.
        netBuf = new ByteBuffer();

        // A length of zero or less, or above 65535, fails before any payload byte is read.
        if (argsLen <= 0 || argsLen > 0xffff) {
            throw new CommException(
                    new IllegalArgumentException(
                            "Invalid frame length (<= 0 or > 0xffff)"),
                    getConnection().getName());
        }

        logger_.debug(getServerMode() + " Reading " + argsLen + "-bytes data ...");

        // Both reads are given the full maxRxTimeout.
        getConnection().pedanticRead(netBuf, argsLen, maxRxTimeout, BYTE_TIMEOUT);

        logger_.debug(getServerMode() + " Read " + netBuf.getLength() + " bytes:"
                + LogUtil.getBinaryToHexDump(netBuf.getArray(), 0, netBuf
                        .getLength()));

        String str = null;
        try {
            str = JC3ApiUtils.bytes2String(netBuf.getArray());
        } catch (UnsupportedEncodingException e1) {
            throw new CommException(e1, getConnection().getName());
        }

        logger_.debug(getServerMode() + " <<< " + str);

        ret = new ArrayList<String>();

        // The separator is quoted because split takes a regular expression in which | means
        // alternation. split drops trailing empty strings, so A|B| yields two elements. A payload
        // with no separator becomes a one-element list.
        if (str.indexOf(JC3ApiLockBase.C3LOCK_SEPARATOR) != -1) {
            String[] strs = str.split(Pattern
                    .quote(JC3ApiLockBase.C3LOCK_SEPARATOR));
            for (String eachStr : strs) {
                ret.add(eachStr);
            }
        } else {
            ret.add(str);
        }

        return ret;

    }

}
