package com.alnolix.fr.jc3api;

import java.util.Currency;

/**
 * The simple C3 API: initialisation, version, purchase, refund and cancellation, each answered
 * by a JC3ApiC3RspnLite; getFullInterface gives the whole API.
 */
public interface JC3ApiInterfaceLite {
	JC3ApiC3RspnLite initialize(String operatingParameters);
	JC3ApiC3RspnLite getVersion(String operatingParameters);
	JC3ApiC3RspnLite purchase(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID);
	JC3ApiC3RspnLite refund(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID);
	JC3ApiC3RspnLite cancel(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID);
	boolean halt();
	JC3ApiInterface getFullInterface();
}
