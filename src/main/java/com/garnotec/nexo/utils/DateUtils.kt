/*
 * Formats the current time with its zone offset, locking the shared formatter because
 * SimpleDateFormat isn't thread-safe.
 */
package com.garnotec.nexo.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ROOT)
fun dateNow() = synchronized(simpleDateFormat) { simpleDateFormat.format(Calendar.getInstance().time) }
