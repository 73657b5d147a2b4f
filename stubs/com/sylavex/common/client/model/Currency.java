/*
 * Stand-in for the payment SDK's currency (outside code): symbol, number of decimals and ISO 4217
 * numeric code.
 */
package com.sylavex.common.client.model;

public class Currency {

    private final String symbol;
    private final int decimals;
    private final int code;

    public Currency(String symbol, int decimals, int code) {
        this.symbol = symbol;
        this.decimals = decimals;
        this.code = code;
    }

}
