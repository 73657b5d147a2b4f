/*
 * Stand-in for the Star Micronics StarIO Extension SDK (StarIoExt): its command builders write
 * plain ESC/POS (text, ESC ! sizes, ESC E, ESC -, ESC a, GS v 0 raster images, GS V cut,
 * ESC p drawer pulse) whatever the emulation, and the display builder a clear (0x0C) and text.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class StarIoExt {

    public enum Emulation {StarPRNT, StarLine, StarGraphic, StarDotImpact, EscPos, EscPosMobile}

    public enum DisplayModel {SCD222}

    /**
     * The emulation is ignored: this stub always builds ESC/POS bytes, while the real SDK writes
     * each emulation's own commands.
     */
    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        return new EscPosBuilder();
    }

    public static IDisplayCommandBuilder createDisplayCommandBuilder(DisplayModel model) {
        return new DisplayBuilder();
    }

    private static class EscPosBuilder implements ICommandBuilder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void put(int... bytes) {
            for (int b : bytes) {
                out.write(b);
            }
        }

        @Override public void beginDocument() { put(0x1B, '@'); }
        @Override public void endDocument() { }
        @Override public byte[] getCommands() { return out.toByteArray(); }
        @Override public void append(byte[] data) { out.write(data, 0, data.length); }
        @Override public void appendLineFeed() { put('\n'); }
        @Override public void appendPeripheral(PeripheralChannel channel) { put(0x1B, 'p', channel == PeripheralChannel.No1 ? 0 : 1, 25, 125); }
        /**
         * Writes nothing in this stub, while the real builder emits a code page command.
         */
        @Override public void appendCodePage(CodePageType codePage) { }
        @Override public void appendInternational(InternationalType international) { put(0x1B, 'R', international == InternationalType.France ? 1 : 0); }
        @Override public void appendMultiple(int width, int height) { put(0x1D, '!', ((Math.max(1, width) - 1) << 4) | (Math.max(1, height) - 1)); }
        @Override public void appendEmphasis(boolean emphasis) { put(0x1B, 'E', emphasis ? 1 : 0); }
        @Override public void appendUnderLine(boolean underLine) { put(0x1B, '-', underLine ? 1 : 0); }
        @Override public void appendCutPaper(CutPaperAction action) { put(0x1D, 'V', action == CutPaperAction.FullCut || action == CutPaperAction.FullCutWithFeed ? 0 : 1); }
        @Override public void appendAlignment(AlignmentPosition position) { put(0x1B, 'a', position.ordinal()); }
        @Override public void appendBitmap(Bitmap bitmap, boolean diffusion) { appendBitmapWithAlignment(bitmap, diffusion, bitmap.getWidth(), false, AlignmentPosition.Left); }

        /**
         * In this stub diffusion and bothScale are ignored and pixels are only thresholded, while
         * the real SDK can dither the image when diffusion is true.
         */
        @Override
        public void appendBitmapWithAlignment(Bitmap bitmap, boolean diffusion, int width, boolean bothScale, AlignmentPosition position) {
            appendAlignment(position);
            int w = Math.min(bitmap.getWidth(), width > 0 ? width : bitmap.getWidth());
            int h = bitmap.getHeight();
            int row = (w + 7) / 8;
            put(0x1D, 'v', '0', 0, row % 256, row / 256, h % 256, h / 256);
            int[] pixels = new int[bitmap.getWidth()];
            byte[] line = new byte[row];
            for (int y = 0; y < h; y++) {
                java.util.Arrays.fill(line, (byte) 0);
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                for (int x = 0; x < w; x++) {
                    int p = pixels[x];
                    if (Color.alpha(p) > 127 && (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 < 127) {
                        line[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                out.write(line, 0, row);
            }
        }
    }

    private static class DisplayBuilder implements IDisplayCommandBuilder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        @Override public void appendClearScreen() { out.write(0x0C); }
        @Override public void appendInternational(InternationalType international) { }
        @Override public void append(byte[] data) { out.write(data, 0, data.length); }
        @Override public byte[] getPassThroughCommands() { return out.toByteArray(); }
    }
}
