/*
 * Parses a reversal reply by streaming it through parseResponse with a handler that picks up
 * POITransactionID attributes as tags close. At document end it reports exactly one outcome to the
 * completion handler. The result, error condition and additional response come from inherited
 * handler state. A missing result or a parse error goes to onError.
 */
package com.garnotec.nexo.reversal

import com.garnotec.nexo.DefaultAbstractParseHandler
import com.garnotec.nexo.Parser
import com.garnotec.nexo.ParserCompletionHandler
import com.garnotec.nexo.utils.logError
import com.garnotec.nexo.utils.parseResponse

object ReversalResponseParser : Parser<ReversalNexoResponse> () {

    private const val TAG_POI_TRANSACTION_ID = "POITransactionID"
    private const val ATTRIBUTE_POI_TRANSACTION_ID = "TransactionID"
    private const val ATTRIBUTE_POI_TIME_STAMP = "TimeStamp"

    override fun parse(responseString: String, parserCompletionHandler: ParserCompletionHandler<ReversalNexoResponse>) {

        parseResponse(responseString, object : DefaultAbstractParseHandler() {
            // A new handler is created per parse call, so these start null each time.
            var poiTransactionId: String? = null
            var timeStamp: String? = null

            override fun onEndParseTag(tag: String, attributes: Map<String, String>?, value: String?) {
                // Calling super first keeps the inherited fields updated for every tag.
                super.onEndParseTag(tag, attributes, value)

                when(tag) {
                    TAG_POI_TRANSACTION_ID -> {
                        // If several such tags close, the last one overwrites earlier values.
                        poiTransactionId = attributes!![ATTRIBUTE_POI_TRANSACTION_ID]
                        timeStamp = attributes!![ATTRIBUTE_POI_TIME_STAMP]
                    }


                }

            }

            override fun onEndParseDocument() {
                // Without a result no response can be built, so even a well-formed reply counts as
                // failed.
                if (this.result == null) {
                    logError("Result is missing")
                    parserCompletionHandler.onError()
                    return
                }

                parserCompletionHandler.onSuccess(ReversalNexoResponse(this.result!!, this.errorCondition, this.additionalResponse, poiTransactionId, timeStamp))
            }

            override fun onErrorOccurred() {
                parserCompletionHandler.onError()
            }
        })
    }
}
