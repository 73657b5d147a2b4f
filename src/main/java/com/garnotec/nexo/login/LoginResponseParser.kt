/*
 * Builds a LoginNexoResponse from a login response string using only the base handler's result,
 * errorCondition and additionalResponse. At document end, a null result goes to onError and any
 * other result goes to onSuccess; parse errors are also sent to onError.
 */
package com.garnotec.nexo.login

import com.garnotec.nexo.DefaultAbstractParseHandler
import com.garnotec.nexo.Parser
import com.garnotec.nexo.ParserCompletionHandler
import com.garnotec.nexo.utils.parseResponse

/**
 * Default implementation of Parser to obtain [LoginNexoResponse] from NexoRequest responses.
 *
 * @see LoginNexoRequest
 * @see LoginNexoResponse
 */
object LoginResponseParser : Parser<LoginNexoResponse>() {

    override fun parse(responseString: String, parserCompletionHandler: ParserCompletionHandler<LoginNexoResponse>) {
        parseResponse(responseString, object : DefaultAbstractParseHandler() {

            override fun onEndParseDocument() {
                // Unlike the display parser, the parsed result is passed on unchanged, so a result
                // other than SUCCESS still reaches onSuccess.
                result.also {
                    if (it == null) {
                        parserCompletionHandler.onError()
                    } else {
                        parserCompletionHandler.onSuccess(LoginNexoResponse(it, errorCondition, additionalResponse))
                    }
                }
            }

            override fun onErrorOccurred() {
                parserCompletionHandler.onError()
            }
        })
    }
}
