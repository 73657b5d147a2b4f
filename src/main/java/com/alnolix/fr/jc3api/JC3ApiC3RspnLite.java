package com.alnolix.fr.jc3api;

/**
 * The main results of a C3 response, as given by the simple API (JC3ApiInterfaceLite).
 */
public interface JC3ApiC3RspnLite {
	boolean isApproved();
	boolean isInitApproved();
	String getErrorCode();
	String getResponseCode();
	String getStrError();
	String getCustomerTicket();
	String getMerchantTicket();
	String getAmount();
	String getCurrency();
	JC3ApiConstants.C3CardTypes getCardType();
	String getAuthorizationNumber();
	String getReferenceData();
	String getPAN();
	String getExpiryDate();
	String getTransactionDate();
	String getTransactionTime();
	String getTokenOffline();
	String getTokenCRM();
	String getPaymentID();
	JC3ApiC3RspnExt getFullRspn();
}
