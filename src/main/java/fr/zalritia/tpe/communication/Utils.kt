/*
 * Shared helpers: a timestamp formatter producing ISO-8601-style text, and a generator of random
 * strings drawn only from ASCII letters and digits.
 */
package fr.zalritia.tpe.communication

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE).apply {
    // Using UTC makes the literal 'Z' suffix in the pattern match the actual zone.
    timeZone = TimeZone.getTimeZone("UTC")
}

fun generateRandomAlphanumericString(minLength: Int = 1, maxLength: Int = 8): String {
    val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    return (1..maxLength)
        .map { allowedChars.random(Random.Default) }
        .joinToString("")
}
