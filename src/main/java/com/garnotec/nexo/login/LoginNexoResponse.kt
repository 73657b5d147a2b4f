package com.garnotec.nexo.login

import com.garnotec.nexo.NexoResponse
import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

/**
 * Response of [LoginNexoRequest].
 *
 * @see LoginNexoRequest
 */
data class LoginNexoResponse(
    override val result: NexoResponseResult,
    override val errorCondition: ErrorCondition?,
    override val additionalResponse: String?
) : NexoResponse(result, errorCondition, additionalResponse)
