package com.garnotec.nexo

/**
 * Outcome of a Parser: the response read, or onError when it could not be read.
 */
interface ParserCompletionHandler<in T> {
    fun onSuccess(response: T)
    fun onError()
}
