/*
 * Supported currencies, each with an internal decimalsProportion factor; EUR uses 100.
 */
package com.garnotec.nexo.api

enum class GarnoTecNexoCurrency(internal val decimalsProportion: Int) {
    EUR(100)
}
