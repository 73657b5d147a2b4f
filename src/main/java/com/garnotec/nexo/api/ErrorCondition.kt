/*
 * Error conditions a response can report in its ErrorCondition attribute.
 */
package com.garnotec.nexo.api

enum class ErrorCondition {
    Aborted,
    Busy,
    Cancel,
    DeviceOut,
    InsertedCard,
    InProgress,
    LoggedOut,
    MessageFormat,
    NotAllowed,
    NotFound,
    PaymentRestriction,
    Refusal,
    UnavailableDevice,
    UnavailableService,
    InvalidCard,
    UnreachableHost,
    WrongPIN,
    Other;

    companion object {
        /**
         * Matches enum names exactly and case-sensitively, so "busy" or any unknown text becomes
         * Other rather than failing.
         */
        fun fromString(value: String): ErrorCondition {
            ErrorCondition.values().forEach { errorCondition ->
                if (errorCondition.name == value) {
                    return errorCondition
                }
            }
            return Other
        }
    }
}
