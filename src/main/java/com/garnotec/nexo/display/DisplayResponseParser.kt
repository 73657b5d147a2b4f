/*
 * Turns a display response string into a DisplayNexoResponse by passing it to parseResponse with a
 * handler that collects the format, text, reference identifier and qualification as each tag
 * closes. At document end, onEndParseDocument checks the collected values and calls either
 * onSuccess or onError on the completion handler. onErrorOccurred sends parse failures to onError.
 */
package com.garnotec.nexo.display

import com.garnotec.nexo.DefaultAbstractParseHandler
import com.garnotec.nexo.Parser
import com.garnotec.nexo.ParserCompletionHandler
import com.garnotec.nexo.api.NexoResponseResult
import com.garnotec.nexo.utils.parseResponse

/**
 * Default implementation of Parser to obtain [DisplayNexoResponse] from NexoRequest responses.
 *
 * @see DisplayNexoResponse
 */
object DisplayResponseParser : Parser<DisplayNexoResponse>() {

    private const val ATTRIBUTE_FORMAT = "OutputFormat"
    private const val ATTRIBUTE_PREDEFINED_REFERENCE_ID = "ReferenceID"
    private const val ATTRIBUTE_QUALIFICATION = "InfoQualify"

    private const val TAG_CONTENT = "OutputContent"
    private const val TAG_OUTPUT_TEXT = "OutputText"
    private const val TAG_PREDEFINED_CONTENT = "PredefinedContent"
    private const val TAG_RESPONSE = "DisplayOutput"

    override fun parse(responseString: String, parserCompletionHandler: ParserCompletionHandler<DisplayNexoResponse>) {
        parseResponse(responseString, object : DefaultAbstractParseHandler() {

            // These fields live in the anonymous handler, so each parse call starts with all four
            // set to null.
            var format: OutputFormat? = null
            var outputText: String? = null
            var predefinedContentId: String? = null
            var qualification: Qualification? = null

            override fun onEndParseTag(tag: String, attributes: Map<String, String>?, value: String?) {
                // Tags that end without an attribute map are skipped, OutputText included, so text
                // is stored only when its tag carries a non-null map.
                attributes?.let {
                    when(tag) {
                        // An unknown or missing OutputFormat attribute gives null, which later
                        // fails the check in onEndParseDocument.
                        TAG_CONTENT -> format = OutputFormat.fromString(it[ATTRIBUTE_FORMAT])
                        TAG_OUTPUT_TEXT -> outputText = value
                        TAG_PREDEFINED_CONTENT -> predefinedContentId = it[ATTRIBUTE_PREDEFINED_REFERENCE_ID]
                        // Qualification matching is case-insensitive, so "Status" gives STATUS.
                        TAG_RESPONSE -> qualification = Qualification.fromString(it[ATTRIBUTE_QUALIFICATION])
                    }
                }
            }

            override fun onEndParseDocument() {
                // Success needs a qualification, a format and at least one of text or reference.
                // The format is not compared with the content that is present. For example,
                // qualification STATUS with format TEXT but no OutputText and no ReferenceID goes
                // to onError.
                if (qualification == null || format == null || (outputText == null && predefinedContentId == null)) {
                    parserCompletionHandler.onError()
                } else {
                    // The result is fixed to SUCCESS. The errorCondition and additionalResponse
                    // values come from the base handler.
                    parserCompletionHandler.onSuccess(
                        DisplayNexoResponse(
                            NexoResponseResult.SUCCESS,
                            errorCondition,
                            additionalResponse,
                            qualification,
                            format,
                            outputText,
                            predefinedContentId
                        )
                    )
                }
            }

            override fun onErrorOccurred() {
                parserCompletionHandler.onError()
            }
        })
    }
}
