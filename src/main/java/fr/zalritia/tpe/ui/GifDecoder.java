/*
 * Decodes a whole GIF held in memory into screen-sized ARGB bitmaps, one per image block, each
 * paired with a display delay in milliseconds. read copies the stream into a byte array, and
 * decode walks it with the shared cursor pos. The helpers u8, u16, colorTable and subBlocks all
 * advance that cursor, so they must be called in file order. A graphic control extension sets the
 * delay, disposal and transparency for the next image only. Each image's LZW data is expanded by
 * lzw, drawn onto a persistent canvas, captured as a Bitmap and then disposed. Any exception stops
 * decoding but keeps the frames already added.
 */
package fr.zalritia.tpe.ui;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Décode un GIF (87a/89a) en images complètes, chacune avec sa durée d'affichage en ms.
 */
public class GifDecoder {

    /**
     * Both lists grow together, one entry each per decoded image, so index i in one matches index
     * i in the other.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    /**
     * Whole file contents, with pos as the read cursor shared by every reader helper.
     */
    private byte[] data;
    private int pos;

    /**
     * The stream is read until read returns zero or less, and only then decoded. An IOException,
     * or a RuntimeException such as an out-of-bounds index on a truncated file, is swallowed.
     * getFrameCount then tells how many images were recovered, possibly none.
     */
    public void read(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            data = out.toByteArray();
            decode();
        } catch (IOException | RuntimeException e) {
            // Les images décodées avant l'erreur sont gardées.
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int i) {
        return frames.get(i);
    }

    /**
     * Never zero or negative, since decode replaces such delays with 100.
     */
    public int getDelay(int i) {
        return delays.get(i);
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    /**
     * Little-endian, because the left operand is read first: bytes 0x2C 0x01 give 300.
     */
    private int u16() {
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] table = new int[size];
        // Three bytes (red, green, blue) are packed into an opaque ARGB int, so FF 80 00 gives
        // 0xFFFF8000.
        for (int i = 0; i < size; i++) table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        return table;
    }

    /**
     * Each sub-block starts with a length byte and a zero length ends the chain, leaving pos just
     * past that terminator.
     */
    private byte[] subBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = u8()) > 0) {
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    private void decode() {
        // 13 bytes is the header plus the logical screen descriptor. The version bytes at 3 to 5
        // are skipped by starting at 6.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') return;
        pos = 6;
        int width = u16(), height = u16();
        int packed = u8();
        int background = u8();
        // Pixel aspect ratio, read only to move past it.
        u8();
        // The low three bits give 2^(n+1) entries, so n=7 gives 2<<7 = 256.
        int[] global = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
        // The canvas is kept across images, so each frame is drawn over what earlier frames left.
        int[] canvas = new int[width * height];
        // Values used when an image has no graphic control extension before it.
        int delay = 100, disposal = 0, transparent = -1;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) break;
            if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) {
                    byte[] gce = subBlocks();
                    // In the packed byte, bits 2 to 4 hold the disposal method and bit 0 the
                    // transparency flag.
                    disposal = (gce[0] >> 2) & 7;
                    // The delay is stored in hundredths of a second, so 0x05 0x00 becomes 50 ms.
                    delay = ((gce[1] & 0xFF) | ((gce[2] & 0xFF) << 8)) * 10;
                    transparent = (gce[0] & 1) != 0 ? gce[3] & 0xFF : -1;
                } else {
                    subBlocks();
                }
            } else if (block == 0x2C) {
                int x = u16(), y = u16(), w = u16(), h = u16();
                int flags = u8();
                // A local table replaces the global one for this image only. When neither table
                // exists, table is null and every pixel is skipped.
                int[] table = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : global;
                boolean interlaced = (flags & 0x40) != 0;
                int minCodeSize = u8();
                // The output holds exactly w*h indexes, and any indexes not decoded stay 0.
                byte[] indexes = lzw(subBlocks(), minCodeSize, w * h);
                // For disposal 3 the canvas is copied before drawing, so it can be restored after
                // the frame is emitted.
                int[] previous = disposal == 3 ? canvas.clone() : null;
                for (int i = 0; i < w * h; i++) {
                    // i/w is the row in transmission order, which interlaced images map to the
                    // real row.
                    int row = interlaced ? interlacedRow(i / w, h) : i / w;
                    int cx = x + i % w, cy = y + row;
                    int index = indexes[i] & 0xFF;
                    // Skipped pixels leave the canvas as it was, which is how earlier frames show
                    // through transparency.
                    if (cx >= width || cy >= height || index == transparent || table == null || index >= table.length) continue;
                    canvas[cy * width + cx] = table[index];
                }
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                // A zero delay becomes 100 ms.
                delays.add(delay <= 0 ? 100 : delay);
                if (disposal == 2) {
                    // Only this image's rectangle is cleared, clipped to the screen. It becomes 0
                    // (fully transparent) if a transparent index was set, no global table exists
                    // or the background index is out of range; otherwise it takes the global
                    // background color.
                    int bg = transparent >= 0 || global == null || background >= global.length ? 0 : global[background];
                    for (int r = y; r < Math.min(y + h, height); r++)
                        for (int c = x; c < Math.min(x + w, width); c++) canvas[r * width + c] = bg;
                } else if (previous != null) {
                    canvas = previous;
                }
                // The extension's settings applied to this image only, so they are reset here.
                delay = 100;
                disposal = 0;
                transparent = -1;
            } else {
                // Any other introducer byte stops decoding, keeping the frames already built.
                break;
            }
        }
    }

    /**
     * Ligne réelle de la n-ième ligne transmise : passes 0,8,16… puis 4,12… puis 2,6… puis 1,3…
     */
    private static int interlacedRow(int n, int h) {
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int p = 0; p < 4; p++) {
            // count is the number of rows in this pass, rounded up. For h=10 the passes hold 2, 1,
            // 2 and 5 rows, so n=2 maps to row 4.
            int count = (h - starts[p] + steps[p] - 1) / steps[p];
            if (n < count) return starts[p] + n * steps[p];
            n -= count;
        }
        // Not reached from decode, where n is always below h and the four pass counts add up to h.
        return n;
    }

    /**
     * Codes are read least-significant bit first, starting at minCodeSize+1 bits. prefix and
     * suffix form the dictionary, and each string is expanded backwards onto stack, then popped in
     * order.
     */
    private static byte[] lzw(byte[] in, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        // For minCodeSize 8, clear is 256 and end is 257, so the first free code is 258.
        int clear = 1 << minCodeSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, bytePos = 0, outPos = 0;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        while (outPos < pixelCount) {
            while (bits < codeSize) {
                // If the input runs out before the pixels are filled, the indexes decoded so far
                // are returned.
                if (bytePos >= in.length) return out;
                datum |= (in[bytePos++] & 0xFF) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            // old=-1 makes the next code be written directly, without adding a dictionary entry.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[outPos++] = suffix[code];
                old = first = code;
                continue;
            }
            int in0 = code, top = 0;
            // A code not yet defined stands for the previous string plus that string's first byte.
            // That byte is stacked first, and old's string is expanded after it.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // The width grows when next reaches 2^codeSize, for example from 9 to 10 bits at
                // 512. It stops at 12 bits, and once next reaches 4096 no entries are added until
                // a clear.
                if ((next & ((1 << codeSize) - 1)) == 0 && codeSize < 12) codeSize++;
            }
            old = in0;
            while (top > 0 && outPos < pixelCount) out[outPos++] = stack[--top];
        }
        return out;
    }
}
