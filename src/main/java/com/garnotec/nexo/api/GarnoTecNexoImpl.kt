/*
 * Connects a client-facing payment terminal API to a socket. Each call builds a nexo request from
 * the shared settings and writes it to the socket as bytes. Incoming bytes are decoded to text and
 * passed to a ResponseDispatcher, whose listener forwards each result to the handler. The mutable
 * paymentType is set by pay, refund and reverse before they send, and it goes with every received
 * message so the dispatcher can read the reply. Connection, disconnection and error events from
 * the socket are posted to the main thread through runOnMain before they reach the handler.
 */
package com.garnotec.nexo.api

import com.garnotec.nexo.BuildKonfig
import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.ResponseDispatcher
import com.garnotec.nexo.ResponseDispatcherListener
import com.garnotec.nexo.Socket
import com.garnotec.nexo.SocketEventListener
import com.garnotec.nexo.abort.AbortNexoRequest
import com.garnotec.nexo.abort.AbortNexoRequest.AbortCategory
import com.garnotec.nexo.display.DisplayNexoResponse
import com.garnotec.nexo.login.LoginNexoRequest
import com.garnotec.nexo.login.LoginNexoResponse
import com.garnotec.nexo.logout.LogoutNexoRequest
import com.garnotec.nexo.logout.LogoutNexoResponse
import com.garnotec.nexo.payment.PaymentNexoRequest
import com.garnotec.nexo.payment.PaymentNexoRequest.PaymentType
import com.garnotec.nexo.payment.PaymentNexoResponse
import com.garnotec.nexo.reversal.ReversalNexoRequest
import com.garnotec.nexo.reversal.ReversalNexoResponse
import com.garnotec.nexo.reversal.ReversalReason
import com.garnotec.nexo.socket.SocketImp
import com.garnotec.nexo.utils.logDebug
import com.garnotec.nexo.utils.logError
import com.garnotec.nexo.utils.runOnMain
import com.garnotec.nexo.utils.shutDownThreads
import com.garnotec.nexo.utils.extensions.toByteArrayRequest

internal class GarnoTecNexoImpl(
    private val settings: GarnoTecNexoSettings,
    private val garnoTecNexoHandler: GarnoTecNexoHandler
) : GarnoTecNexo, SocketEventListener {

    init {
        logDebug("Initialization of GarnoTecNexo V${BuildKonfig.SDK_VERSION}")
    }

    /**
     * Passes dispatcher results to the handler unchanged and calls it directly, without runOnMain,
     * unlike the socket event overrides further down.
     */
    private val responseDispatcherListener: ResponseDispatcherListener =
        object : ResponseDispatcherListener {
            override fun onLoginCompleted(
                loginNexoResponse: LoginNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onLoginCompleted(loginNexoResponse, error)
            }

            override fun onLogoutCompleted(
                logoutNexoResponse: LogoutNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onLogoutCompleted(logoutNexoResponse, error)
            }

            override fun onPaymentCompleted(
                paymentNexoResponse: PaymentNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onPaymentCompleted(paymentNexoResponse, error)
            }

            override fun onRefundCompleted(
                paymentNexoResponse: PaymentNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onRefundCompleted(paymentNexoResponse, error)
            }

            override fun onReversalCompleted(
                reversalNexoResponse: ReversalNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onReversalCompleted(reversalNexoResponse, error)
            }

            override fun onPaymentAborted(isSuccessful: Boolean, error: ErrorEvent?) {
                garnoTecNexoHandler.onPaymentAborted(isSuccessful, error)
            }

            override fun onReversalAborted(isSuccessful: Boolean, error: ErrorEvent?) {
                garnoTecNexoHandler.onReversalAborted(isSuccessful, error)
            }

            override fun onDisplayCompleted(
                displayNexoResponse: DisplayNexoResponse?,
                error: ErrorEvent?
            ) {
                garnoTecNexoHandler.onDisplayCompleted(displayNexoResponse, error)
            }

            override fun onError(error: ErrorEvent) {
                garnoTecNexoHandler.onError(error)
            }
        }
    /**
     * SocketImp gets this instance as its SocketEventListener, so socket events come back into the
     * onConnection, onDisconnection, onMessageReceived and onError overrides below.
     */
    private val socket: Socket = SocketImp(this)
    /**
     * Starts as NORMAL. Login, logout and the abort calls leave it unchanged, so their replies are
     * dispatched under the type set by the last pay, refund or reverse.
     */
    private var paymentType: PaymentType = PaymentType.NORMAL
    /**
     * Kotlin initialises properties in declaration order. The listener must stay declared above
     * this line, or the dispatcher would be built before the listener is assigned.
     */
    private val responseDispatcher: ResponseDispatcher =
        ResponseDispatcher(responseDispatcherListener)

    override fun connect(ip: String, port: Int) {
        socket.connect(ip, port)
    }

    override fun connect(ip: String) {
        // Falls back to DEFAULT_PORT, which is 2018.
        connect(ip, DEFAULT_PORT)
    }

    override fun disconnect() {
        socket.disconnect()
    }

    override fun isConnected(): Boolean {
        return socket.isConnected()
    }

    override fun login() {
        send(LoginNexoRequest(settings = settings))
    }

    override fun logout() {
        send(LogoutNexoRequest(settings = settings))
    }

    override fun pay(transactionId: String, amount: Int, saleReferenceId: String?) {
        paymentType = PaymentType.NORMAL
        // The amount arrives in minor units and is divided as a Double. If decimalsProportion were
        // 100, then 1250 becomes 12.5 and is sent as "12.5", and 100 is sent as "1.0".
        val parsedAmount = (amount.toDouble() / settings.currency.decimalsProportion).toString()
        send(
            PaymentNexoRequest(
                settings = settings,
                paymentType = PaymentType.NORMAL,
                transactionId = transactionId,
                amount = parsedAmount,
                saleReferenceId = saleReferenceId
            )
        )
    }

    /**
     * Same amount conversion as pay, but no saleReferenceId is passed, so the request
     * constructor's default applies.
     */
    override fun refund(transactionId: String, amount: Int) {
        paymentType = PaymentType.REFUND
        val parsedAmount = (amount.toDouble() / settings.currency.decimalsProportion).toString()
        send(
            PaymentNexoRequest(
                settings = settings,
                paymentType = PaymentType.REFUND,
                transactionId = transactionId,
                amount = parsedAmount
            )
        )
    }

    /**
     * Sends no amount; only the transaction id and the reason identify what is reversed.
     */
    override fun reverse(transactionId: String, reversalReason: ReversalReason) {
        paymentType = PaymentType.REVERSAL
        send(ReversalNexoRequest(settings, transactionId, reversalReason))
    }

    /**
     * Success is reported as soon as the bytes are written, not when a reply arrives.
     */
    override fun abortPayment(abortReason: String) {
        send(
            nexoRequest = AbortNexoRequest(settings, AbortCategory.PAYMENT, abortReason),
            onComplete = { isSuccessful, error ->
                garnoTecNexoHandler.onPaymentAborted(isSuccessful, error)
            }
        )
    }

    override fun abortReversal(abortReason: String) {
        send(
            nexoRequest = AbortNexoRequest(settings, AbortCategory.REVERSAL, abortReason),
            onComplete = { isSuccessful, error ->
                garnoTecNexoHandler.onReversalAborted(isSuccessful, error)
            }
        )
    }

    private fun send(
        nexoRequest: NexoRequest,
        onComplete: ((isSuccessful: Boolean, error: ErrorEvent?) -> Unit)? = null
    ) {
        // When there is no connection, nothing is written and onComplete is never called. Abort
        // callers then get only the NOT_CONNECTED error, posted to the main thread through
        // onError.
        if (!socket.isConnected()) {
            logError("Socket is null. Please connect before send request")
            onError(ErrorEvent.NOT_CONNECTED)
            return
        }
        val stringRequest = nexoRequest.stringRequest
        logDebug("Request : $stringRequest")
        socket.write(stringRequest.toByteArrayRequest())
        // Only the abort calls pass onComplete. It runs after write returns and is posted to the
        // main thread with success true and no error.
        if (onComplete != null) {
            runOnMain {
                onComplete(true, null)
            }
        }
    }

    /**
     * A null message is ignored without any callback. Non-null bytes are decoded as UTF-8 and
     * dispatched with the current paymentType.
     */
    override fun onMessageReceived(message: ByteArray?) {
        message?.decodeToString()?.let {
            logDebug(message = it)
            responseDispatcher.get(it, paymentType)
        }
    }

    override fun onConnectionSuccess() {
        runOnMain {
            garnoTecNexoHandler.onConnectionCompleted(true)
        }
    }

    override fun onConnectionError() {
        runOnMain {
            garnoTecNexoHandler.onConnectionCompleted(false)
        }
    }

    override fun onDisconnectionSuccess() {
        // Threads are shut down before the handler is told, whether or not the disconnection
        // succeeded.
        shutDownThreads()
        runOnMain {
            garnoTecNexoHandler.onDisconnectionCompleted(true)
        }
    }

    override fun onDisconnectionError() {
        shutDownThreads()
        runOnMain {
            garnoTecNexoHandler.onDisconnectionCompleted(false)
        }
    }

    /**
     * Serves both socket error events and the NOT_CONNECTED case raised by send.
     */
    override fun onError(error: ErrorEvent) {
        runOnMain {
            garnoTecNexoHandler.onError(error)
        }
    }

    companion object {
        const val DEFAULT_PORT = 2018
    }
}
