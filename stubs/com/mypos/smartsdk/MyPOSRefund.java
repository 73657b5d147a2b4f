// Stand-in for the myPOS Smart SDK (outside code): a refund request for the myPOS app.
package com.mypos.smartsdk;

public class MyPOSRefund {
    final double refundAmount;
    final Currency currency;
    final String foreignTransactionId;
    final boolean fixedPinpad;

    private MyPOSRefund(Builder b) {
        refundAmount = b.amount;
        currency = b.currency;
        foreignTransactionId = b.foreignTransactionId;
        fixedPinpad = b.fixedPinpad;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private double amount;
        private Currency currency = Currency.EUR;
        private String foreignTransactionId;
        private boolean fixedPinpad;

        public Builder refundAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String id) {
            this.foreignTransactionId = id;
            return this;
        }

        public Builder fixedPinpad(boolean fixedPinpad) {
            this.fixedPinpad = fixedPinpad;
            return this;
        }

        public MyPOSRefund build() {
            return new MyPOSRefund(this);
        }
    }
}
