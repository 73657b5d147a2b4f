package com.garnotec.nexo

/**
 * Reads one kind of response from the terminal's XML and hands it to the completion handler.
 */
abstract class Parser<T> {
    abstract fun parse(responseString: String, parserCompletionHandler: ParserCompletionHandler<in T>)
}
