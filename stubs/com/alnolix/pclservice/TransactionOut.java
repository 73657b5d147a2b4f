/* Stand-in for the terminal maker's PCL service SDK (outside code): output of a PCL payment transaction, empty until a terminal answers. */
package com.alnolix.pclservice;

public class TransactionOut {
    private String amount = "";
    private String c3Error = "";
    private String currencyCode = "";
    private String terminalNumber = "";
    private String userData = "";
    private String FFU = "";
    private String cCardType = "";

    public String getAmount() { return amount; }
    public String getC3Error() { return c3Error; }
    public String getCurrencyCode() { return currencyCode; }
    public String getTerminalNumber() { return terminalNumber; }
    public String getUserData() { return userData; }
    public String getFFU() { return FFU; }
}
