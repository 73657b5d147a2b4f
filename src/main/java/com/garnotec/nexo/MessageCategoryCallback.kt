/*
 * Receives the category found by MessageCategoryParser, or a parse failure.
 */
package com.garnotec.nexo

internal interface MessageCategoryCallback {
    fun onComplete(messageCategory: MessageCategory)
    fun onError()
}
