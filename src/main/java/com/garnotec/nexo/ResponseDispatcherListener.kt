package com.garnotec.nexo

import com.garnotec.nexo.api.ErrorEvent
import com.garnotec.nexo.display.DisplayNexoResponse
import com.garnotec.nexo.login.LoginNexoResponse
import com.garnotec.nexo.logout.LogoutNexoResponse
import com.garnotec.nexo.payment.PaymentNexoResponse
import com.garnotec.nexo.reversal.ReversalNexoResponse

/**
 * Internal counterpart of GarnoTecNexoHandler without the connection callbacks. Each completion
 * carries either its response with a null ErrorEvent, or a null response with the ErrorEvent.
 */
internal interface ResponseDispatcherListener {

    fun onError(error: ErrorEvent)

    fun onLoginCompleted(loginNexoResponse: LoginNexoResponse?, error: ErrorEvent?)

    fun onLogoutCompleted(logoutNexoResponse: LogoutNexoResponse?, error: ErrorEvent?)

    fun onDisplayCompleted(displayNexoResponse: DisplayNexoResponse?, error: ErrorEvent?)

    fun onPaymentAborted(isSuccessful: Boolean, error: ErrorEvent?)

    fun onReversalAborted(isSuccessful: Boolean, error: ErrorEvent?)

    fun onPaymentCompleted(paymentNexoResponse: PaymentNexoResponse?, error: ErrorEvent?)

    fun onReversalCompleted(reversalNexoResponse: ReversalNexoResponse?, error: ErrorEvent?)

    /**
     * Refunds reuse PaymentNexoResponse rather than having a type of their own.
     */
    fun onRefundCompleted(paymentNexoResponse: PaymentNexoResponse?, error: ErrorEvent?)

}
