package com.garnotec.nexo.utils.extensions

/**
 * The four bytes of this Int, most significant first: the length header of a framed message.
 */
fun Int.toBytes(): ByteArray =
    byteArrayOf((this ushr 24).toByte(), (this ushr 16).toByte(), (this ushr 8).toByte(), toByte())
