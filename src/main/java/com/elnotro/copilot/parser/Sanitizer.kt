package com.elnotro.copilot.parser

import kotlinx.serialization.Serializable

/**
 * Literal text replacement applied before extraction: [field] "*" applies to the whole text,
 * any other value only to that field's copy.
 */
@Serializable
data class Sanitizer(
    val field: String = "*",
    val find: String,
    val replace: String = "",
)
