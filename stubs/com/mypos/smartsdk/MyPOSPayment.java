// Stand-in for the myPOS Smart SDK (outside code): a payment request for the myPOS app.
package com.mypos.smartsdk;

public class MyPOSPayment extends MyPOSRequest {

    private MyPOSPayment(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isMotoTransaction() {
        return false;
    }

    public boolean isGiftCardTransaction() {
        return false;
    }

    public static class Builder extends MyPOSRequest.Builder<Builder> {
        public Builder productAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public MyPOSPayment build() {
            return new MyPOSPayment(this);
        }
    }
}
