// Stand-in for the Sylavex client SDK (outside code): currency of a transaction.
package com.sylavex.common.client.model;

public class Currency {
    private final String alpha;
    private final int fraction;
    private final int code;

    public Currency(String alpha, int fraction, int code) {
        this.alpha = alpha;
        this.fraction = fraction;
        this.code = code;
    }

    public String getAlpha() {
        return alpha;
    }

    public int getFraction() {
        return fraction;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return alpha + "(" + code + ")";
    }
}
