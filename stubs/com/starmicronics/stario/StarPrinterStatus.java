/* Stand-in for the Star Micronics StarIO SDK: printer status flags read around a job. */
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
