// Stand-in for the Sylavex client SDK (outside code).
package com.sylavex.common.client.model;

public enum TransactionType {
    DEBIT,
    CREDIT
}
