/* Stand-in for the terminal maker's PCL service SDK (outside code): output of a PCL payment transaction, empty until a terminal answers (the PCL service fills it). */
package com.alnolix.pclservice;

public class TransactionOut {
    String amount = "";
    String c3Error = "";
    String currencyCode = "";
    String terminalNumber = "";
    private String userData = "";
    private String FFU = "";
    private byte[] cCardType = new byte[0];

    public String getAmount() { return amount; }
    public String getC3Error() { return c3Error; }
    public String getCurrencyCode() { return currencyCode; }
    public String getTerminalNumber() { return terminalNumber; }
    public String getUserData() { return userData; }
    public String getFFU() { return FFU; }
}
