/*
 * Byte transport contract: connect to a host and port, disconnect, query state, write.
 */
package com.garnotec.nexo

internal interface Socket {

    fun connect(ip: String, port: Int)

    fun disconnect()

    fun isConnected(): Boolean

    fun write(buffer: ByteArray)

}
