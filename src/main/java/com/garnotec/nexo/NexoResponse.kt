package com.garnotec.nexo

import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

/**
 * Fields every response of the terminal carries.
 */
abstract class NexoResponse(
    open val result: NexoResponseResult,
    open val errorCondition: ErrorCondition?,
    open val additionalResponse: String?
)
