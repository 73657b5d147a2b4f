/* Stand-in for the Star Micronics StarIO Extension SDK: builds a print job's bytes. */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

public interface ICommandBuilder {

    enum PeripheralChannel {No1, No2}

    /**
     * The StarIO Extension SDK has many more code pages here, and many more countries in
     * InternationalType below.
     */
    enum CodePageType {CP437, CP858, UTF8}

    enum InternationalType {USA, France}

    enum CutPaperAction {FullCut, PartialCut, FullCutWithFeed, PartialCutWithFeed}

    enum AlignmentPosition {Left, Center, Right}

    void beginDocument();

    void endDocument();

    byte[] getCommands();

    void append(byte[] data);

    void appendLineFeed();

    void appendPeripheral(PeripheralChannel channel);

    void appendCodePage(CodePageType codePage);

    void appendInternational(InternationalType international);

    void appendMultiple(int width, int height);

    void appendEmphasis(boolean emphasis);

    void appendUnderLine(boolean underLine);

    void appendCutPaper(CutPaperAction action);

    void appendAlignment(AlignmentPosition position);

    void appendBitmap(Bitmap bitmap, boolean diffusion);

    void appendBitmapWithAlignment(Bitmap bitmap, boolean diffusion, int width, boolean bothScale, AlignmentPosition position);
}
