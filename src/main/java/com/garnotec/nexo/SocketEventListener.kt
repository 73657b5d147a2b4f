/*
 * Receives transport events: connection and disconnection outcomes, incoming bytes (possibly null)
 * and errors.
 */
package com.garnotec.nexo

import com.garnotec.nexo.api.ErrorEvent

internal interface SocketEventListener {
    fun onConnectionSuccess()
    fun onConnectionError()
    fun onDisconnectionSuccess()
    fun onDisconnectionError()
    fun onMessageReceived(message: ByteArray?)
    fun onError(error: ErrorEvent)
}
