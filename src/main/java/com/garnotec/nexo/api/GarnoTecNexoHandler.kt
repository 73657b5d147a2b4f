/*
 * Client callbacks for the outcomes of GarnoTecNexo calls. These cover connection and
 * disconnection results, standalone errors, and one completion per operation. The nine operation
 * and error callbacks match ResponseDispatcherListener one for one; only the two connection
 * callbacks are added here.
 */
package com.garnotec.nexo.api

import com.garnotec.nexo.display.DisplayNexoResponse
import com.garnotec.nexo.login.LoginNexoResponse
import com.garnotec.nexo.logout.LogoutNexoResponse
import com.garnotec.nexo.payment.PaymentNexoResponse
import com.garnotec.nexo.reversal.ReversalNexoResponse

interface GarnoTecNexoHandler {

    fun onConnectionCompleted(isSuccessful: Boolean)

    fun onDisconnectionCompleted(isSuccessful: Boolean)

    fun onError(error: ErrorEvent)

    /**
     * A completion carries either the response with a null error, or a null response with the error.
     */
    fun onLoginCompleted(loginNexoResponse: LoginNexoResponse?, error: ErrorEvent?)

    fun onLogoutCompleted(logoutNexoResponse: LogoutNexoResponse?, error: ErrorEvent?)

    fun onDisplayCompleted(displayNexoResponse: DisplayNexoResponse?, error: ErrorEvent?)

    /**
     * Abort outcomes carry only a success flag and an optional error, not a response object.
     */
    fun onPaymentAborted(isSuccessful: Boolean, error: ErrorEvent?)

    fun onReversalAborted(isSuccessful: Boolean, error: ErrorEvent?)

    fun onPaymentCompleted(paymentNexoResponse: PaymentNexoResponse?, error: ErrorEvent?)

    fun onReversalCompleted(reversalNexoResponse: ReversalNexoResponse?, error: ErrorEvent?)

    /**
     * Refund results reuse PaymentNexoResponse rather than a type of their own.
     */
    fun onRefundCompleted(paymentNexoResponse: PaymentNexoResponse?, error: ErrorEvent?)

}
