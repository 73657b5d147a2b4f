/*
 * A single stateless parser for logout replies. Each parse call wraps the caller's completion
 * handler in a new LogoutParseHandler and lets parseResponse drive it.
 */
package com.garnotec.nexo.logout

import com.garnotec.nexo.Parser
import com.garnotec.nexo.ParserCompletionHandler
import com.garnotec.nexo.utils.parseResponse

/**
 * Reads a [LogoutNexoResponse] through [LogoutParseHandler].
 */
object LogoutResponseParser : Parser<LogoutNexoResponse>() {
    override fun parse(responseString: String, parserCompletionHandler: ParserCompletionHandler<in LogoutNexoResponse>) {
        parseResponse(responseString, LogoutParseHandler(parserCompletionHandler))
    }
}
