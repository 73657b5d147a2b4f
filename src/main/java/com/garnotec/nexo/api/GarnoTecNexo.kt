/*
 * Public entry point for a terminal session. A caller connects by address, with or without an
 * explicit port, then logs in, pays, refunds, reverses or aborts, and logs out.
 */
package com.garnotec.nexo.api

import com.garnotec.nexo.reversal.ReversalReason

/**
 * These methods return nothing. Outcomes are reported through the GarnoTecNexoHandler callbacks.
 */
public interface GarnoTecNexo {
    public fun connect(ip: String)

    public fun connect(ip: String, port: Int)

    public fun disconnect()

    public fun isConnected(): Boolean

    public fun login()

    public fun logout()

    public fun pay(transactionId: String, amount: Int, saleReferenceId: String?)

    public fun refund(transactionId: String, amount: Int)

    public fun abortPayment(abortReason: String)

    public fun abortReversal(abortReason: String)

    public fun reverse(transactionId: String, reversalReason: ReversalReason)
}
