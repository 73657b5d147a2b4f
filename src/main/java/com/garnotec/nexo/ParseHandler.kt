package com.garnotec.nexo

/**
 * Receives what parseResponse reads: each element with its attributes and text, then the end of
 * the document, or an error.
 */
interface ParseHandler {
    fun onEndParseTag(tag: String, attributes: Map<String, String>?, value: String?)
    fun onEndParseDocument()
    fun onErrorOccurred()
}
