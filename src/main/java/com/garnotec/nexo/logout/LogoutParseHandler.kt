/*
 * Turns a parsed logout reply into a LogoutNexoResponse and reports it through the completion
 * handler, or reports an error when parsing fails or no result was read.
 */
package com.garnotec.nexo.logout

import com.garnotec.nexo.DefaultAbstractParseHandler
import com.garnotec.nexo.ParserCompletionHandler

internal class LogoutParseHandler(
    private val parserCompletionHandler: ParserCompletionHandler<in LogoutNexoResponse>
) : DefaultAbstractParseHandler() {

    override fun onEndParseDocument() {
        // A missing result counts as failure even if the document parsed, while error condition
        // and additional response may stay null.
        if (result == null) {
            parserCompletionHandler.onError()
        } else {
            parserCompletionHandler.onSuccess(
                LogoutNexoResponse(
                    result = result!!,
                    errorCondition = errorCondition,
                    additionalResponse = additionalResponse
                )
            )
        }
    }

    override fun onErrorOccurred() {
        parserCompletionHandler.onError()
    }
}
