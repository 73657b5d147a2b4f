package com.brirolin.authent.sdk.model

/** A user signed in through the authentication app. */
data class User(
    val id: String,
    val enabled: Boolean,
    val displayName: String,
    val login: String,
    val firstName: String,
    val lastName: String,
    val email: String
)
