/*
 * Failure kinds passed to onError, and to completion callbacks when there is no response.
 */
package com.garnotec.nexo.api

public enum class ErrorEvent {
    PARSE,
    IO,
    NOT_CONNECTED
}
