// Stand-in for the myPOS Smart SDK (outside code): what a payment and a refund request for the myPOS app share.
package com.mypos.smartsdk;

abstract class MyPOSRequest {
    final double amount;
    final Currency currency;
    final String foreignTransactionId;
    final boolean fixedPinpad;

    MyPOSRequest(Builder<?> b) {
        amount = b.amount;
        currency = b.currency;
        foreignTransactionId = b.foreignTransactionId;
        fixedPinpad = b.fixedPinpad;
    }

    abstract static class Builder<B extends Builder<B>> {
        double amount;
        private Currency currency = Currency.EUR;
        private String foreignTransactionId;
        private boolean fixedPinpad;

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        public B currency(Currency currency) {
            this.currency = currency;
            return self();
        }

        public B foreignTransactionId(String id) {
            this.foreignTransactionId = id;
            return self();
        }

        public B fixedPinpad(boolean fixedPinpad) {
            this.fixedPinpad = fixedPinpad;
            return self();
        }
    }
}
