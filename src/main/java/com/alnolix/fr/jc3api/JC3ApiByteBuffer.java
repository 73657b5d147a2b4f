package com.alnolix.fr.jc3api;

import java.util.Arrays;

/**
 * Growable byte buffer for C3NET frames: the backing array (getBuffer) holds getDataLength()
 * bytes of data; it grows on append when full.
 */
public class JC3ApiByteBuffer {
    protected byte[] buffer_;
    protected int dataLength_;

    public JC3ApiByteBuffer(int capacity) {
        buffer_ = new byte[Math.max(capacity, 1)];
        dataLength_ = 0;
    }

    public static JC3ApiByteBuffer get128() {
        return new JC3ApiByteBuffer(128);
    }

    public static JC3ApiByteBuffer get4k() {
        return new JC3ApiByteBuffer(4096);
    }

    public static JC3ApiByteBuffer get8k() {
        return new JC3ApiByteBuffer(8192);
    }

    public byte[] getBuffer() {
        return buffer_;
    }

    public int getDataLength() {
        return dataLength_;
    }

    /** Copy of the data bytes. */
    public byte[] getData() {
        return Arrays.copyOf(buffer_, dataLength_);
    }

    /** Copy of len data bytes from offset. */
    public byte[] slice(int offset, int len) {
        return Arrays.copyOfRange(buffer_, offset, offset + len);
    }

    public void clear() {
        dataLength_ = 0;
    }

    protected void ensure(int more) {
        if (dataLength_ + more > buffer_.length)
            buffer_ = Arrays.copyOf(buffer_, Math.max(buffer_.length * 2, dataLength_ + more));
    }

    public void append(byte b) {
        ensure(1);
        buffer_[dataLength_++] = b;
    }

    public void append(char c) {
        append((byte) c);
    }

    /** Appends the low byte of i. */
    public void append(int i) {
        append((byte) (i & 0xFF));
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes, int offset, int len) {
        ensure(len);
        System.arraycopy(bytes, offset, buffer_, dataLength_, len);
        dataLength_ += len;
    }

    public void append(String s) throws java.io.UnsupportedEncodingException {
        append(JC3ApiUtils.string2Bytes(s));
    }
}
