/* Stand-in for the Brother label printer SDK: print settings of a QL label printer. */
package com.brother.sdk.lmprinter.setting;

import com.brother.sdk.lmprinter.PrinterModel;

/**
 * Values are only stored, never read, unlike the SDK, where these set label size, cutting and
 * orientation.
 */
public class QLPrintSettings implements PrintImageSettings {

    public enum LabelSize {DieCutW62H29, RollW62}

    private final PrinterModel model;
    private LabelSize labelSize;
    private boolean autoCut;
    private boolean cutAtEnd;
    private String workPath;
    private Orientation orientation;

    public QLPrintSettings(PrinterModel model) {
        this.model = model;
    }

    public void setLabelSize(LabelSize labelSize) {
        this.labelSize = labelSize;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    public void setCutAtEnd(boolean cutAtEnd) {
        this.cutAtEnd = cutAtEnd;
    }

    public void setWorkPath(String workPath) {
        this.workPath = workPath;
    }

    public void setPrintOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
