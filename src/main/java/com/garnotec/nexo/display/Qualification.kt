package com.garnotec.nexo.display

import java.util.Locale

/**
 * Qualifications received by [DisplayNexoResponse].
 *
 * @see DisplayNexoResponse
 */
enum class Qualification {
    POIREPLICATION,
    STATUS,
    ERROR;

    companion object {

        /**
         * Returns the Qualification from its name.
         *
         * @param value The name of the Qualification.
         */
        fun fromString(value: String?): Qualification? {
            var qualification: Qualification? = null
            for (entry in values()) {
                // The comparison is case-insensitive, so "Status" matches STATUS. Using
                // Locale.ROOT keeps upper-casing independent of the device locale. A null value
                // never matches, so the result is null.
                if (entry.name == value?.uppercase(Locale.ROOT)) {
                    qualification = entry
                    break
                }
            }
            return qualification
        }
    }
}
