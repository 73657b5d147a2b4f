/*
 * Base for outgoing messages; each subclass supplies its whole request as one string.
 */
package com.garnotec.nexo

abstract class NexoRequest() {
    abstract val stringRequest: String
}
