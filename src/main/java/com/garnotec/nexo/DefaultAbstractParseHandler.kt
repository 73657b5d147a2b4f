/*
 * Collects the common outcome of a parsed response as end-tag callbacks arrive: the Result and
 * optional ErrorCondition attributes of Response, the text of AdditionalResponse, or a
 * PredefinedContent reference. Subclasses such as the handler in MessageCategoryParser override
 * onEndParseTag, call super, and handle their own tags.
 */
package com.garnotec.nexo

import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

internal abstract class DefaultAbstractParseHandler : ParseHandler {

    open var result: NexoResponseResult? = null
    open var errorCondition: ErrorCondition? = null
    open var additionalResponse: String? = null

    override fun onEndParseTag(tag: String, attributes: Map<String, String>?, value: String?) {
        when (tag) {
            TAG_ADDITIONAL_RESPONSE -> {
                additionalResponse = value
            }
            TAG_RESPONSE -> {
                // A Response tag must carry attributes, or the !! throws; an unrecognised Result
                // value leaves result null.
                result = NexoResponseResult.fromString(attributes!![ATTRIBUTE_RESULT])
                // errorCondition is only overwritten when the attribute is present, so a Response
                // without it keeps any earlier value.
                attributes[ATTRIBUTE_ERROR_CONDITION]?.let { errorConditionAttributeValue ->
                    errorCondition = ErrorCondition.fromString(errorConditionAttributeValue)
                }
                // additionalResponse will be set later as a tag
            }
            // PredefinedContent counts as success, and its ReferenceID becomes the additional
            // response.
            TAG_PREDEFINED_CONTENT -> {
                result = NexoResponseResult.SUCCESS
                additionalResponse = attributes!![ATTRIBUTE_REFERENCE_ID]
            }
        }
    }

    companion object {
        private const val TAG_RESPONSE = "Response"
        private const val TAG_ADDITIONAL_RESPONSE = "AdditionalResponse"
        private const val TAG_PREDEFINED_CONTENT = "PredefinedContent"
        private const val ATTRIBUTE_RESULT = "Result"
        private const val ATTRIBUTE_ERROR_CONDITION = "ErrorCondition"
        private const val ATTRIBUTE_REFERENCE_ID = "ReferenceID"
    }

}
