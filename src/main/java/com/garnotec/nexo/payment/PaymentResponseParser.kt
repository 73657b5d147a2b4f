/*
 * Parses a payment reply into a PaymentNexoResponse by handing parseResponse a one-off handler
 * that collects fields as each tag ends. This handler adds the POI transaction id and timestamp to
 * the base handler's result fields and sorts OutputText lines into cashier or customer receipts.
 * At document end it reports either success or error through the completion handler.
 */
package com.garnotec.nexo.payment

import com.garnotec.nexo.DefaultAbstractParseHandler
import com.garnotec.nexo.Parser
import com.garnotec.nexo.ParserCompletionHandler
import com.garnotec.nexo.utils.logError
import com.garnotec.nexo.utils.parseResponse

/**
 * Each parse call creates a fresh handler, so no receipt lines or ids carry over between replies.
 */
object PaymentResponseParser: Parser<PaymentNexoResponse>() {
    private const val TAG_POI_TRANSACTION_ID = "POITransactionID"
    private const val ATTRIBUTE_POI_TRANSACTION_ID = "TransactionID"
    private const val ATTRIBUTE_POI_TIME_STAMP = "TimeStamp"
    private const val TAG_PAYMENT_RECEIPT = "PaymentReceipt"
    private const val ATTRIBUTE_DOCUMENT_QUALIFIER = "DocumentQualifier"
    private const val VALUE_CASHIER_RECEIPT = "CashierReceipt"
    private const val VALUE_CUSTOMER_RECEIPT = "CustomerReceipt"
    private const val TAG_OUTPUT_TEXT = "OutputText"

    override fun parse(
        responseString: String,
        parserCompletionHandler: ParserCompletionHandler<in PaymentNexoResponse>
    ) {
        parseResponse(responseString, object : DefaultAbstractParseHandler() {
            var poiTransactionId: String? = null
            var timeStamp: String? = null
            val cashierReceipt: MutableList<String> = mutableListOf()
            val customerReceipt: MutableList<String> = mutableListOf()
            // These flags decide which receipt list an OutputText line joins; at most one of them
            // is true at a time.
            var isCashierReceiptParsed = false
            var isCustomerReceiptParsed = false

            override fun onEndParseTag(tag: String, attributes: Map<String, String>?, value: String?) {
                super.onEndParseTag(tag, attributes, value)
                if (tag == TAG_POI_TRANSACTION_ID && attributes != null) {
                    this.poiTransactionId = attributes[ATTRIBUTE_POI_TRANSACTION_ID]
                    this.timeStamp = attributes[ATTRIBUTE_POI_TIME_STAMP]
                }

                // Each PaymentReceipt resets both flags, then sets the one matching its
                // DocumentQualifier; any other qualifier leaves both false, so those lines are
                // dropped.
                if (tag == TAG_PAYMENT_RECEIPT && attributes != null) {
                    isCashierReceiptParsed = false
                    isCustomerReceiptParsed = false
                    if (attributes[ATTRIBUTE_DOCUMENT_QUALIFIER] == VALUE_CASHIER_RECEIPT) {
                        isCashierReceiptParsed = true
                    } else if (attributes[ATTRIBUTE_DOCUMENT_QUALIFIER] == VALUE_CUSTOMER_RECEIPT) {
                        isCustomerReceiptParsed = true
                    }
                }

                // Newlines become spaces and the ends are trimmed, so " Total\n12.00 " becomes
                // "Total 12.00"; a value holding only spaces passes the check and is stored as an
                // empty line.
                if (tag == TAG_OUTPUT_TEXT && !value.isNullOrEmpty()) {
                    // Line returned by the tpe
                    val line = value?.replace("\n", " ")?.trim() ?: ""
                    when {
                        isCashierReceiptParsed -> {
                            cashierReceipt.add(line)
                        }

                        isCustomerReceiptParsed -> {
                            customerReceipt.add(line)
                        }
                    }
                }
            }

            override fun onEndParseDocument() {
                // Result, POI transaction id and timestamp are all required; if any is missing,
                // the reply is reported as an error rather than as a partial response.
                if (this.result == null || this.poiTransactionId == null || this.timeStamp == null) {
                    logError("Result or POI TransactionID or POI TimeStamp is missing")
                    parserCompletionHandler.onError()
                } else {
                    // Empty receipt lists are passed as null, so callers see null when no lines
                    // were collected.
                    parserCompletionHandler.onSuccess(
                        PaymentNexoResponse(
                            result = this.result!!,
                            errorCondition = this.errorCondition,
                            additionalResponse = this.additionalResponse,
                            poiTransactionId = this.poiTransactionId!!,
                            poiTimeStamp = this.timeStamp!!,
                            cashierReceipt = if (cashierReceipt.isEmpty()) null else cashierReceipt,
                            customerReceipt = if (customerReceipt.isEmpty()) null else customerReceipt
                        )
                    )
                }
            }

            // Parse failures go straight to onError without building a response.
            override fun onErrorOccurred() {
                parserCompletionHandler.onError()
            }
        })
    }
}
