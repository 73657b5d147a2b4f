/*
 * Holds a parsed reversal reply: the shared result fields plus the POI transaction ID and
 * timestamp, which stay null when the reply lacks them.
 */
package com.garnotec.nexo.reversal

import com.garnotec.nexo.NexoResponse
import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

data class ReversalNexoResponse(override val result: NexoResponseResult,
                                override val errorCondition: ErrorCondition?,
                                override val additionalResponse: String?,
                                val poiTransactionId: String?,
                                val poiTimeStamp: String?) : NexoResponse(result, errorCondition, additionalResponse) {
}
