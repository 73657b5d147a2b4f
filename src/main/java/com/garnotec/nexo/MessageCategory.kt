/*
 * Maps a message header's category name, ignoring case, to one of six singleton categories.
 * "Reversal" is grouped with Payment, and a null or unknown name gives NONE.
 */
package com.garnotec.nexo

internal sealed class MessageCategory {
    object Payment : MessageCategory()
    object Display : MessageCategory()
    object Login : MessageCategory()
    object Logout : MessageCategory()
    object Event : MessageCategory()
    object NONE : MessageCategory()

    companion object {
        fun fromString(categoryName: String?): MessageCategory =
            when (categoryName?.lowercase()) {
                "payment", "reversal" -> Payment
                "display" -> Display
                "login" -> Login
                "logout" -> Logout
                "event" -> Event
                else -> NONE
            }
    }

}
