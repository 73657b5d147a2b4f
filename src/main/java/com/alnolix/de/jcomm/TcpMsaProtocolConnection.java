/*
 * Adds length-prefixed framing to a decorated connection. Each write prepends a 4-byte big-endian
 * length and, in framed mode, an address byte. Each read takes one frame; in framed mode it checks
 * and strips the address and acknowledgement bytes. Bytes that don't fit the caller's buffer stay
 * in readCache_, are served by later reads before any new frame is read, and are dropped by
 * doClear. handleMessage reads or changes the address. With an SMC connection, that address also
 * decides which connection getConnection returns.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * Connection decorator for the TCP-based MSA/HSC protocol.
 *
 * Each frame has the layout
 *
 *   Length (4 Byte), Address (1 Byte), TPDU (n Byte)
 *
 * The address byte (and, on reception, the ACK byte following it) is only
 * used when framing is handled; in transparent mode only the length prefix
 * is used.
 *
 * The address can be queried and changed by
 * handleMessage("hscprot", "address 0x..", ...).
 */

public class TcpMsaProtocolConnection
    extends ConnectionDecorator
{

    /**
     * Framed connection with a fixed address.
     */
    public TcpMsaProtocolConnection (Connection connection, byte address)
        throws CommException
    {
        super(connection);
        smcConnection_ = null;
        address_       = address;
        // Framed mode: writes carry address_ after the length, and reads require the address and
        // an acknowledgement byte.
        handleFraming_ = true;
        readCache_     = new ByteBuffer();
        decoratorName_  = "TcpMsaProtocolConnection(0x";
        decoratorName_ += LogUtil.getByteToHexStr(address_);
        decoratorName_ += ", ";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
        hscProtoLogger_.finest(decoratorName_ + " constructed");
    }

    /**
     * Transparent connection: only the length prefix is handled.
     */
    public TcpMsaProtocolConnection (Connection connection)
        throws CommException
    {
        super(connection);
        smcConnection_ = null;
        address_       = 0;
        // Transparent mode: address_ is never written or checked, and getConnection never returns
        // an SMC connection.
        handleFraming_ = false;
        readCache_     = new ByteBuffer();
        decoratorName_  = "TcpMsaProtocolConnection(trans, ";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
        hscProtoLogger_.finest(decoratorName_ + " constructed");
    }

    /**
     * Framed connection starting with the default address 92; once another
     * address is set, traffic goes over the given SMC connection.
     */
    public TcpMsaProtocolConnection (Connection connection, Connection smcConnection)
        throws CommException
    {
        super(connection);
        smcConnection_ = smcConnection;
        // With address 92, getConnection returns the decorated connection. After an address
        // command sets, say, 0x10, it returns smcConnection_ instead.
        address_       = 92;
        handleFraming_ = true;
        readCache_     = new ByteBuffer();
        decoratorName_  = "TcpMsaProtocolConnection(auto, ";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
        hscProtoLogger_.finest(decoratorName_ + " constructed");
    }


    @Override
    public void destroy()
        throws CommException
    {
        super.destroy();
    }


    @Override
    public void establish()
        throws CommException
    {
        Connection smc = smcConnection_;
        // The SMC connection, if any, is established before the decorated one, so both are ready
        // whichever one getConnection later picks.
        if (smc != null) {
            smc.establish();
        }
        super.establish();
    }


    @Override
    protected void doHandleMessage (String component, String command,
                                    ByteBuffer param, ByteBuffer result)
        throws CommException
    {
        // For component "hsctcpprot" only activate and deactivate pass, and they do nothing here;
        // components other than the two checked pass silently.
        if (component.compareToIgnoreCase("hsctcpprot") == 0
            && command.compareToIgnoreCase("activate") != 0
            && command.compareToIgnoreCase("deactivate") != 0) {
            CommException ex = new CommException(getName());
            ex.appendInfo("handleMessage(\"" + component + "\", \"" + command + "\", ...): command is invalid (not supported)");
            throw ex;
        }

        if (component.compareToIgnoreCase("hscprot") == 0) {
            // The component match ignores case, but the command must start with lowercase
            // "address".
            if (!command.startsWith("address")) {
                CommException ex = new CommException(getName());
                ex.appendInfo("handleMessage(\"" + component + "\", \"" + command + "\", ...): command is invalid (not supported)");
                throw ex;
            }

            // Parsing, updating and reporting run under this object's monitor, so two address
            // commands don't interleave.
            synchronized (this) {
                // text following "address": optional new address
                String value = command.substring(7, command.length()).trim();
                // The result is cleared before parsing, so a failed parse leaves it empty.
                result.clear();
                if (value.length() > 0) {
                    try {
                        // Long.decode accepts decimal, 0x or # hex, and leading-zero octal;
                        // byteValue keeps the low 8 bits, so "0x1FF" gives 0xFF and "300" gives
                        // 0x2C.
                        address_ = Long.decode(value).byteValue();
                    } catch (NumberFormatException ex) {
                        hscProtoLogger_.finest("cannot parse query address: " + value);
                        InvalidValueException invalid = new InvalidValueException("handleMessageCommand parse hscprot address",
                                                                                   value);
                        throw new CommException(invalid, getName());
                    }
                }
                // The reply always carries the address now in effect, whether new or unchanged.
                result.append("0x");
                result.append(LogUtil.getByteToHexStr(address_));
            }
        }
    }


    @Override
    protected int doRead (byte[] buffer, int maxLength)
        throws CommException
    {
        // serve data left over from a previous frame first
        if (readCache_.getLength() > 0) {
            // Cached data is returned without touching the decorated connection. With 10 bytes
            // cached and maxLength 4, this read returns 4 and leaves 6.
            hscProtoLogger_.finest("read from cache: " + readCache_.getAhexString());
            int length = readCache_.getLength();
            if (length <= maxLength) {
                maxLength = length;
            }
            System.arraycopy(readCache_.getArray(), 0, buffer, 0, maxLength);
            readCache_.remove(0, maxLength);
            return maxLength;
        }

        ByteBuffer header = new ByteBuffer();
        ByteBuffer frame  = new ByteBuffer();

        // A result of 0 means no data and returns 0 without error. One to three bytes is an error,
        // since nothing reads the rest of the header.
        int n = getConnection().read(header, 4);
        if (n == 0) {
            return 0;
        }
        if (n != 4) {
            hscProtoLogger_.fine("Received bad header (len error): " + header.getAhexString());
            CommException ex = new ProtocolViolatedException(getName(), "bad header");
            ex.appendInfo("Received bad header (len error): " + header.getAhexString());
            throw ex;
        }

        // big endian frame length
        int frameLength = (header.getArray()[0] & 0xff) << 24
                        | (header.getArray()[1] & 0xff) << 16
                        | (header.getArray()[2] & 0xff) << 8
                        |  header.getArray()[3] & 0xff;
        // The length is negative only when the top bit of the first header byte is set.
        if (frameLength < 0) {
            hscProtoLogger_.fine("Received bad header (invalid frame length): " + header.getAhexString());
            CommException ex = new ProtocolViolatedException(getName(), "bad header");
            ex.appendInfo("Received bad header (invalid frame length): " + header.getAhexString());
            throw ex;
        }
        // The frame body is fetched through the same connection as the header, with the header's
        // length.
        getConnection().pedanticRead(frame, frameLength);
        hscProtoLogger_.finest("Received: " + frame.getAhexString());

        if (handleFraming_) {
            // Two bytes are needed for the address and the acknowledgement before they can be
            // checked.
            if (frame.getLength() < 2) {
                hscProtoLogger_.warning("short read, no address/ACK");
                CommException ex = new ProtocolViolatedException(getName(), "no address/ACK");
                ex.appendInfo("short read, no address/ACK, len = " + frame.getLength());
                throw ex;
            }
            if (frame.getArray()[0] != address_) {
                String info = LogUtil.getByteToHexStr(frame.getArray()[0]) + " "
                            + LogUtil.getByteToHexStr(frame.getArray()[1]) + " (expected: "
                            + LogUtil.getByteToHexStr(address_) + ")";
                hscProtoLogger_.warning("TcpMsaProtocol bad start (wrong address): " + info);
                CommException ex = new ProtocolViolatedException(getName(), "HSC wrong address");
                ex.appendInfo(info);
                throw ex;
            }
            // The second byte must be one of the two accepted values, 6 or 20; any other is
            // rejected.
            if (frame.getArray()[1] != 6 && frame.getArray()[1] != 20) {
                String info = LogUtil.getByteToHexStr(frame.getArray()[0]) + " "
                            + LogUtil.getByteToHexStr(frame.getArray()[1]);
                hscProtoLogger_.warning("TCPProtocol bad start (or NAK): " + info);
                CommException ex = new ProtocolViolatedException(getName(), "bad start");
                ex.appendInfo(info);
                throw ex;
            }
            // strip address and ACK
            frame.remove(0, 2);
        }

        // The payload is copied up to maxLength and the rest goes to readCache_, which is empty on
        // this path. For example, a 10-byte payload with maxLength 4 returns 4 and caches 6.
        int length = frame.getLength();
        if (length <= maxLength) {
            maxLength = length;
        }
        System.arraycopy(frame.getArray(), 0, buffer, 0, maxLength);
        frame.remove(0, maxLength);
        readCache_.append(frame);
        return maxLength;
    }


    @Override
    protected int doWrite (byte[] buffer)
        throws CommException
    {
        // The length field counts the address byte but not the 4 length bytes. A 3-byte framed
        // payload gives header 00 00 00 04, then the address, then the data: 8 bytes sent.
        int length = buffer.length;
        if (handleFraming_) {
            length++;   // address byte
        }

        ByteBuffer frame = new ByteBuffer();
        frame.append(length >> 24 & 0xff);
        frame.append(length >> 16 & 0xff);
        frame.append(length >> 8 & 0xff);
        frame.append(length & 0xff);
        if (handleFraming_) {
            frame.append(address_);
        }
        frame.append(buffer);

        int written;
        try {
            // After ConnectionClosedByPeerException the whole frame is sent once more; a second
            // failure propagates.
            written = super.doWrite(frame.getArray());
        } catch (ConnectionClosedByPeerException ex) {
            hscProtoLogger_.fine("Retrying sending after ConnectionClosedByPeerException, in case the underlying layer reconnected.");
            written = super.doWrite(frame.getArray());
        }

        // A short write reports 0. A full write reports the caller's payload length, not the frame
        // length.
        if (written != frame.getLength()) {
            return 0;
        }
        return buffer.length;
    }


    @Override
    protected void doClear()
        throws CommException
    {
        // Only the cached leftover bytes are dropped; the decorated connection is not cleared
        // here.
        readCache_.clear();
    }


    /**
     * With framing and an address other than 92, the SMC connection is used if present.
     */
    @Override
    protected Connection getConnection()
    {
        // Only framed mode with a non-92 address and a non-null SMC connection switches; every
        // other case uses the decorated connection.
        if (handleFraming_ && address_ != 92) {
            Connection smc = smcConnection_;
            if (smc != null) {
                return smc;
            }
        }
        return super.getConnection();
    }


    protected Logger hscProtoLogger_ = Logger.getLogger("com.alnolix.de.jcomm.hsctcpproto");
    protected Connection smcConnection_;
    protected byte address_;
    protected boolean handleFraming_;
    /**
     * Holds the unread rest of the last frame, already stripped of its header, address and
     * acknowledgement.
     */
    protected ByteBuffer readCache_;
}
