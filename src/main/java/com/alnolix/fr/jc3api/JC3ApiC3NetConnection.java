/*
 * Decorates a transport connection for C3NET, and only the write path changes. The factories fix a
 * descriptive name and a block size, which is 0 for TCP/IP. doWrite splits any frame longer than
 * the block size into consecutive blocks and writes them one by one on the lower connection. Reads
 * keep the decorator base's behaviour, and clearing and messages do nothing here.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionDecorator;
import com.alnolix.de.jutils.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * The C3NET link over a transport connection. Over TCP/IP it passes the frames through; over
 * RS232 (or with ENQ/ACK) it writes them in blocks of at most the configured block size.
 */
public class JC3ApiC3NetConnection extends ConnectionDecorator {
    protected final int blockSize_;
    protected final Logger logger_;

    /**
     * The constructor is protected, so instances come from the two factories below.
     */
    protected JC3ApiC3NetConnection(Connection connection, String name, int blockSize, Logger logger) {
        super(connection);
        decoratorName_ = name;
        blockSize_ = blockSize;
        logger_ = logger;
    }

    public static JC3ApiC3NetConnection getTcpIpConnection(Connection connection, Logger logger) throws CommException {
        return new JC3ApiC3NetConnection(connection, "C3NET TCP/IP (" + connection.getName() + ")", 0, logger);
    }

    public static JC3ApiC3NetConnection getRs232Connection(Connection connection, int blockSize, Logger logger) throws CommException {
        return new JC3ApiC3NetConnection(connection, "C3NET RS232 (" + connection.getName() + ", block " + blockSize + ")", blockSize, logger);
    }

    @Override
    protected int doWrite(byte[] buf) throws CommException {
        // A block size of 0 or less, or a frame that fits in one block, goes to the base write
        // unchanged, and the base's count is returned as it is.
        if (blockSize_ <= 0 || buf.length <= blockSize_)
            return super.doWrite(buf);
        int written = 0;
        // Example: a block size of 64 and a 150-byte frame give blocks of 64, 64 and 22 bytes, and
        // 150 is returned. The blocks go straight to the lower connection, not through the base
        // doWrite.
        for (int off = 0; off < buf.length; off += blockSize_) {
            byte[] block = new byte[Math.min(blockSize_, buf.length - off)];
            System.arraycopy(buf, off, block, 0, block.length);
            getConnection().pedanticWrite(block);
            written += block.length;
        }
        return written;
    }

    @Override
    protected void doClear() throws CommException {
    }

    @Override
    protected void doHandleMessage(String type, String subject, ByteBuffer in, ByteBuffer out) throws CommException {
    }
}
