package com.brirolin.authent.sdk.model

/** A Mifare badge read by identification: its id and the user it belongs to, if any. */
data class MifareInfo(
    val mifareId: String,
    val user: User?
)
