/*
 * Encodes the string as UTF-8 and prefixes it with toBytes() of its length.
 */
package com.garnotec.nexo.utils.extensions

fun String.toByteArrayRequest(): ByteArray {
    val bytes = encodeToByteArray()
    return bytes.size.toBytes() + bytes
}
