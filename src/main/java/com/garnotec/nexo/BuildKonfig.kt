package com.garnotec.nexo

/**
 * A Multiplatform version of Android's BuildConfig class
 */

internal object BuildKonfig {
    /**
     * SDK version of this library, kept as a plain constant and changed only by editing it here.
     */
    val SDK_VERSION = "1.1.0"
}
