/*
 * Runs a TCP client on Ktor sockets and reports every outcome to a SocketEventListener rather than
 * returning values or throwing. connect opens the socket on a background task, stores the read and
 * write channels in shared fields, then starts a read loop. The loop reads messages framed as a
 * 4-byte int size followed by that many bytes, and passes each one to the listener. write and
 * disconnect use the same fields. disconnect clears them, which stops the loop, because the loop
 * keeps running only while receiveChannel still holds the channel it started with.
 */
package com.garnotec.nexo.socket

import com.garnotec.nexo.Socket
import com.garnotec.nexo.SocketEventListener
import com.garnotec.nexo.api.ErrorEvent
import com.garnotec.nexo.utils.logError
import com.garnotec.nexo.utils.runOnBackground
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.runBlocking

internal class SocketImp(private val socketEventListener: SocketEventListener) : Socket {

    private var socket: io.ktor.network.sockets.Socket? = null
    private var selectorManager: SelectorManager? = null
    private var receiveChannel: ByteReadChannel? = null
    private var sendChannel: ByteWriteChannel? = null
    /**
     * Set to true by disconnect before it closes anything, and back to false by each connect, so
     * the read loop can tell a failure caused by our own close from a real one.
     */
    private var isInputStreamClosed = false

    override fun connect(ip: String, port: Int) {

        class ConnectTask : () -> Unit {
            override fun invoke() {
                runBlocking {
                    runCatching {
                        selectorManager = SelectorManager(coroutineContext)
                        socket = aSocket(selectorManager!!).tcp().connect(ip, port)

                        receiveChannel = socket?.openReadChannel()
                        sendChannel = socket?.openWriteChannel(autoFlush = true)
                        isInputStreamClosed = false
                        socketEventListener.onConnectionSuccess()

                        // read gives the loop to runOnBackground; any exception thrown here or by
                        // onConnectionSuccess still counts as a connection failure.
                        read()
                    }.onFailure {
                        // Closes the selector whenever any setup step fails, then rethrows so the
                        // outer handler logs it and reports onConnectionError.
                        selectorManager?.close()
                        throw it
                    }
                }.onFailure {
                    logError (it.stackTraceToString())
                    socketEventListener.onConnectionError()
                }
            }
        }

        runOnBackground(ConnectTask())
    }

    override fun disconnect() {
        runCatching {
            // A null or already closed socket is reported as a disconnection error, not a success.
            if(!isConnected())
                socketEventListener.onDisconnectionError()
            else {
                // We mark the socket as closed. This is needed if we get an error while reading
                isInputStreamClosed = true
                sendChannel?.close()
                selectorManager?.close()
                socket?.close()
                socket = null
                receiveChannel = null
                sendChannel = null
                socketEventListener.onDisconnectionSuccess()
            }
        }.onFailure {
            logError (it.stackTraceToString())
            socketEventListener.onDisconnectionError()
        }
    }

    override fun write(buffer: ByteArray) {
        class WriteTask : () -> Unit {
            override fun invoke() {
                runBlocking {
                    // If sendChannel is null, because connect has not finished or disconnect has
                    // run, the !! throws and is reported as ErrorEvent.IO, the same as a failed
                    // write.
                    if(runCatching { sendChannel!!.writeFully(buffer) }.exceptionOrNull() != null) {
                        socketEventListener.onError(ErrorEvent.IO)
                    }
                }
            }
        }
        runOnBackground(WriteTask())
    }

    private fun read() {
        // Captures this connection's channel; once disconnect sets the field to null or a
        // reconnect replaces it, the loop ends at its next check.
        val channel = receiveChannel
        class ReadLoopTask : () -> Unit {
            override fun invoke() {
                runCatching {
                    while (channel === receiveChannel) {
                        runBlocking {
                            val readChannel = channel ?: return@runBlocking

                            // For example, a size of 5 allocates 5 bytes and keeps reading until
                            // all 5 arrive, possibly across several readAvailable calls; a
                            // negative size makes ByteArray throw.
                            val size = readChannel.readInt()
                            val buffer = ByteArray(size)
                            var result = 0
                            while (result < size) {
                                val count = readChannel.readAvailable(buffer, result, size - result)
                                if (count <= 0) break
                                result += count
                            }
                            // An early end of stream drops the partial message without notifying
                            // the listener; a size of 0 also lands here, because result stays 0.
                            if(result == 0 || result < size) {
                                logError("Unable to read body response from input Stream")
                                return@runBlocking
                            }
                            socketEventListener.onMessageReceived(buffer)
                        }
                    }
                }.onFailure {
                    // If we got an exception while the socket is closed, or once a newer
                    // connection has replaced it, we don't want to disconnect two times.
                    if(!isInputStreamClosed && channel === receiveChannel)
                        // Only failures the client did not cause itself close the connection and
                        // notify the listener through disconnect.
                        disconnect()
                    logError (it.stackTraceToString())
                }
            }
        }

        runOnBackground(ReadLoopTask())
    }

    override fun isConnected() : Boolean {
        // A null socket counts as not connected.
        return !(socket?.isClosed ?: true)
    }
}
