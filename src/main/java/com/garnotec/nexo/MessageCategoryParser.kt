/*
 * Reads only the message category from a raw response string by running parseResponse with a
 * one-off handler. The handler keeps the category of the last MessageHeader seen and reports it
 * when the document ends, or reports a parse error instead.
 */
package com.garnotec.nexo

import com.garnotec.nexo.utils.parseResponse

private const val TAG_MESSAGE_HEADER = "MessageHeader"
private const val ATTRIBUTE_MESSAGE_CATEGORY = "MessageCategory"

internal object MessageCategoryParser {

    fun parse(responseString: String, messageCategoryCallback: MessageCategoryCallback) {
        parseResponse(file = responseString,
                      parseHandler = object : DefaultAbstractParseHandler() {

                          // Starts as NONE, so a document with no MessageHeader completes with
                          // NONE.
                          var messageCategory: MessageCategory = MessageCategory.NONE

                          override fun onEndParseTag(
                              tag: String,
                              attributes: Map<String, String>?,
                              value: String?
                          ) {
                              // Keeps the inherited result, error condition and additional
                              // response fields updated, though this handler never reads them.
                              super.onEndParseTag(tag, attributes, value)
                              // A header without attributes keeps the previous value. A header
                              // lacking the MessageCategory attribute yields NONE through
                              // fromString(null).
                              if (tag == TAG_MESSAGE_HEADER && attributes != null) {
                                  messageCategory =
                                      MessageCategory.fromString(
                                          attributes[ATTRIBUTE_MESSAGE_CATEGORY]
                                      )
                              }
                          }

                          override fun onEndParseDocument() {
                              messageCategoryCallback.onComplete(messageCategory)
                          }

                          override fun onErrorOccurred() {
                              messageCategoryCallback.onError()
                          }

                      }
        )
    }

}
