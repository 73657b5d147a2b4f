package com.garnotec.nexo.logout

import com.garnotec.nexo.NexoResponse
import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

/**
 * Logout request response.
 *
 * @param result The transaction result.
 * @param errorCondition The result error condition.
 * @param additionalResponse Additional response in case of error.
 */
data class LogoutNexoResponse(
    override val result: NexoResponseResult,
    override val errorCondition: ErrorCondition?,
    override val additionalResponse: String?,
) : NexoResponse(result, errorCondition, additionalResponse)
