/*
 * Runs C3NET exchanges with a C3 Agent over a serial or TCP link, layering a DLE-stuffed frame
 * format over a transport connection. process and halt each open the connection with
 * createC3NetConnection, which also builds timer_, and always close it again with
 * destroyC3NetConnection. process writes a 'B' command frame, then repeatedly calls readFrame into
 * the shared rxFrame_ buffer. It answers each callback frame through processCallbackWithLock, and
 * parses the final 'E' frame with processResponse. Keys from the integrator reach the agent either
 * by polling callbacks_ between reads or through a JC3ApiGetKeyThread that queues them into
 * sendKeyList_ under the object monitor. Partial images and tickets are kept in fields across
 * frames until their last block arrives.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ConnectionClosedByPeerException;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.json.JsonCallback;
import com.alnolix.fr.jc3api.plugin.JC3ApiCommsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Implements FrameBuilder so that a JC3ApiGetKeyThread created here can hand keys back through
 * sendKeyToC3; JC3ApiConstants supplies C3Operations and the other enums used unqualified below.
 */
public class JC3ApiC3Net 
        implements JC3ApiGetKeyThread.FrameBuilder, JC3ApiConstants {
    
    /**
     * Only stores settings; no connection is opened here. The poll frequency comes from params as
     * text, and Long.parseLong throws NumberFormatException if it is not numeric. It is then
     * clamped, so for example "50" becomes 100 ms and "800" becomes 500 ms.
     */
    public JC3ApiC3Net(JC3ApiInterface.JC3ApiCallbacks callbacks,
            JC3ApiParams params,    
            JC3ApiConstants.C3Operations operation,
            Logger logger,
            long connectTimeout, long beginTimeout, long operationTimeout) {
        callbacks_ = callbacks;
        params_  = params;
        c3Operation_ = operation;
        // An operation flagged unbreakable makes writeKey drop every key until processCallback
        // sees a display mode that clears this flag.
        c3OperationUnbreakable_ = false;
        if (operation != null && operation.isUnbreakableOperation())
            c3OperationUnbreakable_ = true;
        c3WaitingForKey_ = false;
        c3NetDumpsDisabled_ = false;
        c3NetDumpsRxTruncated_ = false;
        c3NetDumpsTxTruncated_ = false;
        logger_  = logger;
        connectTo_ = connectTimeout;
        beginTo_ = beginTimeout;
        operationTo_ = operationTimeout;
        // Starts as 1 so a session that never reaches an 'E' frame reports a failure value unless
        // process sets otherwise.
        sessionRet_ = 1;
        tpvNumber_ = null;
        timer_ = null;
        txFrame_ = null;
        rxFrame_ = null;
        imageContents_ = null;
        imageType_ = null;
        imageEncoding_ = null;
        barcodeSymbology_ = null;
        fileName_ = null;
        fileTicks_ = 0;
        blockTick_ = 0;
        ticketContents_ = null;
        transportConnection_ = null;
        c3NetConnection_ = null;
        getKeyThread_ = null;
        // With thread polling, keys arrive through sendKeyToC3 on another thread; without it,
        // readFrame asks callbacks_ directly between reads.
        pollKeyInThread_ = params_.isC3NetPollKeyMethodThread();
        pollKeyFrequency_ = Long.parseLong(params_.getC3NetPollKeyFrequency());
        // Bounds the per-read wait that readFrame uses while idle, which is also how often keys
        // are checked: 100 to 500 ms.
        if (pollKeyFrequency_ < 100)
            pollKeyFrequency_ = 100;
        else if (pollKeyFrequency_ > 500)
            pollKeyFrequency_ = 500;
        // The lock and key queue exist only in thread mode; every use of them below is guarded by
        // pollKeyInThread_, so they may stay null otherwise.
        if (pollKeyInThread_) {
            callbacksLock_ = new ReentrantLock();
            sendKeyList_ = new ArrayList<>();
        }
        else {
            callbacksLock_ = null;
            sendKeyList_ = null;
        }
    }
    
    public JC3ApiC3Net(JC3ApiInterface.JC3ApiCallbacks callbacks,
            JC3ApiParams params,
            JC3ApiConstants.C3Operations operation,
            Logger logger,
            long connectTimeout, long operationTimeout) {
        // Uses a fixed 5000 ms limit for the wait on the first BEGIN CONFIRM frame.
        this(callbacks, params, operation, logger, connectTimeout, 
                Long.parseLong("5000"), operationTimeout);
    }
    
    public JC3ApiC3Net(JC3ApiInterface.JC3ApiCallbacks callbacks,
            JC3ApiParams params,
            JC3ApiConstants.C3Operations operation,
            Logger logger,
            long operationTimeout) {
        // Uses 10000 ms to connect and 5000 ms for the BEGIN CONFIRM wait.
        this(callbacks, params, operation, logger, 
                Long.parseLong("10000"), Long.parseLong("5000"), operationTimeout);
    }
    
    // JC3ApiGetKeyThread.FrameBuilder interface
    @Override
    public void sendKeyToC3(int key) {
        // Called from the GetKey thread. A key is only queued in thread mode while a framing
        // connection exists, otherwise it is dropped; readFrame drains the queue between idle
        // reads.
        if (pollKeyInThread_) {
            if (c3NetConnection_ != null) {
                // Holds the same monitor that readFrame takes while draining, so add and remove on
                // the ArrayList never overlap.
                synchronized(this) {
                    sendKeyList_.add(key);
                }
            }
        }
    }
    
    /**
     * Builds the transport, wraps it in the RS232 or TCP framing layer, establishes it, starts the
     * optional GetKey thread and finally creates timer_, which process and halt read right after
     * this call.
     */
    protected void createC3NetConnection() throws CommException {
        // Returns at once when a transport already exists, so a second call keeps the current
        // connection and timer_.
        if (transportConnection_ != null)
            return;
        String address = params_.getC3NetAddress();
        // Non-serial addresses get the "tcpa:" scheme prefix before being handed to either
        // connection class.
        if (!params_.isC3NetRs232())
            address = "tcpa:"+address;
        String commsPlugin = params_.getC3NetCommsPlugin();
        // A configured plugin class is loaded by name and must be a subclass of JC3ApiCommsPlugin;
        // a missing class, a wrong type or a failing no-argument constructor all surface as one
        // CommException carrying the address.
        if (commsPlugin != null) {
            logger_.info("Loading C3NET communications plugin : "+commsPlugin+" ...");
            try {
                @SuppressWarnings("unchecked")
                Class<JC3ApiCommsPlugin> cls = (Class<JC3ApiCommsPlugin>) 
                        Class.forName(commsPlugin).asSubclass(JC3ApiCommsPlugin.class);
                JC3ApiCommsPlugin plugin = cls.newInstance();
                transportConnection_ = new JC3ApiC3ConnectionPlugin(
                        address, connectTo_, operationTo_,
                        plugin, params_, logger_);
            } catch (Exception e) {
                throw new CommException(e, address);
            }
        }
        else {
            transportConnection_ = new JC3ApiC3Connection(address,
                    connectTo_, operationTo_, logger_);
        }
        // The transport must be connected before getConnection can be wrapped by the framing layer
        // below.
        transportConnection_.createC3Connection();
        // The block-oriented framing is chosen for RS232 links and also for TCP links configured
        // for ENQ/ACK; a plain TCP link gets the TCP/IP framing.
        if (params_.isC3NetRs232() || params_.isC3NetEnqAck()) {
            int jCommBlockSize = Integer.parseInt(params_.getC3NetRs232BlockSize());
            c3NetConnection_ = JC3ApiC3NetConnection.getRs232Connection(
                    transportConnection_.getConnection(), jCommBlockSize, logger_);
        }
        else {
            c3NetConnection_ = JC3ApiC3NetConnection.getTcpIpConnection(
                    transportConnection_.getConnection(), logger_);
        }
        c3NetConnection_.establish();
        // Clearing is only done on serial links, after establish, as the inline note says.
        if (params_.isC3NetRs232()) {
            c3NetConnection_.clear(); // RS232 only
        }
        // Each new connection starts with frame dumps enabled and untruncated, whatever a previous
        // session left behind.
        c3NetDumpsDisabled_ = false;
        c3NetDumpsRxTruncated_ = false;
        c3NetDumpsTxTruncated_ = false;
        String info = c3NetConnection_.getName() + " established !";
        if (callbacks_ != null) {
            info += (" (poll key method `"+params_.getC3NetPollKeyMethod()+"'");
            info += (", frequency "+pollKeyFrequency_+" ms)");
        }
        logger_.info(info);
        // The thread is only started when there are callbacks to poll; it shares callbacksLock_
        // with processCallbackWithLock so keys are not fetched while a callback runs.
        if (pollKeyInThread_ && callbacks_ != null) {
            getKeyThread_ = new JC3ApiGetKeyThread(
                    callbacks_, callbacksLock_, this, logger_);
            getKeyThread_.start();
        }   
        // The operation timer is created last, so a failure above leaves timer_ from any previous
        // connection or null.
        timer_ = new Timer("C3NetOperation", operationTo_);
    }
    
    /**
     * Tears down in reverse order: the GetKey thread first, then the framing layer, then the
     * transport.
     */
    protected void destroyC3NetConnection() throws CommException {
        // Interrupting the thread before c3NetConnection_ becomes null stops further keys from
        // being queued for a link that is going away.
        if (pollKeyInThread_ && getKeyThread_ != null) {
            getKeyThread_.interrupt();
            getKeyThread_ = null;
        }
        try {
            if (c3NetConnection_ != null) {
                c3NetConnection_.destroy();
            }
        }
        finally {
            c3NetConnection_ = null;
            if (transportConnection_ != null) {
                try {
                    transportConnection_.destroyC3Connection();
                }
                finally {
                    transportConnection_  = null;
                }
            }
        }
    }
    
    /**
     * Returns false only when opening the connection or writing the 'H' frame fails; a missing or
     * odd reply is merely logged. The connection is always destroyed afterwards.
     */
    public boolean halt() {
        boolean ok = true;
        try {
            createC3NetConnection();
            logger_.info("Sending C3NET halt request ...");
            writeHalt();
            try {
                byte buf[] = new byte[1];
                // Waits for a single reply byte within what is left of the operation timer; a
                // return other than 1 is treated as a timeout.
                int len = c3NetConnection_.read(buf, 1, timer_.getTimeRemaining());
                if (len == 1)
                    logger_.info("Received C3NET halt response 0x"
                            +LogUtil.getByteToHexStr(buf[0]));
                else
                    logger_.warn("C3NET did not acknowledge halt request (timeout)");
            }
            catch (ConnectionClosedByPeerException ignored) {
                // this should be the normal case
                logger_.info("Ok, C3NET closed connection");
            }
            catch (CommException e) {
                logger_.debug("Unexpected CommException : "+e);
            }
            
        }
        catch (Exception e) {
            logger_.error("C3NET Exception: "+e);
            ok = false;
        }
        finally {
            // Errors while closing are ignored so they cannot change the returned result.
            try {
                destroyC3NetConnection();
            }
            catch (Exception ignored) {}
        }
        return ok;
    }
    
    /**
     * Returns 0 when an 'E' frame was parsed without error, and 1 for a NACK, a bad frame type or
     * a response parse error. Any exception is mapped by JC3ApiC3Connection.exceptionToIntStatus,
     * and 8 is returned when the connection opened but no BEGIN CONFIRM arrived. The connection is
     * closed on every path.
     */
    public int process(JC3ApiC3Cmde cmde, JC3ApiC3Rspn rspn) {
        boolean firstFrame = false;
        long firstFrameBegin = 0; // time stamp when waiting for BEGIN CONFIRM started
        long firstFrameEnd = 0;   // time stamp when BEGIN CONFIRM was read, until first callback
        try {
            createC3NetConnection();
            // Set only after the connection exists, so a connect failure keeps the exception
            // status rather than the 8 applied after the finally block.
            firstFrame = true;
            tpvNumber_ = cmde.getcTermNum();
            // send BEGIN REQUEST
            byte[] buffer = cmde.getBuffer();
            byte[] data = null;
            // Only the transparent operations add a payload after the fixed command buffer: an
            // APDU for EXEC, UTF text converted by string2Bytes for JSON, or a ticket for the
            // print operations.
            if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC) {
                if (cmde.getApdu() != null) {
                    data = cmde.getApdu();
                }
            } 
            else if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
                if (cmde.getJson() != null) {
                    data = JC3ApiUtils.string2Bytes(cmde.getJson());
                }
            } 
            else if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT
                    || c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP
                    || c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT) {
                if (cmde.getTicket() != null) {
                    data = cmde.getTicket();
                }
            } 
            boolean extended = cmde instanceof JC3ApiC3CmdeExt;
            // The payload goes after the command with an N4 length prefix; a 20-byte APDU, for
            // example, adds "0020" and then its 20 bytes.
            if (data != null) {
                ByteBuffer bb = new ByteBuffer(buffer);
                bb.append(JC3ApiUtils.formatN4(data.length));
                bb.append(data);
                writeC3Command(bb.getArray(), extended);
            } else {
                writeC3Command(buffer, extended);
            }  
            boolean loop = true;
            // Each pass reads one complete frame and dispatches on its first byte; only 'E', 'N'
            // or an unknown type end the loop, and a read timeout leaves it by exception.
            while (loop) {
                long timeRemaining = timer_.getTimeRemaining();
                if (firstFrame) {
                    // The first wait is capped at beginTo_; with 60000 ms left and beginTo_ of
                    // 5000, the BEGIN CONFIRM must arrive within 5 s.
                    if (timeRemaining > beginTo_) {
                        timeRemaining = beginTo_;
                    }
                    firstFrameBegin = JC3ApiUtils.GetTick();
                    logger_.debug("Wait for C3NET BEGIN CONFIRM for " +(timeRemaining/1000)+" secs");
                }
                readFrame(timeRemaining);
                // Anything other than 'B' as the first frame aborts with an exception, which
                // leaves firstFrame true and yields status 8.
                if (firstFrame && rxFrame_.getBuffer()[0] != 'B')
                    throw new IllegalStateException("Received `"
                            +LogUtil.getBinaryToHexStr(rxFrame_.getData())+"' while"
                            +" expecting C3NET BEGIN CONFIRM");
                switch (rxFrame_.getBuffer()[0]) {
                case 'B':
                    long beginTime = JC3ApiUtils.GetTick()-firstFrameBegin;
                    logger_.info("C3NET BEGIN CONFIRM (took "+beginTime+" ms)");
                    firstFrame = false;
                    firstFrameEnd = JC3ApiUtils.GetTick();
                    break;
                case 'D':
                case 'S':
                case 'R':
                case 'C':
                case 'P':
                case 'G':
                    if (firstFrameEnd != 0) {
                        long endTime = JC3ApiUtils.GetTick()-firstFrameEnd;
                        logger_.info("C3NET FIRST CALLBACK (took "+endTime+" ms)");
                        firstFrameEnd = 0;
                    }
                    // After each answered callback the operation timer starts over, so
                    // operationTo_ limits the gap between agent frames rather than the whole
                    // session.
                    processCallbackWithLock();
                    // restart timer
                    timer_.restart(operationTo_);
                    break;
                case 'E':
                    // processResponse fills rspn from rxFrame_; a parse error gives status 1 even
                    // though the session ended normally.
                    if (processResponse(cmde, rspn)) {
                        logger_.info("C3NET END - "+rspn.getStrError());
                        sessionRet_ = 0;
                    }
                    else {
                        sessionRet_ = 1;
                    }    
                    loop = false;
                    break;
                case 'N':
                    logger_.warn("C3NET NACK");
                    sessionRet_ = 1;
                    loop = false;
                    break;
                // Any other first byte, including 'K' or 'H', ends the session with status 1.
                default:
                    logger_.warn(String.format("C3NET BAD FRAME 0x%02X", rxFrame_.getBuffer()[0]));
                    sessionRet_ = 1;
                    loop = false;
                }
            }
        }
        catch (Exception e) {
            // Maps the exception to a status; if BEGIN CONFIRM was never seen this is overwritten
            // by 8 just below.
            sessionRet_ = JC3ApiC3Connection.exceptionToIntStatus(e);
            logger_.error("C3NET Exception: "+e);
        }
        finally {
            try {
                destroyC3NetConnection();
            }
            catch (Exception ignored) {}
        }
        // firstFrame is still true only when the connection opened but no 'B' frame was accepted,
        // for instance when the begin wait timed out.
        if (firstFrame) {
            logger_.warn("C3NET connection was accepted but not confirmed !");
            sessionRet_ = 8;
        }
        return sessionRet_;
    }
    
    /**
     * Sends a two-byte 'K' frame holding the low 8 bits of the key. Write failures are only logged
     * so the read loop in readFrame keeps going.
     */
    protected void writeKey(int key) {
        logger_.info("C3NET GETKEY ("+C3Keys.getInfo(key)+")");
        // Key 67 is never forwarded, as the log text notes.
        if (key == 67) {
            logger_.warn("C3NET GETKEY : skipping C3KEY_NOKEY !");
            return;
        }
        // While the operation is unbreakable every key is dropped; processCallback clears the flag
        // on certain display modes.
        if (c3OperationUnbreakable_) {
            logger_.warn("C3NET GETKEY : skipping ("+C3Keys.getInfo(key)+") !"+
               " Operation `"+c3Operation_.getLabel()+"' is unbreakable");
            return;
        }
        byte[] buf = new byte[2];
        buf[0] = 'K';
        buf[1] = (byte)(key & 0xFF);
        try {
            writeFrame(buf, false, false);
        } 
        catch (CommException e) {
            logger_.warn("Failed to send Key ("+C3Keys.getInfo(key)+") to C3NET ! "+e);
        }
    }
    
    /**
     * Sends the single-byte 'H' frame used by halt.
     */
    protected void writeHalt() throws CommException {
        byte[] buf = new byte[1];
        buf[0] = 'H';
        writeFrame(buf, false, false);
    }
    
    protected void writeCallbackRspn(byte[] payload) throws CommException {
        writeFrame(payload, false, false);
    }
    
    /**
     * Only the command frame gets the leading 'B' type byte; callback replies already begin with
     * their own type letter.
     */
    protected void writeC3Command(byte[] payload, boolean extended) throws CommException {
        writeFrame(payload, true, extended);
    }
    
    /**
     * Builds the frame as optional 'B', stuffed payload and DLE ETX trailer, then writes it in one
     * call; the debug dump masks command data and can be cut to 32 bytes.
     */
    protected void writeFrame(byte[] payload, boolean bBeginRequest, boolean extended)
        throws CommException {
        // txFrame_ is allocated once per instance and cleared on later calls, so consecutive
        // frames reuse the same 4k buffer.
        if (txFrame_ == null)
            txFrame_ = JC3ApiByteBuffer.get4k();
        else
            txFrame_.clear();
        // C3NET frame type
        if (bBeginRequest)
            txFrame_.append('B');
        // DLE stuffing over C3NET payload
        for (int i = 0; i != payload.length; ++i) {
            txFrame_.append(payload[i]);
            // Each DLE byte in the payload is doubled so the reader can tell data from the
            // trailer; payload 41 10 42 is sent as 41 10 10 42 10 03.
            if (payload[i] == 16)
                txFrame_.append((byte) 16);
        }
        // C3NET trailer : DLE ETX
        byte[] trailer = new byte[2];
        trailer[0] = 16;
        trailer[1] = 3;
        txFrame_.append(trailer);
        // Passes txFrame_.getData(), which holds only the bytes appended above.
        c3NetConnection_.pedanticWrite(txFrame_.getData());
        if (logger_.isDebugEnabled() && !c3NetDumpsDisabled_) {
            ByteBuffer dump = new ByteBuffer(txFrame_.getBuffer(), 0, txFrame_.getDataLength());
            // The dump replaces the command bytes after the 'B', 384 of them or 1024 for an
            // extended command, with a masked rendering from pciMaskC3Cmde. The frame actually
            // sent is unaffected.
            if (bBeginRequest) {
                // Tx C3 command -> PCI mask it
                int len = extended ? 1024 : 384;
                byte[] cmde = txFrame_.slice(1, len);
                JC3ApiC3Cmde ccmde = (extended) ? new JC3ApiC3CmdeExt(cmde) : new JC3ApiC3Cmde(cmde);
                dump.remove(1, len);
                dump.insert(JC3ApiUtils.pciMaskC3Cmde(ccmde), 1);
            }
            int dumpLen = dump.getLength();
            // When the Tx truncation flag is set by a file-read callback, only the first 32 bytes
            // are dumped and the length shows as "32/N".
            if (c3NetDumpsTxTruncated_ && dump.getLength() > 32)
                dumpLen = 32;
            String strlen = String.format("%d", dumpLen);
            if (c3NetDumpsTxTruncated_ && dump.getLength() > 32)
                strlen = String.format("%d/%d", dumpLen, dump.getLength());
            logger_.debug("Tx C3NET frame ("+strlen+" bytes):"+
                    LogUtil.getBinaryToHexDump(dump.getArray(), 0, dumpLen));
        }
    }
    
    /**
     * Reads byte by byte until an unstuffed DLE ETX ends the frame, leaving the unstuffed payload
     * in rxFrame_. It throws ReadTimeoutException if the frame timer expires first. While no byte
     * has arrived it also forwards keys to the agent and can extend the wait.
     */
    protected void readFrame(long timeout) throws CommException {
        Timer frameTimer = new Timer("C3NetFrame", timeout);
        // With callbacks, each idle read is limited to pollKeyFrequency_ so keys are checked
        // regularly; e.g. with a 60000 ms timeout and 200 ms polling, an idle read returns every
        // 200 ms until the frame begins.
        long timeoutPerRead = (callbacks_!=null) ? pollKeyFrequency_ : frameTimer.getTimeRemaining();
        byte[] buf = new byte[1];
        if (rxFrame_ == null)
            rxFrame_ = JC3ApiByteBuffer.get8k();
        else
            rxFrame_.clear();
        READ_STATES state = READ_STATES.RX_DATA;
        while(true) {
            // verify C3NET connection time remaining
            long timeRemaining = frameTimer.getTimeRemaining();
            // select C3NET timeout value
            long newTimeout = timeRemaining;
            // Once any data byte is stored, reads use the whole remaining frame time, so key
            // polling stops in the middle of a frame.
            if ((rxFrame_.getDataLength() == 0) && (newTimeout > timeoutPerRead)) {
                newTimeout = timeoutPerRead;
            }
            // update connection timeouts
            if (newTimeout != c3NetConnection_.getTotalReadTimeout()
                    || newTimeout != c3NetConnection_.getByteReadTimeout()) {
                // Timeouts are only updated when they differ from the connection's current values.
                c3NetConnection_.setReadTimeouts(newTimeout, newTimeout);
            }
            // read
            int len = c3NetConnection_.read(buf, 1);
            // A zero-length read, treated as a timeout as in halt, with an empty frame is the only
            // point where keys are sent to the agent.
            if (len == 0 && rxFrame_.getDataLength() == 0) {
                // nothing received so far
                // C3NET Agent is waiting for a key ?
                if (callbacks_ != null) {
                    // check GetKey thread state
                    if (pollKeyInThread_) {
                        // Drains every queued key under the same monitor used by sendKeyToC3;
                        // writeKey is called while holding it.
                        synchronized(this) {
                            while (!sendKeyList_.isEmpty()) {
                                int key = sendKeyList_.remove(0);
                                writeKey(key); // GetKey
                                // avoid to send a second GetKey immediately
                                c3WaitingForKey_ = false;
                            }
                        }
                    } else if (callbacks_.keyAvailable()) {
                        // Without the GetKey thread the callbacks are polled directly, at most one
                        // key per idle read.
                        int key = callbacks_.getKey();
                        writeKey(key); // GetKey
                        // avoid to send a second GetKey immediately
                        c3WaitingForKey_ = false;
                    }
                }
            }
            // Two-state unstuffing: a DLE moves to RX_DATA_DLE without storing anything, and the
            // next byte decides between end of frame, a literal DLE, or an error.
            if (len > 0) {
                switch(state) {
                case RX_DATA:
                    if (buf[0] == 16) {
                        state = READ_STATES.RX_DATA_DLE;
                    }
                    else {
                        rxFrame_.append(buf[0]);
                    }
                    break;
                case RX_DATA_DLE:
                    // DLE then ETX completes the frame; no further bytes are read, so anything
                    // after the trailer stays for the next call.
                    if (buf[0] == 3) {
                        state = READ_STATES.RX_END; // end of frame
                        if (logger_.isDebugEnabled()&& !c3NetDumpsDisabled_) {
                            List<JC3ApiUtils.IndexLength> hideAreas = null;
                            // 'E' frames are not dumped here because processResponse dumps them
                            // with its own masking. For an 'S' frame whose byte 2 is the swipe
                            // card-event type, everything from index 3 to the end is hidden.
                            if (rxFrame_.getBuffer()[0] != 'E') {
                                if (rxFrame_.getBuffer()[0] == 'S'
                                    && rxFrame_.getDataLength() > 3
                                    && (rxFrame_.getBuffer()[2] & 0xFF) ==
                                        C3CardEventTypes.C3_CARD_EVENT_TYPE_SWIPE.getType()) {
                                    hideAreas = new LinkedList<>();
                                    int len2 = rxFrame_.getDataLength()-3;
                                    hideAreas.add(new JC3ApiUtils.IndexLength(3, len2));
                                }
                                byte[] maskedData = JC3ApiUtils.pciMaskBuffer(
                                        rxFrame_.getData(), hideAreas, 0);
                                int dumpLen = maskedData.length;
                                if (c3NetDumpsRxTruncated_ && maskedData.length > 32)
                                    dumpLen = 32;
                                String strlen = String.format("%d", dumpLen);
                                if (c3NetDumpsRxTruncated_ && maskedData.length > 32)
                                    strlen = String.format("%d/%d", dumpLen, maskedData.length);
                                logger_.debug("Rx C3NET frame ("+strlen+" bytes):"+
                                        LogUtil.getBinaryToHexDump(maskedData, 0, dumpLen));
                            }
                        }
                    }
                    else if (buf[0] == 16) {
                        // A doubled DLE yields one literal DLE and returns to normal data.
                        rxFrame_.append(buf[0]);
                        state = READ_STATES.RX_DATA;
                    }
                    else {
                        // Any other byte after DLE aborts the read with an exception, which
                        // process turns into a failure status.
                        throw new IllegalStateException(
                                "Rx byte "+String.format("0x%02X", buf[0])+" after 0x10");
                    }
                    break;
                }
            }
            // other conditions to terminate
            if (rxFrame_.getDataLength() == 0  && frameTimer.isExpired() 
                    && callbacks_ != null && c3WaitingForKey_) {
                // restart timer
                frameTimer.restart(timeout);
                // If the timer expires before any byte arrives while the agent waits for a key,
                // the wait starts over and key 65 is sent, so the frame can be awaited
                // indefinitely in that state.
                logger_.warn("C3 operation timeout ("+timeout+" ms) expired !"
                        +" Restarting timer as C3 Agent is still waiting for a key from ECR !");
                writeKey(65); // GetKey
            }
            // Leaves either on a complete frame or on timer expiry; expiry with a partial frame
            // also throws below.
            if (state == READ_STATES.RX_END || frameTimer.isExpired())
                break;
        } // end-of-while
        if (state != READ_STATES.RX_END) {
            throw new ReadTimeoutException(c3NetConnection_.getName());
        }
    }
    
    /**
     * Handles one basic callback frame from rxFrame_. It calls the matching callbacks_ method, or
     * uses defaults when callbacks_ is null, then writes exactly one reply frame starting with the
     * same letter. The exception is 'G', which gets 'N'.
     */
    protected void processCallback() throws CommException, UnsupportedEncodingException {
        JC3ApiByteBuffer rspn = JC3ApiByteBuffer.get128();
        byte[] cmde = rxFrame_.getBuffer();
        boolean bLastBlock = false;
        String display = null;
        OutputStreamWriter writer = null;
        // Layout is 'D', a mode byte, then data; the reply is always a bare 'D', even for a frame
        // that is too short.
        if (cmde[0] == 'D') {
            // C3NET Display frame
            if (rxFrame_.getDataLength() >= 2) {
                int mode = rxFrame_.getBuffer()[1] & 0xFF;
                byte[] data = rxFrame_.slice(2, rxFrame_.getDataLength()-2);
                // modes 5, 6 and 7 carry image data, the other modes carry text
                if (mode != 7 && mode != 6 && mode != 5) {
                    // For text modes the data becomes the display string; it is masked only in the
                    // log, and callbacks_ gets it unmasked.
                    display = JC3ApiUtils.bytes2String(data);
                    logger_.info("C3NET DISPLAY `"+JC3ApiUtils.pciMaskString(
                            display)+"', MODE ("+C3DisplayModes.getInfo(mode)+")");
                }
                else if (mode == 7) {
                    display = JC3ApiUtils.bytes2String(data);
                    logger_.info("C3NET DISPLAY IMAGE, MODE ("+C3DisplayModes.getInfo(mode)+") : "+display);
                }
                else if (mode == 5 && data.length == 0) {
                    logger_.info("C3NET DISPLAY IMAGE, CLEAR SCREEN");
                    display = "";
                }
                else {
                    logger_.info("C3NET DISPLAY IMAGE, MODE ("+C3DisplayModes.getInfo(mode)+")");
                    // Image blocks accumulate in imageContents_ across frames. Mode 6 only
                    // appends, and the mode 5 block triggers the callback with Base64 of all
                    // bytes, after which the buffer is cleared for the next image.
                    if (imageContents_ == null)
                        imageContents_ = JC3ApiByteBuffer.get8k();
                    imageContents_.append(data);
                    // mode 5 carries the last image block
                    if (mode == 5) {
                        display = Base64.encodeBase64String(imageContents_.getData());
                        imageContents_.clear();
                    }
                }
                // A mode 6 block leaves display null, so no display callback happens until the
                // final block.
                if (callbacks_ != null && display != null) {
                    callbacks_.display(display, mode);
                    // C3 Agent is waiting for a key from ECR
                    switch(mode) {
                    case 129:
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                    case 135:
                    case 136:
                        c3WaitingForKey_ = true;
                        break;
                    }
                }
                // Any display mode outside 0, 1, 2, 5, 6 and 7 lifts the unbreakable state, after
                // which writeKey forwards keys again.
                if (c3OperationUnbreakable_ &&
                    mode != 0 &&
                    mode != 1 &&
                    mode != 2 &&
                    mode != 5 &&
                    mode != 6 &&
                    mode != 7)
                    c3OperationUnbreakable_ = false;
            }
            else {
                logger_.warn("C3NET DISPLAY BAD FRAME");
            }
            rspn.append('D');
        }
        else if (cmde[0] == 'S') {
            // C3NET GetString
            StringBuffer tmp = new StringBuffer(); // data provided by ECR
            // Layout is 'S', a maximum length byte, then a prompt. Without callbacks, or on a
            // short frame, the reply carries status 65 and no text.
            int mode = 65; 
            if (rxFrame_.getDataLength() >= 2) {
                int max = rxFrame_.getBuffer()[1] & 0xFF;
                byte[] data = rxFrame_.slice(2, rxFrame_.getDataLength()-2);
                String msg = JC3ApiUtils.bytes2String(data);
                logger_.info("C3NET GETSTRING MSG `"+
                        JC3ApiUtils.pciMaskString(msg)+"', MAX ("+max+")");
                if (callbacks_ != null) {
                    mode = callbacks_.getString(tmp, max, msg);
                    logger_.info("C3NET GETSTRING STR `"+
                        tmp.toString()+"', RET ("+C3Keys.getInfo(mode)+")");
                    // Text longer than the announced maximum is cut, e.g. a 15-character answer
                    // with max 12 keeps the first 12.
                    if (tmp.length() > max) {
                        tmp.delete(max, tmp.length());
                    }
                }
            }
            else {
                logger_.warn("C3NET GETSTRING BAD FRAME");
            }
            rspn.append('S');
            rspn.append(mode);
            // Only status 18 carries text in the reply; an empty answer is replaced by a single 0
            // value.
            if (mode == 18) {
                if (tmp.length() > 0) {
                    rspn.append(tmp.toString());
                } else {
                    rspn.append(0);
                }
            }
        }
        else if (cmde[0] == 'R') {
            logger_.info("C3NET GETSECURITY");
            rspn.append('R');
            // Without callbacks the reply status defaults to 65.
            int code = 65; // data provided by ECR
            if (callbacks_ != null) {
                code = callbacks_.getSecurity();
                logger_.info("C3NET GETSECURITY RET ("+C3Keys.getInfo(code)+")");
            }
            rspn.append(code);
        }
        else if (cmde[0] == 'C') {
            logger_.info("C3NET GETSALESCONFIRM");
            rspn.append('C');
            // Same default of 65 as the security request when there are no callbacks.
            int code = 65; // data provided by ECR
            if (callbacks_ != null) {
                code = callbacks_.getSalesConfirmation();
                logger_.info("C3NET GETSALESCONFIRM RET ("+C3Keys.getInfo(code)+")");
            }
            rspn.append(code);
        }
        else if (cmde[0] == 'P') {
            // C3NET frame for ticket
            String ticketMode = null;
            String ticketBlock = null;
            // Layout is 'P', type byte, flag byte, N4 length at 3..6, then contents from 7, and
            // the total length must equal length + 7. For example "0012" requires a 19-byte frame.
            // The reply is a bare 'P' whatever was parsed.
            if (rxFrame_.getDataLength() >= 7) {
                // 'P', 'TICKET TYPE' : Un
                int ticketType = rxFrame_.getBuffer()[1] & 0xFF;
                // Type and flag accept both a raw value and its ASCII digit form, such as 0x01 or
                // 0x31; unknown values are only logged.
                switch(ticketType) {
                case 0x00:
                case 0x30: ticketMode = "Text on Merchant receipt";
                           break;
                case 0x01:
                case 0x31: ticketMode = "Text on Cardholder receipt";
                           break;
                case 0x02:
                case 0x32: ticketMode = "Text on Audit receipt";
                           break;
                case 0x08:
                case 0x38: ticketMode = "Image on Merchant receipt";
                           break;
                case 0x09:
                case 0x39: ticketMode = "Image on Cardholder receipt";
                           break;
                default:
                    ticketMode = ("Unknown type 0x"+String.format("%02X", ticketType));
                }
                logger_.info("C3NET PRINTTICKET TYPE `"+ticketMode+"'");
                // 'PRINTTICKET FLAG' : A1
                int ticketFlag = rxFrame_.getBuffer()[2] & 0xFF;
                // Flags 0 and 1 mark the last block and trigger delivery of the whole ticket; flag
                // 2 means more blocks follow.
                switch(ticketFlag) {
                case 0x00:
                case 0x30: ticketBlock = "Last block, print requests will follow";
                           bLastBlock = true;
                           break;
                case 0x01:
                case 0x31: ticketBlock = "Last block, receipt is complete";
                           bLastBlock = true;
                           break;
                case 0x02:
                case 0x32:
                    ticketBlock = "Not last block, print requests will follow";
                    break;
                default:
                    ticketBlock = ("Unknown flag 0x"+String.format("%02X", ticketFlag));
                }
                logger_.info("C3NET PRINTTICKET FLAG `"+ticketBlock+"'");
                // 'LEN' : N4
                String lenStr = JC3ApiUtils.bytes2String(rxFrame_.slice(3, 4));
                // A non-numeric or mismatched length only logs a warning; the block is not stored
                // and the reply is still 'P'.
                if (!JC3ApiUtils.isN(lenStr)) {
                    logger_.warn("Ticket length not numeric !");
                }
                else {
                    int len = Integer.parseInt(lenStr);
                    if (rxFrame_.getDataLength() != (len + 7)) {
                        logger_.warn("Frame length error ! ("+rxFrame_.getDataLength()+" bytes)");
                    }
                    else {
                        // 'Contents' : ANS
                        if (len > 0 && callbacks_ != null) {
                            // Blocks are only collected when callbacks exist and the block is
                            // non-empty, so an empty last block does not deliver anything either.
                            if (ticketContents_ == null)
                                ticketContents_ = JC3ApiByteBuffer.get8k();
                            ticketContents_.append(rxFrame_.slice(7, len));
                            if (bLastBlock) {
                                int ticketLen = ticketContents_.getDataLength();
                                String ticket = JC3ApiUtils.bytes2String(ticketContents_.getData());
                                ticketContents_.clear();
                                // The ticket goes either straight to printTicket as text or
                                // through a temporary file whose absolute path is passed instead.
                                if (!params_.isC3NetPrintTicketFile())  {
                                    logger_.info("C3NET PRINTTICKET BY BUFFER ("+ticketLen+" bytes)");
                                    callbacks_.printTicket(ticket);
                                }
                                else {
                                    // The file name is relative, so it is created in the process
                                    // working directory; with terminal number 123 it is
                                    // c3cb_tkt_123.
                                    String filename = "c3cb_tkt";
                                    if (tpvNumber_ != null && tpvNumber_.length() > 0) {
                                        filename += "_";
                                        filename += tpvNumber_;
                                    }
                                    logger_.info("C3NET PRINTTICKET BY FILE `"+filename+"' ("+ticketLen+" bytes)");
                                    try {
                                        // The writer uses JC3ApiParams.getCharset(); the file is
                                        // closed before printTicket runs and deleted right after
                                        // it returns.
                                        FileOutputStream fs = new FileOutputStream(filename);
                                        writer = new OutputStreamWriter(fs, JC3ApiParams.getCharset());
                                        writer.write(ticket);
                                        writer.close();
                                        writer = null;
                                        File tmpFile = new File(filename);
                                        callbacks_.printTicket(tmpFile.getAbsolutePath());
                                        if (tmpFile.exists()) {
                                            if (!tmpFile.delete()) {
                                                logger_.warn("Failed to delete ticket file `"+filename+"'");
                                            }
                                        }
                                    } catch (IOException e) {
                                        logger_.warn("C3NET PRINTTICKET EXCEPTION : "+e);
                                    } finally {
                                        // Closes the writer here only when an exception left it
                                        // open; on success it was already closed and set to null.
                                        if (writer != null) {
                                            try {
                                                writer.close();
                                            } catch (IOException ignored) {}
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                logger_.warn("C3NET PRINTTICKET BAD FRAME");
            }
            rspn.append('P');
        }
        else if (cmde[0] == 'G') {
            // Generic callbacks need the extended interface; here they are refused with an 'N'
            // reply.
            logger_.warn("C3NET GENERIC CALLBACK NOT SUPPORTED !");
            rspn.append('N');
        }
        // Every branch above appends a reply, so a frame of any other type gets no answer at all.
        if (rspn.getDataLength() > 0) {
            // reply C3NET frame
            writeCallbackRspn(rspn.getData());
        }
    }
    
    /**
     * Returns true when the frame was handled and answered here; false makes
     * processCallbackWithLock fall back to processCallback. In that case nothing has been written,
     * so the agent never gets two replies.
     */
    protected boolean processCallbackExt() throws CommException, UnsupportedEncodingException {
        // Callbacks without the extended interface are left entirely to processCallback.
        if (!JC3ApiUtils.isCallbacksExtended(callbacks_))
            return false;
        boolean handled = false;
        JC3ApiInterface.JC3ApiCallbacksExt callbacks = 
            (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
        JC3ApiByteBuffer rspn = JC3ApiByteBuffer.get128();
        byte cmde = rxFrame_.getBuffer()[0];
        // Only image and file display modes are taken here; other modes and short frames leave
        // handled false.
        if (cmde == 'D' && rxFrame_.getDataLength() >= 2) {
            // DISPLAY IMAGE / UPLOAD FILE
            int mode = rxFrame_.getBuffer()[1] & 0xFF;
            byte[] data = rxFrame_.slice(2, rxFrame_.getDataLength()-2);
            // Mode 7 carries XML describing the transfer that follows. Its type, encoding,
            // symbology and file name are kept in fields for the later mode 6 and 5 blocks, and
            // both timing ticks start now.
            if (mode == 7) {
                String xmlStringValue = JC3ApiUtils.bytes2String(data);
                logger_.info("C3NET EXT DISPLAY IMAGE, MODE ("+C3DisplayModes.getInfo(mode)+") : "+xmlStringValue);
                JC3ApiConstants.C3ImageTypes[] imageType = new JC3ApiConstants.C3ImageTypes[1];
                JC3ApiConstants.C3CompressionModes[] imageEncoding = new JC3ApiConstants.C3CompressionModes[1];
                JC3ApiConstants.C3BarcodeSymbologies[] barcodeSymbology = new JC3ApiConstants.C3BarcodeSymbologies[1];
                String[] fileName = new String[1];
                // If the XML cannot be parsed, handled stays false and processCallback treats the
                // frame as a plain mode 7 display.
                if (JC3ApiUtils.parseImageInfosFromXmlPosDisplay(xmlStringValue,
                        imageType, imageEncoding, barcodeSymbology, fileName, logger_)) {
                    this.imageType_ = imageType[0];
                    this.imageEncoding_ = imageEncoding[0];
                    this.barcodeSymbology_ = barcodeSymbology[0];
                    this.fileName_ = fileName[0];
                    this.fileTicks_ = JC3ApiUtils.GetTick();
                    this.blockTick_ = JC3ApiUtils.GetTick();
                    if (this.imageType_ == C3ImageTypes.C3_IMAGETYPE_FILE) {
                        if (this.fileName_ != null && callbacks_ != null) {
                            callbacks_.display(this.fileName_, 0);
                        }
                    }
                    // Hex dumps are switched off for bitmap, PNG and file transfers, so their
                    // blocks are not logged; they come back on at clear screen or after the final
                    // block.
                    if (this.imageType_ == C3ImageTypes.C3_IMAGETYPE_BMP
                            || this.imageType_ == C3ImageTypes.C3_IMAGETYPE_PNG
                            || this.imageType_ == C3ImageTypes.C3_IMAGETYPE_FILE) {
                        c3NetDumpsDisabled_ = true;
                    }
                    handled = true;
                }
                else {
                    logger_.warn("Failed to parse <DISPLAY IMAGE TYPE> !");
                }
            }
            else if (mode == 6 || mode == 5) {
                // Mode 5 with no data is a clear-screen request, which resets dumping but keeps
                // any pending image state.
                if (mode == 5 && data.length == 0) {
                    logger_.info("C3NET EXT DISPLAY IMAGE, CLEAR SCREEN");
                    JC3ApiUtils.invokeCallbacksExtended(
                            callbacks, JC3ApiInterface.JC3ApiCallbacksExtMethods.clearScreen(), 
                            null, logger_);
                    c3NetDumpsDisabled_ = false;
                }
                else {
                    String message = "C3NET EXT "+((imageType_ != C3ImageTypes.C3_IMAGETYPE_FILE) ? 
                            "DISPLAY IMAGE" : "UPLOAD FILE")+", MODE ("+C3DisplayModes.getInfo(mode)+") : "+data.length+" bytes";
                    // blockTick_ is non-zero only after a mode 7 header, so the per-block timing
                    // appears only for described transfers.
                    if (blockTick_ > 0) {
                        long ticks = JC3ApiUtils.GetTick() - blockTick_;
                        blockTick_ = JC3ApiUtils.GetTick();
                        message += (" in "+ticks+" ms");
                    }
                    message += " ...";
                    logger_.debug(message);
                    if (imageContents_ == null)
                        imageContents_ = JC3ApiByteBuffer.get8k();
                    imageContents_.append(data);
                    // mode 5 carries the last block
                    if (mode == 5) {
                        // Files are passed on with their encoding and not decompressed; other
                        // types with a known encoding are decompressed first, and a null result
                        // skips the callback.
                        byte[] buffer = imageContents_.getData();
                        if (imageEncoding_ != null && imageType_ != C3ImageTypes.C3_IMAGETYPE_FILE) {
                            buffer = JC3ApiUtils.decompressData(buffer, imageEncoding_, logger_);
                            if (buffer == null) {
                                logger_.warn("C3NET EXT DISPLAY IMAGE DECOMPRESSION FAILED !");
                            }
                        }
                        if (buffer != null) {
                            // Without a mode 7 header the bytes are delivered raw with the type
                            // "bin".
                            if (imageType_ == null) {
                                logger_.warn("C3NET EXT DISPLAY IMAGE TYPE UNKNOWN !");
                                // raw
                                JC3ApiUtils.invokeCallbacksExtended(
                                        callbacks,
                                        JC3ApiInterface.JC3ApiCallbacksExtMethods.displayImage(), 
                                        new Object[] { buffer, "bin" }, logger_);
                            }
                            else {
                                // image
                                switch(imageType_) {
                                case C3_IMAGETYPE_BMP:
                                case C3_IMAGETYPE_PNG:
                                    logger_.info("C3NET EXT DISPLAY IMAGE, TYPE "+imageType_.getType()+ " SIZE "+buffer.length+" bytes ...");
                                    JC3ApiUtils.invokeCallbacksExtended(
                                            callbacks,
                                            JC3ApiInterface.JC3ApiCallbacksExtMethods.displayImage(), 
                                            new Object[] { buffer, imageType_.getType() }, logger_);
                                    break;
                                case C3_IMAGETYPE_BARCODE:
                                    String strBuffer = JC3ApiUtils.bytes2String(buffer);
                                    // A barcode without a parsed symbology is reported as
                                    // C3_BARCODESYMBOLOGY_UNKNOWN.
                                    if (barcodeSymbology_ == null)
                                        barcodeSymbology_ = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UNKNOWN;
                                    logger_.info("C3NET EXT BARCODE EVENT `"+strBuffer+"' ("+barcodeSymbology_.getSymbology()+")");
                                    JC3ApiUtils.invokeCallbacksExtended(
                                            (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_, 
                                            JC3ApiInterface.JC3ApiCallbacksExtMethods.barcodeEvent(), 
                                            new Object[] { strBuffer, barcodeSymbology_ }, logger_);
                                    break;
                                case C3_IMAGETYPE_FILE: 
                                    JC3ApiUtils.logFileRate(logger_, "C3NET EXT UPLOAD FILE", buffer.length, fileTicks_);
                                    JC3ApiUtils.invokeCallbacksExtended(
                                            callbacks,
                                            JC3ApiInterface.JC3ApiCallbacksExtMethods.fileReceived(), 
                                            new Object[] { buffer, fileName_, imageEncoding_ }, logger_); 
                                    break;
                                }
                            }
                        }
                        // reset
                        imageContents_.clear();
                        // After the final block all transfer state returns to its initial values,
                        // even when decompression failed.
                        imageType_ = null;
                        imageEncoding_ = null;
                        barcodeSymbology_ = null;
                        fileName_ = null;
                        fileTicks_ = 0;
                        blockTick_ = 0;
                        c3NetDumpsDisabled_ = false;
                    }
                }
                // Modes 5 and 6 are always handled here, so their reply is a bare 'D'.
                handled = true;
            }
            if (handled) {
                rspn.append('D');
            }
        }
        else if (cmde == 'S' && rxFrame_.getDataLength() >= 2) {
            // C3NET GetString
            int length = rxFrame_.getBuffer()[1] & 0xFF;
            byte[] data = rxFrame_.slice(2, rxFrame_.getDataLength()-2);
            String text = JC3ApiUtils.bytes2String(data);
            int[] status = new int[1];
            StringBuffer valueBuffer = new StringBuffer(); // question answer returned to C3 Agent
            // The three handlers are tried in order, and the first one that claims the request
            // wins: card event, which needs max length 0, then cashback, which needs max length
            // 12, then JSON. If none claims it, processCallback answers.
            handled = processCardEventGetString(length, text, status, callbacks_, logger_);
            if (!handled) {
                handled = processCashbackGetString(valueBuffer, length, text, status, callbacks_, logger_);
            }
            if (!handled) {
                handled = JsonCallback.processJsonGetString(valueBuffer, length, text, status, callbacks_, logger_);
            }
            if (handled) {
                logger_.info("C3NET EXT GETSTRING STR `"+
                    valueBuffer.toString()+"', RET ("+C3Keys.getInfo(status[0])+")");
                // The answer is cut to the length requested by the agent, as in the basic handler.
                if (valueBuffer.length() > length)
                    valueBuffer.delete(length, valueBuffer.length());
                rspn.append('S');
                rspn.append(status[0]);
                // Status 18 sends the text, or a single 0 value when the text is empty but a
                // length was requested; other statuses send only the status.
                if (status[0] == 18) {
                    if (valueBuffer.length() > 0) {
                        rspn.append(valueBuffer.toString());
                    } else if (length > 0) {
                        rspn.append(0);
                    }
                }
            }
        }
        else if (cmde == 'G' && rxFrame_.getDataLength() >= 2) {
            // C3NET GENERIC CALLBACK
            boolean bParsingError = false;
            // Byte 1 selects the action and byte 2 is echoed as prefix to the ECR; the action
            // parsers share the length checks at offsets 3 to 7.
            byte actionType = rxFrame_.getBuffer()[1];
            if (actionType == 'M') {
                bParsingError = processCallbackG_ActionM(rxFrame_, rspn);
            }
            else if (actionType == 'F') {
                // File transfers are large, so Tx dumps are cut to 32 bytes from here until the
                // next callback resets the flag.
                c3NetDumpsTxTruncated_ = true;
                bParsingError = processCallbackG_ActionF(rxFrame_, rspn);
            }
            else if (actionType == 'V') {
                bParsingError = processCallbackG_ActionV(rxFrame_, rspn);
            }
            else {
                logger_.warn("C3NET EXT GENERIC CALLBACK - ACTION TYPE NOT SUPPORTED !");
                rspn.append('N');
            }
            // The action parsers return on any parse error before they append anything, so the
            // reply is then just 'N'.
            if (bParsingError) {
                logger_.warn("C3NET EXT GENERIC CALLBACK PARSING ERROR "+rxFrame_.getDataLength()+" bytes:"+
                             LogUtil.getBinaryToHexDump(rxFrame_.getBuffer(), 0, rxFrame_.getDataLength()));
                rspn.append('N'); 
            }
            handled = true;
        }
        // An unhandled 'D' or 'S' frame leaves rspn empty and nothing is written, leaving the
        // reply to processCallback.
        if (rspn.getDataLength() > 0) {
            // reply C3NET frame
            writeCallbackRspn(rspn.getData());
        }
        return handled;
    }
    
    /**
     * Transaction Amount Callback
     */
    protected boolean processCallbackG_ActionM(
            JC3ApiByteBuffer cmde, JC3ApiByteBuffer rspn) throws UnsupportedEncodingException {
        // Expects 'G', 'M', a prefix byte, an N4 block length at 3..6 equal to data length minus 7
        // and at least 5, then tag 'm', an N4 field length and that many bytes. The amount comes
        // from getFinalAmount and returns as 'G', a result code, an N4 length and an optional 'b'
        // field.
        boolean bParsingError = false;
        if (cmde.getDataLength() < 7) {
            logger_.warn("C3NET EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
            bParsingError = true;
            return bParsingError;
        }
        JC3ApiInterface.JC3ApiCallbacksExt callbacks = (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
        int offset = 2+1; // action type + ('C' or 'R')
        String genCallbackLenStr = JC3ApiUtils.bytes2String(cmde.slice(offset, 4)); // n4
        if (!JC3ApiUtils.isN(genCallbackLenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int genCallbackLen = Integer.parseInt(genCallbackLenStr);
        // The block length must match exactly; a 20-byte frame, for instance, needs "0013".
        if (genCallbackLen < 5 || 
                cmde.getDataLength() != 7+genCallbackLen) {
            bParsingError = true;
            return bParsingError;
         }
        offset += 4; // generic callback length
        if (cmde.getBuffer()[offset] != 'm') {
            logger_.warn("C3NET EXT GENERIC CALLBACK - GET FINAL AMOUNT - TAG NOT SUPPORTED !");
            bParsingError = true;
            return bParsingError;
        }
        offset += 1; // 'm'
        // N4 f1
        String f1LenStr = JC3ApiUtils.bytes2String(cmde.slice(offset, 4));
        if (!JC3ApiUtils.isN(f1LenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int f1Len = Integer.parseInt(f1LenStr);
        offset += 4;
        // The field may end before the frame does, since only its start is checked against the
        // data length.
        if (!(cmde.getDataLength() >= offset+f1Len)) {
            bParsingError = true;
            return bParsingError;
        }
        // The prefix is the single byte at index 2, and the suffix is the field content after the
        // tag and its length.
        String prefix = JC3ApiUtils.bytes2String(cmde.slice(2, 1)); // action type + ('C' or 'R')
        String suffix = JC3ApiUtils.bytes2String(cmde.slice(offset, f1Len)); // Param f1
        logger_.info("C3NET EXT GENERIC CALLBACK - GET FINAL AMOUNT");
        // Get amount from ECR application
        LongBuffer lb = LongBuffer.allocate(1);
        // Seeds -1 so an amount left unset by the callback is detectable; only a value of 0 or
        // more is sent back.
        lb.put(0, -1);
        Object ret = JC3ApiUtils.invokeCallbacksExtended(
                callbacks, JC3ApiInterface.JC3ApiCallbacksExtMethods.getFinalAmount(), 
                new Object[] { lb, prefix, suffix }, logger_);
        // Amount reply to C3 Agent
        rspn.append('G');
        int status = 65;
        // Only an Integer result sets the status; null or any other type keeps 65.
        if (ret != null && ret.getClass().isAssignableFrom(Integer.class)) {
            status = ((Integer)ret).intValue();
        }
        // Status 18 yields result code "0000" and anything else "3003"; both are always 4
        // characters.
        rspn.append((status == 18) ? "0000" : "3003");
        // The f2 field is 'b' + N4 length + amount, so its length is 5 plus the amount length; a
        // 12-character amount gives f2 "0017" and inner length "0012".
        if (status == 18 && lb.get(0) >= 0) {
            String amount = JC3ApiUtils.formatN12l(lb.get(0));
            rspn.append(JC3ApiUtils.formatN4(5 + amount.length())); // f2
            rspn.append('b');
            rspn.append(JC3ApiUtils.formatN4(amount.length()));
            rspn.append(amount);
        } else {
            rspn.append(JC3ApiUtils.formatN4(0));
        }
        return bParsingError;
    }
    
    /**
     * Same header layout as the amount callback but with tag 'n' and a file name as field. An
     * optional 's' tag sets the block size, which defaults to 2048. The ECR fills one block
     * through fileReadBlock, and the reply holds an EOF flag and the block bytes.
     */
    protected boolean processCallbackG_ActionF(
            JC3ApiByteBuffer cmde, JC3ApiByteBuffer rspn) throws UnsupportedEncodingException {
        boolean bParsingError = false;
        if (cmde.getDataLength() < 7) {
            logger_.warn("C3NET EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
            bParsingError = true;
            return bParsingError;
        }
        JC3ApiInterface.JC3ApiCallbacksExt callbacks = 
            (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
        int offset = 2+1; // action type + ('C' or 'R')
        String genCallbackLenStr = JC3ApiUtils.bytes2String(cmde.slice(offset, 4)); // n4
        if (!JC3ApiUtils.isN(genCallbackLenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int genCallbackLen = Integer.parseInt(genCallbackLenStr);
        if (genCallbackLen < 5 || 
                cmde.getDataLength() != 7+genCallbackLen) {
            bParsingError = true;
            return bParsingError;
	     }
        offset += 4; // generic callback length
        // The field length and content below are read from rxFrame_, the same buffer that
        // processCallbackExt passes in as cmde.
        if (cmde.getBuffer()[offset] != 'n') {
            logger_.warn("C3NET EXT GENERIC CALLBACK - FILE READ BLOCK - TAG NOT SUPPORTED !");
            bParsingError = true;
            return bParsingError;
        }
        offset += 1; // 'n'
        // N4 f1
        String f1LenStr = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, 4)); // f1 Len
        if (!JC3ApiUtils.isN(f1LenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int f1Len = Integer.parseInt(f1LenStr); // f1 n4
        offset += 4;
        if (rxFrame_.getDataLength() < offset+f1Len) {
            bParsingError = true;
            return bParsingError;
        }
        // The conversion result is discarded, unlike the prefix in the other actions.
        JC3ApiUtils.bytes2String(rxFrame_.slice(2, 1));
        String filename = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, f1Len)); // f1 an
        offset += f1Len;
        // Optional Tag s
        int recommendedSize = 2048; 
        // The 's' tag needs 9 bytes: 's', "0004", then a 4-digit size; e.g. "s00041024" asks for
        // 1024-byte blocks.
        if (rxFrame_.getDataLength() >= offset+9) {
            String tag = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, 1)); // s ?
            if (tag.equals("s")) {
                String f2LenStr = JC3ApiUtils.bytes2String(rxFrame_.slice(offset+1, 4)); // s Len
                if (JC3ApiUtils.isN(f2LenStr) && Integer.parseInt(f2LenStr) == 4) {
                    f2LenStr = JC3ApiUtils.bytes2String(rxFrame_.slice(offset+5, 4));
                    // Sizes above 9988 are rejected and the default stays in force.
                    if (JC3ApiUtils.isN(f2LenStr) && Integer.parseInt(f2LenStr) <= 9988) {
                        recommendedSize = Integer.parseInt(f2LenStr);
                    } else {
                        logger_.warn("FILE tag s `"+f2LenStr+"' is invalid / out of limits");    
                    }
                }
            }
        }
        logger_.info("C3NET EXT GENERIC CALLBACK - FILE READ BLOCK `"+filename+"' ("+recommendedSize+" bytes)");
        // The callback gets a buffer of exactly the recommended size plus a one-element EOF flag
        // it can set.
        byte buffer[] = new byte[recommendedSize];
        boolean eof[] = new boolean[1];
        // File Send To C3 Agent : The ECR application fills in the buffer
        Object ret = JC3ApiUtils.invokeCallbacksExtended(
                callbacks, JC3ApiInterface.JC3ApiCallbacksExtMethods.fileReadBlock(),
                new Object[] { buffer, eof, filename }, logger_);
        // File reply from ECR application 
        rspn.append('G');
        int status = 65;
        // An Integer result other than -1 counts as success and is taken as the number of bytes
        // placed in the buffer.
        if (ret != null && ret.getClass().isAssignableFrom(Integer.class)) {
            Integer r = (Integer)ret;
            if (r != -1) status = 18;
        }
        if (status == 18) {
            rspn.append("0000");
            int read = ((Integer)ret).intValue(); // bytes read
            // f2 covers 'c' + "0001" + EOF digit (6 bytes) and 'd' + N4 length (5 bytes) plus the
            // data; reading 2048 bytes gives "2059".
            rspn.append(JC3ApiUtils.formatN4(11 + read)); // f2
            rspn.append('c');
            rspn.append(JC3ApiUtils.formatN4(1));
            rspn.append((eof[0]) ? '1' : '0'); // EOF
            rspn.append('d');
            rspn.append(JC3ApiUtils.formatN4(read));
            rspn.append(buffer, 0, read);
        } else {
            rspn.append("3003");
            rspn.append(JC3ApiUtils.formatN4(0));
        }
        return bParsingError;
    }
    
    /**
     * Same header layout as the amount callback with tag 'm'. The first field byte selects the
     * request: 7 for the product list, 8 for mileage, 9 for the vehicle registration number.
     * Answers are encoded as TLV tags inside a 'd' field.
     */
    protected boolean processCallbackG_ActionV(
            JC3ApiByteBuffer cmde, JC3ApiByteBuffer rspn) throws UnsupportedEncodingException {
        boolean bParsingError = false;
        if (cmde.getDataLength() < 7) {
            logger_.warn("C3NET EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
            bParsingError = true;
            return bParsingError;
        }
        JC3ApiInterface.JC3ApiCallbacksExt callbacks = 
            (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
        int offset = 2+1; // action type + ('C' or 'R')
        String genCallbackLenStr = JC3ApiUtils.bytes2String(cmde.slice(offset, 4)); // n4
        if (!JC3ApiUtils.isN(genCallbackLenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int genCallbackLen = Integer.parseInt(genCallbackLenStr);
        if (genCallbackLen < 5 || 
               cmde.getDataLength() != 7+genCallbackLen) {
            bParsingError = true;
            return bParsingError;
	     }
        offset += 4; // generic callback length
        if (cmde.getBuffer()[offset] != 'm') {
            logger_.warn("C3NET EXT GENERIC CALLBACK - FUEL CALLBACK - TAG NOT SUPPORTED !");
            bParsingError = true;
            return bParsingError;
        }
        offset += 1; // 'm'
        // N4 f1
        String f1LenStr = JC3ApiUtils.bytes2String(cmde.slice(offset, 4));
        if (!JC3ApiUtils.isN(f1LenStr)) {
            bParsingError = true;
            return bParsingError;
        }
        int f1Len = Integer.parseInt(f1LenStr); // FUEL
        offset += 4;
        if (!(cmde.getDataLength() >= offset+f1Len)) {
            bParsingError = true;
            return bParsingError;
        }
        // The field must hold at least the request byte, since it is read at offset and excluded
        // from the suffix.
        if (f1Len < 1) {
            logger_.warn("C3NET EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
            bParsingError = true;
            return bParsingError;
        }
        String prefix = JC3ApiUtils.bytes2String(cmde.slice(2, 1)); // action type + ('C' or 'R')
        // The suffix skips the request byte, so an f1 of 5 bytes passes its last 4 to the
        // callback.
        String suffix = JC3ApiUtils.bytes2String(cmde.slice(offset+1/*!*/, f1Len-1));
        List<JC3ApiProductInfo> list = new ArrayList<JC3ApiProductInfo>();
        IntBuffer ib = IntBuffer.allocate(1);
        ib.put(0, -1);
        StringBuffer vehiculeRegNumberBuffer = new StringBuffer();
        // Call ECR application
        int tagType = cmde.getBuffer()[offset];
        Object ret = null;
        // An unknown request byte calls nothing, leaving ret null and the status at 65, so the
        // reply is "3003" with an empty field.
        switch (tagType) {
        case 7:
            logger_.info("C3NET EXT GENERIC CALLBACK - FUEL CALLBACK - GET PRODUCT LIST");
            ret = JC3ApiUtils.invokeCallbacksExtended(callbacks, 
                    JC3ApiInterface.JC3ApiCallbacksExtMethods.getProductList(), 
                    new Object[] { list, prefix, suffix }, logger_);
            break;
        case 8:
            logger_.info("C3NET EXT GENERIC CALLBACK - FUEL CALLBACK - GET MILEAGE");
            ret = JC3ApiUtils.invokeCallbacksExtended(callbacks, 
                    JC3ApiInterface.JC3ApiCallbacksExtMethods.getMileage(), 
                    new Object[] { ib, prefix, suffix }, logger_);
            break;
        case 9:
            logger_.info("C3NET EXT GENERIC CALLBACK - FUEL CALLBACK - GET VEHICULE REGISTRATION NUMBER");
            ret = JC3ApiUtils.invokeCallbacksExtended(callbacks, 
                    JC3ApiInterface.JC3ApiCallbacksExtMethods.getVehiculeRegistrationNumber(), 
                    new Object[] { vehiculeRegNumberBuffer, prefix, suffix }, logger_);
            break;
        default:
            logger_.info("C3NET EXT GENERIC CALLBACK - FUEL CALLBACK - UNKNOWN REQUEST");
        }
        // ECR reply to C3 Agent
        rspn.append('G');
        int status = 65;
        // As in the other actions, only an Integer result can raise the status above the default
        // 65.
        if (ret != null && ret.getClass().isAssignableFrom(Integer.class)) {
            status = ((Integer)ret).intValue();
        }
        rspn.append((status == 18) ? "0000" : "3003");
        if (status == 18) {
            // encode TLV tags
            StringBuilder sb = new StringBuilder();
            // Each product becomes a sale-item tag wrapping its own TLV tags. A product whose tags
            // fail to encode is logged and left out without failing the reply. Mileage and
            // registration are only sent when the callback set them.
            switch (tagType) {
            case 7:
                for (JC3ApiProductInfo product : list) {
                    List<JC3ApiC3TagValue> tags = product.toTlvTags();
                    StringBuilder psb = new StringBuilder();
                    try {
                        for (JC3ApiC3TagValue tag : tags) {
                            psb.append(JC3ApiC3Tags.setTag(tag.getTag(), tag.getValue()));
                        }
                        if (psb.length() > 0) {
                            sb.append(JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_SALE_ITEM, psb.toString()));
                        }
                    } catch (IllegalArgumentException e) {
                        logger_.warn("Failed to encode product : "+product.toString());
                    }
                } // end-of-for
                break;
            case 8:
                if (ib.get(0) >= 0) {
                    sb.append(JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_MILEAGE, Integer.toString(ib.get(0))));
                }
                break;
            case 9:
                if (vehiculeRegNumberBuffer.length() > 0) {
                    sb.append(JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VEHICULE_REGISTRATION_NUMBER, vehiculeRegNumberBuffer.toString()));
                }
                break;
            }
            // encode in FUEL TLV tag
            rspn.append(JC3ApiUtils.formatN4(5 + sb.length())); // f2
            // The length written before 'd' is 5 plus the TLV text length, covering 'd' and its N4
            // length; with no tags the field is just 'd' and "0000".
            rspn.append('d');
            rspn.append(JC3ApiUtils.formatN4(sb.length()));
            rspn.append(sb.toString());
        } else {
            // return empty FUEL TLV tag (if unknown)
            rspn.append(JC3ApiUtils.formatN4(0));
        }
        return bParsingError;
    }
    
    /**
     * Claims a GetString only when the maximum length is 12, the first byte of the prompt is 0x06,
     * the rest after a right trim is at most 12 digits, and the callbacks are extended. The prompt
     * amount goes to getCashback, and a returned amount of 0 or more is placed in valueBuffer.
     */
    public static boolean processCashbackGetString(
            StringBuffer valueBuffer, int length, String text, int[] status,
            JC3ApiInterface.JC3ApiCallbacks callbacks, Logger logger) {
        // Invalid arguments or a wrong length return false without touching status, so the next
        // handler can try.
        if (valueBuffer == null || length != 12  || 
                text == null || 
                text.length() < 2 ||
                status == null || 
                status.length != 1 ||
                callbacks == null)
            return false;
        status[0] = 65; // initialisation
        byte[] valueBytes = null;
        try {
           valueBytes = JC3ApiUtils.string2Bytes(text);
           // Any prompt not starting with byte 0x06 is left to the other handlers.
           if (valueBytes[0] != 0x06) // GetString CASHBACK => 0x06
               return false;
        } catch (UnsupportedEncodingException e) {
           return false;
        }
        // right trim 0x00 and 0x20
        String value = JC3ApiUtils.trimRight(text.substring(1));
        // Extra characters beyond 12, or non-digits, leave the request unclaimed; Long.parseLong
        // below therefore only sees checked digits.
        if (value.length() > 12 || !JC3ApiUtils.isN(value))
           return false;
        if (!JC3ApiUtils.isCallbacksExtended(callbacks))
            return false;
        LongBuffer lb = LongBuffer.allocate(1);
        lb.put(0, -1);
        // The amount from the prompt goes in as a long, and the callback writes the cashback into
        // the one-slot LongBuffer seeded with -1.
        Object ret = JC3ApiUtils.invokeCallbacksExtended(
                ((JC3ApiInterface.JC3ApiCallbacksExt) callbacks), 
                 JC3ApiInterface.JC3ApiCallbacksExtMethods.getCashback(), 
                 new Object[] { lb, Long.parseLong(value) }, logger);
        if (ret != null && ret.getClass().isAssignableFrom(Integer.class)) {
            status[0] = ((Integer)ret).intValue();
        }
        if (status[0] == 18 && lb.get(0) >= 0) {
            String amount = JC3ApiUtils.formatN12l(lb.get(0));
            valueBuffer.append(amount);
        }
        // Once the callback is invoked the request counts as handled even if no amount was
        // returned, so the agent then gets status 65 or whatever the callback returned.
        return true;
    }
    
    /**
     * Claims a GetString with maximum length 0 whose first byte maps to a known C3CardEventTypes
     * value. It reports the trimmed remainder to cardEvent and always answers status 18.
     */
    public static boolean processCardEventGetString(
            int length, String text, int[] status,
            JC3ApiInterface.JC3ApiCallbacks callbacks, Logger logger) {
        if (length != 0  || 
                text == null || 
                text.length() < 2 ||
                status == null || 
                status.length != 1 ||
                callbacks == null)
            return false;
        status[0] = 65; // initialisation
        byte[] valueBytes = null;
        int cardEventType;
        C3CardEventTypes type;
        try {
            valueBytes = JC3ApiUtils.string2Bytes(text);
            // Unknown event types give a null type and leave the request to the cashback and JSON
            // handlers.
            cardEventType = valueBytes[0] & 0xFF; // GetString CARD EVENT type
            type = C3CardEventTypes.findType(cardEventType);
        } catch (UnsupportedEncodingException e) {
           return false;
        }
        if (type == null)
            return false;
        // right trim 0x00 and 0x20
        String text2 = JC3ApiUtils.trimRight(text.substring(1));
        if (!JC3ApiUtils.isCallbacksExtended(callbacks))
            return false;
        JC3ApiUtils.invokeCallbacksExtended(
                ((JC3ApiInterface.JC3ApiCallbacksExt) callbacks), 
                 JC3ApiInterface.JC3ApiCallbacksExtMethods.cardEvent(), 
                 new Object[] { text2, type }, logger); 
        // Reply to C3 Agent
        status[0] = 18;
        // The cardEvent result is ignored; status 18 is returned regardless.
        return true;
    }
    
    /**
     * Runs one callback, holding callbacksLock_ in thread mode so the GetKey thread cannot query
     * the callbacks at the same time. The unlock sits in finally, so an exception never leaves the
     * lock held.
     */
    protected void processCallbackWithLock() throws CommException, UnsupportedEncodingException {
        if (pollKeyInThread_)
            callbacksLock_.lock();
        try {
            // Both truncation flags are reset before each callback, so a truncation set by a file
            // request lasts only until the next callback frame.
            c3NetDumpsRxTruncated_ = false;
            // reset before handling of a callback
            c3NetDumpsTxTruncated_ = false;
            // Extended callbacks try the extended handler first and fall back to the basic one
            // only when it reports the frame as not handled.
            if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
                if (!processCallbackExt()) {
                    processCallback();
                }
            }
            else {
                processCallback();
            }
        }
        finally {
            if (pollKeyInThread_)
                callbacksLock_.unlock();
        }
    }
    
    /**
     * Parses the 'E' frame: 'E', then the C3-Rspn area of 512 or 1024 bytes padded to 1024, then
     * one or two N4-prefixed payloads depending on the operation. It returns true when every check
     * passes, and dumps the frame masked on success or in full on error.
     */
    protected boolean processResponse(
            JC3ApiC3Cmde cmde, JC3ApiC3Rspn rspn) throws UnsupportedEncodingException {
        boolean error = false;
        List<JC3ApiUtils.IndexLength> hideAreas = null;
        // Copies the shared hide list so that adding the merchant ticket area below does not
        // change JC3ApiUtils.C3RSPN_HIDE_AREAS.
        if (logger_.isDebugEnabled()) {
            hideAreas = new LinkedList<>();
            for (JC3ApiUtils.IndexLength ail : JC3ApiUtils.C3RSPN_HIDE_AREAS) {
                hideAreas.add(ail);
            }
        }
        int addressRspnLength = 512;
        if (params_.isC3ApiExtended()) {
            addressRspnLength = 1024;
        }
        final int RX_APDU_A_1_LEN = 4;
        final int RX_APDU_A_2_LEN = 4;
        // the C3-Rspn area is padded up to 1024 bytes
        int paddingLength = 1024 - addressRspnLength;
        // Both layouts need 1 + 1024 + 4 + 4 = 1033 bytes; the transparent operations carry one
        // payload and need 1029.
        int frameMinSize = 1 + addressRspnLength + paddingLength + RX_APDU_A_1_LEN + RX_APDU_A_2_LEN;
        if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_OPEN ||
            c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC ||
            c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
            frameMinSize = 1 + addressRspnLength + paddingLength + RX_APDU_A_1_LEN;
        }
        if (rxFrame_.getDataLength() < frameMinSize) {
            logger_.warn("C3NET response too short (overall) ! ("+rxFrame_.getDataLength()+" bytes)");
            error = true;
        }
        else {
            // C3-Rspn
            rspn.setBuffer(rxFrame_.slice(1, addressRspnLength)); // 512 bytes or 1024 bytes
            // The payload starts after the type byte and the padded 1024-byte area, at offset
            // 1025.
            int offset = 1 + addressRspnLength + paddingLength;
            // OPEN and EXEC read an APDU; an a1 length of 0 leaves the APDU unset without an
            // error.
            if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_OPEN ||
                c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC) {
                // APDU answer (reader)
                String rxApduALen1Str = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, RX_APDU_A_1_LEN)); // a1 n4
                if (!JC3ApiUtils.isN(rxApduALen1Str)) {
                    logger_.warn("APDU length not numeric !");
                    error = true;
                }
                else {
                    int rxApduALen1 = Integer.parseInt(rxApduALen1Str);
                    if (rxFrame_.getDataLength() < offset+RX_APDU_A_1_LEN+rxApduALen1) {
                        logger_.warn("C3NET response too short (APDU) ! ("+rxFrame_.getDataLength()+" bytes)");
                        error = true;
                    }
                    else {
                        // Only a non-empty APDU is stored; the frame may be longer than offset + 4
                        // + length here.
                        if (rxApduALen1 > 0) {
                            byte[] apdu = rxFrame_.slice(offset+RX_APDU_A_1_LEN, rxApduALen1);
                            rspn.setApdu(apdu);
                        }
                    }
                }
            } 
            else if (c3Operation_ == C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
                 // JSON answer (reader)
                 String rxJsonALen1Str = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, RX_APDU_A_1_LEN)); // a1 n4
                 if (!JC3ApiUtils.isN(rxJsonALen1Str)) {
                     logger_.warn("JSON length not numeric !");
                     error = true;
                 }
                 else {
                     int rxJsonALen1 = Integer.parseInt(rxJsonALen1Str);
                     if (rxFrame_.getDataLength() < offset+RX_APDU_A_1_LEN+rxJsonALen1) {
                         logger_.warn("C3NET response too short (JSON) ! ("+rxFrame_.getDataLength()+" bytes)");
                         error = true;
                     }
                     else {
                         if (rxJsonALen1 > 0) {
                             String json = JC3ApiUtils.bytes2String(rxFrame_.slice(offset+RX_APDU_A_1_LEN, rxJsonALen1));
                             rspn.setJson(json);
                         } 
                         else {
                             logger_.warn("JSON payload is empty !");
                        }
                     }
                 }
            }
            else {
                // Customer Ticket
                String rxApduALen1Str = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, RX_APDU_A_1_LEN)); // a1 n4
                // For all other operations the payload is a customer ticket followed by a merchant
                // ticket, each with its own N4 length.
                if (!JC3ApiUtils.isN(rxApduALen1Str)) {
                    logger_.warn("Customer ticket length not numeric !");
                    error = true;
                }
                else {
                    int rxApduALen1 = Integer.parseInt(rxApduALen1Str);
                    // The check includes the 4-byte merchant length field so it can be read safely
                    // after the customer ticket.
                    if (rxFrame_.getDataLength() < offset+RX_APDU_A_1_LEN+rxApduALen1+RX_APDU_A_2_LEN) {
                        logger_.warn("C3NET response too short (customer ticket) ! ("+rxFrame_.getDataLength()+" bytes)");
                        error = true;
                    }
                    else {
                        if (rxApduALen1 > 0) {
                            byte[] apdu = rxFrame_.slice(offset+RX_APDU_A_1_LEN, rxApduALen1);
                            rspn.setCustomerTicket(JC3ApiUtils.bytes2String(apdu));
                        }
                        // Moves to the merchant length; with a 100-byte customer ticket, offset
                        // goes from 1025 to 1129.
                        offset += RX_APDU_A_1_LEN;
                        offset += rxApduALen1;
                        // Merchant Ticket
                        String rxApduALen2Str = JC3ApiUtils.bytes2String(rxFrame_.slice(offset, RX_APDU_A_2_LEN)); // a2 n4
                        if (!JC3ApiUtils.isN(rxApduALen2Str)) {
                            logger_.warn("Merchant ticket length not numeric !");
                            error = true;
                        }
                        else {
                            int rxApduALen2 = Integer.parseInt(rxApduALen2Str);
                            // Unlike the other payloads the merchant ticket must end exactly at
                            // the frame end, so trailing bytes count as an error.
                            if (rxFrame_.getDataLength() != offset+RX_APDU_A_2_LEN+rxApduALen2) {
                                logger_.warn("C3NET response too short (merchant ticket) ! ("+rxFrame_.getDataLength()+" bytes)");
                                error = true;
                            }
                            else {
                                if (rxApduALen2 > 0) {
                                    byte[] apdu = rxFrame_.slice(offset+RX_APDU_A_2_LEN, rxApduALen2);
                                    rspn.setMerchantTicket(JC3ApiUtils.bytes2String(apdu));
                                    if (logger_.isDebugEnabled()) {
                                        // hide area index does not count the frame type byte
                                        offset += RX_APDU_A_2_LEN - 1;
                                        // The hide index excludes the type byte, matching
                                        // pciMaskBuffer's start of 1; with the merchant length at
                                        // 1129, its data starts at 1133 and is hidden from index
                                        // 1132.
                                        hideAreas.add(new JC3ApiUtils.IndexLength(offset, rxApduALen2));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Error dumps show the unmasked frame bytes.
        if (error) {
            logger_.warn("Frame error ! Read "+rxFrame_.getDataLength()+" bytes:"+
                            LogUtil.getBinaryToHexDump(rxFrame_.getBuffer(), 0, rxFrame_.getDataLength()));
        }
        else if (logger_.isDebugEnabled())  {
            // An extended response adds its own extension hide areas before masking.
            if (params_.isC3ApiExtended() && rspn instanceof JC3ApiC3RspnExt) {
                JC3ApiC3RspnExt ext = (JC3ApiC3RspnExt) rspn;
                ext.addcExtensionHideAreas(hideAreas);
            }
            byte[] maskedData = JC3ApiUtils.pciMaskBuffer(
                    rxFrame_.getData(), hideAreas, 1);
            logger_.debug("Rx C3NET frame ("+maskedData.length+" bytes):"+
                LogUtil.getBinaryToHexDump(maskedData, 0, maskedData.length));
        }
        // true means the response was parsed without error; process then returns 0.
        return !error;
    }
    
    /**
     * Exists only in thread mode and is shared with the GetKey thread to serialise callback use.
     */
    protected ReentrantLock callbacksLock_;
    /**
     * Keys queued by sendKeyToC3 and drained by readFrame, both under the monitor of this object.
     */
    protected List<Integer> sendKeyList_;
    protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
    protected JC3ApiParams params_;
    protected JC3ApiConstants.C3Operations c3Operation_;
    /**
     * While true, writeKey drops every key; set from the operation and cleared by certain display
     * modes.
     */
    protected boolean c3OperationUnbreakable_;
    /**
     * Set when a display callback uses a key-waiting mode, cleared after a key is sent; while true
     * an expired idle read restarts its timer.
     */
    protected boolean c3WaitingForKey_;
    /**
     * Suppresses frame hex dumps during image and file transfers.
     */
    protected boolean c3NetDumpsDisabled_;
    protected boolean c3NetDumpsRxTruncated_;
    /**
     * Cuts Tx dumps to 32 bytes; set for file read callbacks and reset before each callback.
     */
    protected boolean c3NetDumpsTxTruncated_;
    protected Logger logger_;
    protected long connectTo_;
    protected long beginTo_;
    protected long operationTo_;
    /**
     * Result of the last process call; see process for the values.
     */
    protected int sessionRet_;
    /**
     * Terminal number from the command, appended to the ticket file name when not empty.
     */
    protected String tpvNumber_;
    /**
     * Operation timer created by createC3NetConnection and restarted after each callback in
     * process.
     */
    protected Timer timer_;
    /**
     * Reusable frame buffers allocated on first use; rxFrame_ holds the unstuffed payload of the
     * last frame read, with the type letter at index 0.
     */
    protected JC3ApiByteBuffer txFrame_;
    protected JC3ApiByteBuffer rxFrame_;
    /**
     * Image or file bytes gathered across mode 6 blocks until the mode 5 block completes them.
     */
    protected JC3ApiByteBuffer imageContents_;
    /**
     * Transfer description parsed from a mode 7 header and cleared after the final block.
     */
    protected C3ImageTypes imageType_;
    protected JC3ApiConstants.C3CompressionModes imageEncoding_;
    protected JC3ApiConstants.C3BarcodeSymbologies barcodeSymbology_;
    protected String fileName_;
    /**
     * Tick values taken at the mode 7 header; blockTick_ advances with each block for timing logs
     * and 0 means no header was seen.
     */
    protected long fileTicks_;
    protected long blockTick_;
    /**
     * Ticket blocks gathered across 'P' frames until a last-block flag.
     */
    protected JC3ApiByteBuffer ticketContents_;
    /**
     * The transport and framing layers; both are null between connections and their presence
     * drives the guards in create and destroy.
     */
    protected JC3ApiC3Connection transportConnection_;
    protected JC3ApiC3NetConnection c3NetConnection_;
    protected JC3ApiGetKeyThread getKeyThread_;
    protected boolean pollKeyInThread_;
    /**
     * Per-read wait while idle, clamped to 100 to 500 ms in the constructor.
     */
    protected long pollKeyFrequency_;
    
    /**
     * States of the unstuffing loop in readFrame: plain data, a pending DLE, and a completed
     * frame.
     */
    enum READ_STATES {
        UNSET,
        RX_DATA,
        RX_DATA_DLE,
        RX_END,
    }
}
