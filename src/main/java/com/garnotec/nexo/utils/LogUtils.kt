/*
 * Writes debug and error messages to Android's log under one shared tag.
 */
package com.garnotec.nexo.utils

import android.util.Log

private const val TAG = "GarnoTecNexo"

fun logDebug(message: String) {
    Log.d(TAG, message)
}

fun logError(message: String) {
    Log.e(TAG, message)
}
