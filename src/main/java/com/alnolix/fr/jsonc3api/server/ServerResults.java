package com.alnolix.fr.jsonc3api.server;

/**
 * Outcome codes for handling a client message; only RESULT_OK means success.
 */
public enum ServerResults {

    RESULT_OK,            // Result is OK

    /**
     * Internal exception.
     */
    INTERNAL_EXCEPTION,

    /**
     * Failed to parse message.
     */
    MESSAGE_PARSING_FAILED,

    /**
     * Message received while in an invalid state.
     */
    MESSAGE_ILLEGAL_STATE,

    /**
     * Invalid message (or body).
     */
    MESSAGE_INVALID;
}
