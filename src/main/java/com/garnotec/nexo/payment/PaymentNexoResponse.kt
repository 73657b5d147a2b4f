package com.garnotec.nexo.payment

import com.garnotec.nexo.NexoResponse
import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

/**
 * Payment request response.
 *
 * @param result The transaction result.
 * @param errorCondition The result error condition.
 * @param additionalResponse Additional response in case of error.
 * @param poiTransactionId Unique transaction ID from the point of interaction (TPE).
 * @param poiTimeStamp Timestamp of the transaction from the point of interaction.
 * @param cashierReceipt Receipt for the cashier.
 * @param customerReceipt Receipt for the customer.
 */
data class PaymentNexoResponse(
    override val result: NexoResponseResult,
    override val errorCondition: ErrorCondition?,
    override val additionalResponse: String?,
    val poiTransactionId: String,
    val poiTimeStamp: String,
    val cashierReceipt: List<String>?,
    val customerReceipt: List<String>?,
) : NexoResponse(result, errorCondition, additionalResponse)
