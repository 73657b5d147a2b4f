// Stand-in for the myPOS Smart SDK (outside code): a payment request for the myPOS app.
package com.mypos.smartsdk;

public class MyPOSPayment {
    final double productAmount;
    final Currency currency;
    final String foreignTransactionId;
    final boolean fixedPinpad;

    private MyPOSPayment(Builder b) {
        productAmount = b.amount;
        currency = b.currency;
        foreignTransactionId = b.foreignTransactionId;
        fixedPinpad = b.fixedPinpad;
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

    public static class Builder {
        private double amount;
        private Currency currency = Currency.EUR;
        private String foreignTransactionId;
        private boolean fixedPinpad;

        public Builder productAmount(double amount) {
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

        public MyPOSPayment build() {
            return new MyPOSPayment(this);
        }
    }
}
