/*
 * Talks to a device over a caller-supplied input/output stream pair using a framed
 * request/response protocol. The constructor starts a background thread that copies every incoming
 * byte into a synchronized queue. readByte polls that queue with a per-byte timeout. The public
 * transmitEMSR(byte[]) writes a request and rebuilds one response frame: two header bytes, a
 * two-byte big-endian length and that many data bytes. The private overloads build request frames,
 * turn a nonzero status byte into an EMSRException and strip the header. The synchronized device
 * commands (enable, getInformation, readCardData, test and others) are all built on them.
 */
package com.mirivo.emsr;

import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class EMSR 
{
    /**
     * Milliseconds allowed for each single response byte, not for the whole frame, so a long frame
     * can take much longer in total.
     */
    private static final int DEFAULT_TIMEOUT = 1000;
    /**
     * Sent as the second byte of every request frame; in the response the same position carries
     * the status code.
     */
    private static final int STATUS_EMSR_OFFSET = 0x00;
    
    /**
     * Status codes read from the second response byte. transmitEMSR(int, byte[]) throws an
     * EMSRException for any nonzero code, and test() treats STATUS_EMSR_NO_DATA as "nothing yet".
     */
    public static final int STATUS_EMSR_INVALID_COMMAND = 1;
    public static final int STATUS_EMSR_NO_PERMISSION = 2;
    public static final int STATUS_EMSR_CARD_ERROR = 3;
    public static final int STATUS_EMSR_SYNTAX_ERROR = 4;
    public static final int STATUS_EMSR_NO_RESPONSE = 5;
    public static final int STATUS_EMSR_NO_DATA = 6;
    public static final int STATUS_EMSR_BAD_ARRAY = 16;
    public static final int STATUS_EMSR_NO_BARCODE_READ = 17;
    public static final int STATUS_EMSR_BARCODE_MISHMASH = 18;
    public static final int STATUS_EMSR_BARCODE_NO_READER = 19;
    public static final int STATUS_EMSR_INVALID_LENGTH = 20;
    public static final int STATUS_EMSR_TAMPERED = 21;
    public static final int STATUS_EMSR_INVALID_SIGNATURE = 22;
    public static final int STATUS_EMSR_HARD = 23;
    
    /**
     * Values for setEncryptionType, each sent as one byte.
     */
    public static final int ENCRYPTION_TYPE_OLD_RSA = 0;
    public static final int ENCRYPTION_TYPE_AES256 = 2;
    public static final int ENCRYPTION_TYPE_IDTECH = 3;
    public static final int ENCRYPTION_TYPE_RSA = 5;

    /**
     * Key IDs for getKeyInformation, sent as one byte; KEY_NO_KEY (0xFF) still fits after the byte
     * cast.
     */
    public static final int KEY_AES_AUTHENTICATION = 0;
    public static final int KEY_AES_DATA_ENCRYPTION = 1;
    public static final int KEY_AES_KEK = 2;
    public static final int KEY_TMK_AES = 0x10;
    public static final int KEY_DUKPT_MASTER = 0x20;
    public static final int KEY_NO_KEY = 0xFF;

    /**
     * Bit flags combined into the mode byte for readCardData, e.g. MODE_READ_TRACK1 |
     * MODE_READ_TRACK2 gives 0x03.
     */
    public static final int MODE_READ_TRACK1 = 0x01;
    public static final int MODE_READ_TRACK2 = 0x02;
    public static final int MODE_READ_TRACK3 = 0x04;
    public static final int MODE_READ_JIS = 0x20;
    public static final int MODE_READ_RAW = 0x40;
    public static final int MODE_READ_PREFIX = 0x80;
    
    private InputStream mBaseInputStream;
    private OutputStream mBaseOutputStream;
    /**
     * Filled at the end by the background thread and drained from the front by readByte, so bytes
     * keep their wire order; it is synchronized because these two run on different threads.
     */
    private List<Byte> mDataQueue;
    /**
     * Holds the first read failure, or the "closed" exception set by close(). Once it is non-null
     * the background loop stops, and readByte throws it when no queued bytes remain.
     */
    private IOException mBaseInputStreamException;

    public EMSR(InputStream in, OutputStream out) throws IOException 
    {
        if (in == null) {
            throw new NullPointerException("The in is null");
        }
        if (out == null) {
            throw new NullPointerException("The out is null");
        }

        mBaseInputStream = in;
        mBaseOutputStream = out;
        // The queue must exist before the thread starts, because the thread begins adding bytes at
        // once.
        mDataQueue = Collections.synchronizedList(new LinkedList<Byte>());
        
        (new Thread() {
            @Override
            public void run() {
                byte[] buff = new byte[1024];
                try {
                    while (mBaseInputStreamException == null) {
                        int bytesRead = EMSR.this.read(buff, 0, buff.length);
                        for (int i = 0; i < bytesRead; i++) {
                            EMSR.this.mDataQueue.add(buff[i]);
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (IOException e) {
                    // Keeps an exception already set by close() instead of replacing it with the
                    // error that closing the stream causes here.
                    if (mBaseInputStreamException == null) {
                        mBaseInputStreamException = e;
                    }
                }
            }
        }).start();
    }

    /**
     * Closes the input and output streams.
     */
    public synchronized void close() {
        // Set before the streams are closed, so the reader thread and readByte report the object
        // as closed rather than as a stream error.
        mBaseInputStreamException = new IOException("The object is closed");

        try {
            if (mBaseInputStream != null) {
                mBaseInputStream.close();
            }
        } catch (IOException e) {
        }

        try {
            if (mBaseOutputStream != null) {
                mBaseOutputStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Result of getInformation. Its constructor is package-private, so only code in this package
     * creates instances.
     */
    public static class EMSRInformation 
    {
        public final String name;
        public final String version;
        public final String serial;
        
        EMSRInformation(String name, String version, String serial)
        {
        	this.name = name;
        	this.version = version;
        	this.serial = serial;
        }
        
        @Override
        public String toString()
        {
        	return "EMSRInformation[name=" + name + ",version=" + version + ",serial=" + serial + "]";
        }
    }

    /**
     * Result of getKeyInformation; created the same way as EMSRInformation.
     */
    public static class EMSRKeyInformation 
    {
        public final boolean tampered;
        public final int version;
        
        EMSRKeyInformation(boolean tampered, int version)
        {
        	this.tampered = tampered;
        	this.version = version;
        }
        
        @Override
        public String toString()
        {
        	return "EMSRKeyInformation[tampered=" + tampered + ",version=" + version + "]";
        }
    }

    /**
     * Static, so one setDebug call affects every instance.
     */
    private static boolean sDebug = false;

    /**
     * Controls debugging of controller commands.
     * 
     * @param debug
     *            enable/disable debugging
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    private void debug(String tag) {
        if (sDebug) {
              System.out.println(tag);
        }
    }

    /**
     * Logs a tagged hex dump of the given byte range, only when debugging is on.
     */
    private void debug(String tag, byte[] buff, int offset, int size) {
        if (sDebug) {
            String str = tag + byteArrayToHexString(buff, offset, size) + "(" + size + ")";
            debug(str);
        }
    }

    /**
     * Receives byte[] and converts every byte to its uppercase hexadecimal
     * string separated by a space character.
     *
     * @param buff byte[] to be converted to String.
     * @return A String representation of the byte[].
     */
    private static final String byteArrayToHexString(byte[] buff, int offset, int size) 
    {
        char[] byte2char = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

        // Three chars per byte: two hex digits and a space. For example, {0x1F, 0xA0} gives "1F A0
        // " with a trailing space, and a size of 0 gives "".
        char[] buff2 = new char[size * 3];
        int idx = 0;
        for (int i = 0; i != size; i++) {
            byte b = buff[offset + i];

            // Masking after the shift is needed because bytes are signed: 0xA0 is -96, -96 >> 4 is
            // -6, and -6 & 0x0F is 10, which maps to 'A'.
            int c = (b >> 4) & 0x0F;
            buff2[idx++] = byte2char[c];

            c = b & 0x0F;
            buff2[idx++] = byte2char[c];

            buff2[idx++] = ' ';
        }

        return new String(buff2, 0, idx);
    }

    private static final String byteArrayToHexString(byte[] buff) {
        return byteArrayToHexString(buff, 0, buff.length);
    }

    /**
     * Synchronized so that whole frames from different threads are not interleaved; the flush
     * pushes the command to the device at once.
     */
    private synchronized void write(byte[] buff, int offset, int size) throws IOException {
        mBaseOutputStream.write(buff, offset, size);
        mBaseOutputStream.flush();

        if (sDebug) {
            debug("<EMSR> >> ", buff, offset, size);
        }
    }

    private int read(byte[] buff, int offset, int size) throws IOException {
        int bytesRead = mBaseInputStream.read(buff, offset, size);
        // End of stream becomes an IOException, which the background thread then records as the
        // stored failure.
        if (bytesRead == -1) {
            throw new IOException("The end of the stream is reached");
        } else if (bytesRead > 0 && sDebug) {
            debug("<EMSR> << ", buff, offset, bytesRead);
        }

        return bytesRead;
    }

    private int readByte(int timeout) throws IOException {
        // The deadline is computed once for each byte.
        long deadline = System.currentTimeMillis() + timeout;

        if (mDataQueue == null) {
            throw new IOException("The input stream is null");
        }

        // Bytes already queued are still returned after a failure; the stored exception is thrown
        // only once the queue is empty.
        while (mDataQueue.isEmpty()) {
            if (mBaseInputStreamException != null) {
                throw mBaseInputStreamException;
            }

            if (deadline < System.currentTimeMillis()) {
                throw new IOException("Timeout");
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
        }

        int b = mDataQueue.remove(0);
        // Turns the signed Byte into the range 0..255.
        return b & 0xFF;
    }

    /**
     * Transmits EMSR data.
     * @param command EMSR command.
     * @return returns the full response packet.
     * @throws IOException 
     */
    public byte[] transmitEMSR(byte[] command) throws IOException 
    {
        // Reads exactly one response frame; it does not check that the response belongs to this
        // command. Example: 02 01 00 03 followed by three data bytes is returned as all seven
        // bytes.
        write(command, 0, command.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int command1 = readByte(DEFAULT_TIMEOUT);
        out.write(command1);

        int command2 = readByte(DEFAULT_TIMEOUT);
        out.write(command2);

        int dataLength = readByte(DEFAULT_TIMEOUT);
        out.write(dataLength);

        int tmp = readByte(DEFAULT_TIMEOUT);
        out.write(tmp);

        // Big-endian length: bytes 0x01 and 0x2C give 300 data bytes.
        dataLength = (dataLength << 8) + tmp;
        for (int i = 0; i < dataLength; i++) 
        {
            tmp = readByte(DEFAULT_TIMEOUT);
            out.write(tmp);
        }

        return out.toByteArray();
    }

    private byte[] transmitEMSR(int command1, byte[] data) throws EMSRException, IOException 
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command1);
        out.write(STATUS_EMSR_OFFSET);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these two writes give the
        // big-endian length; for example, 300 is written as 0x01, 0x2C.
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data);
        
        byte[] responseBuffer = transmitEMSR(out.toByteArray());

        // A status of zero means success; any other value becomes the exception's status code.
        int statusCode = responseBuffer[1] & 0xFF;
        if (statusCode != 0) 
        {
            throw new EMSRException(statusCode);
        }

        // Compares the length declared in the header with the bytes actually held, then copies out
        // the payload after the 4-byte header.
        int responseLength = ((responseBuffer[2] & 0xFF) << 8) + (responseBuffer[3] & 0xFF);
        if (responseLength != responseBuffer.length - 4) 
        {
            throw new IOException("Invalid packet content");
        }

        byte[] response = new byte[responseLength];
        System.arraycopy(responseBuffer, 4, response, 0, responseLength);
        return response;
    }

    private byte[] transmitEMSR(int command1, int command2, byte[] data) throws EMSRException, IOException 
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sub-command byte goes first in the payload, so the frame data is command2 followed
        // by data.
        out.write(command2);
        out.write(data);
        return transmitEMSR(command1, out.toByteArray());
    }

    private byte[] transmitEMSR(int command1, int command2) throws EMSRException, IOException 
    {
        return transmitEMSR(command1, command2, new byte[0]);
    }

    public synchronized void enable() throws EMSRException, IOException {
        // Sub-command 0x01 with argument 1 turns the device on; disable sends the same sub-command
        // with 0.
        transmitEMSR(0x51, 0x01, new byte[]{0x01});
    }
    
    public synchronized void disable() throws EMSRException, IOException {
        transmitEMSR(0x51, 0x01, new byte[]{0x00});
    }

    /**
    * Returns the EMSR information.
    * @return EMSR information object of type {@link EMSRInformation}
    */
    public synchronized EMSRInformation getInformation() throws EMSRException, IOException {
        byte[] data = transmitEMSR(0x01, 0x01);

        // The name is taken from the first 16 payload bytes, trimmed. The version comes from bytes
        // 18 and 19, e.g. 2 and 5 give "2.5".
        String name = new String(data, 0, 16).trim();
        String version = (data[18] & 0xFF) + "." + (data[19] & 0xFF);
        // The serial comes from a second request and is the hex dump of its payload.
        String serial = byteArrayToHexString(transmitEMSR(0x02, 0x0C));

        return new EMSRInformation(name, version, serial);
    }

    /**
     * Returns information for the stored encryption key.
     * @param key stored encryption key ID
     * @return return EMSR key information object of type {@link EMSRKeyInformation}
     * @throws EMSRException
     * @throws IOException 
     */
    public synchronized EMSRKeyInformation getKeyInformation(int key) throws EMSRException, IOException 
    {
        byte[] data = transmitEMSR(0x51, 0x28, new byte[]{(byte) key});

        // A nonzero first byte marks the key as tampered. Bytes 2 to 5 form a big-endian version,
        // e.g. 00 00 01 02 gives 258.
        boolean tampered = (data[0] != 0);
        int version = (((data[2] & 0xFF) << 24) + ((data[3] & 0xFF) << 16)) 
                + (((data[4] & 0xFF) << 8) + (data[5] & 0xFF));

        return new EMSRKeyInformation(tampered, version);
    }

    /**
     * Loads an encryption key.
     * @param data 
     * @throws EMSRException
     * @throws IOException 
     */
    public synchronized void loadKey(byte[] data) throws EMSRException, IOException {
        // The bytes become the whole payload with no sub-command byte added, so the caller must
        // supply the sub-command together with the key material.
        transmitEMSR(0x51, data);
    }

    /**
     * Sets the type of encryption to be used.
     * @param type encryption algorithm
     * @throws EMSRException
     * @throws IOException 
     */
    public synchronized void setEncryptionType(int type) throws EMSRException, IOException {
        transmitEMSR(0x51, 0x31, new byte[]{(byte) type});
    }

    /**
     * Test EMSR.
     * @param timeout 
     * @return result
     * @throws EMSRException
     * @throws IOException 
     */
    public synchronized int test(int timeout) throws EMSRException, IOException 
    {
        byte[] result = null;

        long timeLimit = System.currentTimeMillis() + timeout;

        // Enables the device, then polls with sub-command 0x02 until a poll succeeds;
        // STATUS_EMSR_NO_DATA means keep waiting.
        transmitEMSR(0x51, 0x01, new byte[]{0x01});

        // The deadline is checked only between polls, and each poll can wait up to DEFAULT_TIMEOUT
        // per response byte, so the call can run past timeout.
        while (timeLimit >= System.currentTimeMillis()) 
        {
            try 
            {
                transmitEMSR(0x51, 0x02);
            } 
            catch (EMSRException e) 
            {
                if (e.getStatusCode() != STATUS_EMSR_NO_DATA) 
                {
                    // Any other status leaves this method at once, without the disable step below.
                    throw e;
                }

                continue;
            }

            // After a successful poll, sub-command 0x04 fetches the result.
            result = transmitEMSR(0x51, 0x04);
            break;
        }

        // Disables the device again on the normal path, whether or not a result arrived.
        transmitEMSR(0x51, 0x01, new byte[]{0x00});

        // No result before the deadline, or an empty one, is reported as STATUS_EMSR_NO_DATA;
        // otherwise the first byte is returned unsigned.
        if (result == null || result.length == 0) 
        {
            throw new EMSRException(STATUS_EMSR_NO_DATA);
        }

        return result[0] & 0xFF;
    }

    /**
     * Reads data from the card.
     * @param mode
     * @return tracks data
     * @throws EMSRException
     * @throws IOException 
     */
    public synchronized byte[] readCardData(int mode) throws EMSRException, IOException 
    {
        // The mode flags are sent as one byte and the payload is returned without the frame
        // header.
        return transmitEMSR(0x51, 0x22, new byte[]{(byte) mode});
    }
}
