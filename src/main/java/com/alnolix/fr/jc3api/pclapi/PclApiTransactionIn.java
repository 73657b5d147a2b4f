/*
 * Holds, as text, the payment fields that JC3ApiInterfacePclPayment copies from a C3 command
 * before it passes them to pclServiceDoTransaction. Each field is stored by its setter and
 * returned unchanged by its getter. No value is checked, trimmed or converted, so a field that was
 * never set stays null and goes to the transaction as null.
 */
package com.alnolix.fr.jc3api.pclapi;

/**
 * Input of a PCL payment transaction (C3 fields as text).
 */
public class PclApiTransactionIn {
	protected String amount_;
	protected String terminalNumber_;
	protected String currencyCode_;
	protected String operation_;
	protected String authorizationType_;
	protected String ctrlCheque_;
	protected String userData1_;

	public String getAmount() {
		return amount_;
	}

	public void setAmount(String amount) {
		amount_ = amount;
	}

	public String getTerminalNumber() {
		return terminalNumber_;
	}

	public void setTerminalNumber(String terminalNumber) {
		terminalNumber_ = terminalNumber;
	}

	public String getCurrencyCode() {
		return currencyCode_;
	}

	public void setCurrencyCode(String currencyCode) {
		currencyCode_ = currencyCode;
	}

	public String getOperation() {
		return operation_;
	}

	public void setOperation(String operation) {
		operation_ = operation;
	}

	public String getAuthorizationType() {
		return authorizationType_;
	}

	public void setAuthorizationType(String authorizationType) {
		authorizationType_ = authorizationType;
	}

	public String getCtrlCheque() {
		return ctrlCheque_;
	}

	public void setCtrlCheque(String ctrlCheque) {
		ctrlCheque_ = ctrlCheque;
	}

	public String getUserData1() {
		return userData1_;
	}

	public void setUserData1(String userData1) {
		userData1_ = userData1;
	}
}
