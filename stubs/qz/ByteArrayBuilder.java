/*
 * Stand-in for qz.ByteArrayBuilder of the QZ Tray printing library (not served by Maven
 * Central): a growable byte buffer, only the members the app calls.
 */
package qz;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuilder {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ByteArrayBuilder append(byte[] bytes) {
        if (bytes != null) {
            buffer.write(bytes, 0, bytes.length);
        }
        return this;
    }

    public byte[] getByteArray() {
        return buffer.toByteArray();
    }
}
