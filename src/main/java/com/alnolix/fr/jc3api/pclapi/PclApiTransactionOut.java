/*
 * Receives, as text, the fields that pclServiceDoTransaction writes back after a PCL transaction.
 * JC3ApiInterfacePclPayment then copies the amount, currency, C3 error, terminal number and user
 * data into its C3 response. The fields only hold values and convert nothing, so a field the
 * transaction does not set stays null.
 */
package com.alnolix.fr.jc3api.pclapi;

/**
 * Output of a PCL payment transaction (C3 fields as text).
 */
public class PclApiTransactionOut {
	protected String amount_;
	protected String c3Error_;
	protected String currencyCode_;
	protected String terminalNumber_;
	protected String userData1_;
	protected String privateData_;

	public String getAmount() {
		return amount_;
	}

	public void setAmount(String amount) {
		amount_ = amount;
	}

	public String getC3Error() {
		return c3Error_;
	}

	public void setC3Error(String c3Error) {
		c3Error_ = c3Error;
	}

	public String getCurrencyCode() {
		return currencyCode_;
	}

	public void setCurrencyCode(String currencyCode) {
		currencyCode_ = currencyCode;
	}

	public String getTerminalNumber() {
		return terminalNumber_;
	}

	public void setTerminalNumber(String terminalNumber) {
		terminalNumber_ = terminalNumber;
	}

	public String getUserData1() {
		return userData1_;
	}

	public void setUserData1(String userData1) {
		userData1_ = userData1;
	}

	public String getPrivateData() {
		return privateData_;
	}

	public void setPrivateData(String privateData) {
		privateData_ = privateData;
	}
}
