// Stand-in for the myPOS Smart SDK (outside code): a refund request for the myPOS app.
package com.mypos.smartsdk;

public class MyPOSRefund extends MyPOSRequest {

    private MyPOSRefund(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends MyPOSRequest.Builder<Builder> {
        public Builder refundAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public MyPOSRefund build() {
            return new MyPOSRefund(this);
        }
    }
}
