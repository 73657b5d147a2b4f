/*
 * Plain holder for one text row of the ticket preview: its alignment, styles, a default text size
 * and a PrinterReader.
 */
package fr.zalritia.commons.graphics.view.ticketPreview;

import java.util.List;

import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

/** A text line of the ticket preview, with its alignment and styles. */
public class ItemLineDH {
    /**
     * The only non-final field, so the text can be replaced after construction.
     */
    String str;
    final JsonWrapperReader.TextAlign align;
    final List<JsonWrapper.TextStyle> styles;
    final int defaultTextSize;
    final PrinterReader printerReader;

    public ItemLineDH(String str, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> styles, int defaultTextSize, PrinterReader printerReader) {
        this.str = str;
        this.align = align;
        this.styles = styles;
        this.defaultTextSize = defaultTextSize;
        this.printerReader = printerReader;
    }
}
