package com.brirolin.authent.sdk

/** Build settings of the SDK: a release build, which logs nothing in debug. */
object BuildConfig {
    const val DEBUG = false
}
