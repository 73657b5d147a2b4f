package com.garnotec.nexo.api

/**
 * Operator language sent in the login; written as its ISO 639-1 code (fr).
 */
enum class GarnoTecNexoLang {
    FR;

    override fun toString(): String = name.lowercase()
}
