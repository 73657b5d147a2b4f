/*
 * Overall Result attribute of a response.
 */
package com.garnotec.nexo.api

enum class NexoResponseResult {

    SUCCESS,
    FAILURE,
    PARTIAL;

    companion object {
        /**
         * Uppercases the input first, so "Success" matches SUCCESS. Null or unknown text returns
         * null rather than a default.
         */
        fun fromString(value: String?): NexoResponseResult? {
            val formattedValue = value?.uppercase()
            NexoResponseResult.values().forEach { errorCondition ->
                if (errorCondition.name == formattedValue) {
                    return errorCondition
                }
            }
            return null
        }
    }

}
