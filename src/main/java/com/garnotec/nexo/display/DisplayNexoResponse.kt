package com.garnotec.nexo.display

import com.garnotec.nexo.NexoResponse
import com.garnotec.nexo.api.ErrorCondition
import com.garnotec.nexo.api.NexoResponseResult

/**
 * Response of a display request.
 *
 * @property qualification The displayed qualification.
 *
 * @property format The displayed format.
 *
 * @property outputText The displayed text.
 *
 * @property predefinedContentId The displayed content's identifier.
 *
 * @see OutputFormat
 * @see Qualification
 */
data class DisplayNexoResponse(
    override val result: NexoResponseResult,
    override val errorCondition: ErrorCondition?,
    override val additionalResponse: String?,
    val qualification: Qualification?,
    val format: OutputFormat?,
    val outputText: String?,
    val predefinedContentId: String?
) : NexoResponse(result, errorCondition, additionalResponse)
