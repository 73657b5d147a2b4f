// Stand-in for the Sylavex client SDK (outside code).
package com.sylavex.common.client.model;

public class TransactionRequest {
    private final TransactionType transactionType;
    private final long amount;
    private final Currency currency;
    private final boolean localMode;
    private final String merchantTransactionId;

    public TransactionRequest(TransactionType transactionType, long amount, Currency currency, boolean localMode, String merchantTransactionId) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.localMode = localMode;
        this.merchantTransactionId = merchantTransactionId;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public long getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isLocalMode() {
        return localMode;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }
}
