/*
 * Declares a private marker annotation for functions, kept in compiled class files but not visible
 * to reflection.
 */
package com.e_i.apiretaillibrary.parserUtils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.BINARY)
@Target(
        AnnotationTarget.FUNCTION
)
private annotation class ExperimentalApiRetail
