package com.garnotec.nexo.display

/**
 * Output format received by [DisplayNexoResponse].
 *
 * @see DisplayNexoResponse
 */
enum class OutputFormat {
    PREDEFINED_CONTENT,
    TEXT;

    companion object {

        /**
         * Returns the OutputFormat from its name.
         *
         * @param value The name of the OutputFormat.
         */
        fun fromString(value: String?): OutputFormat? {
            // Matching is exact and case-sensitive. Null or any other spelling gives null, which
            // makes DisplayResponseParser report an error.
            return when {
                value == "PredefinedContent" -> PREDEFINED_CONTENT
                value == "Text" -> TEXT
                else -> null
            }
        }
    }
}
