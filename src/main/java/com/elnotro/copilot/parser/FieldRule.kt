package com.elnotro.copilot.parser

import kotlinx.serialization.Serializable

/**
 * Regex-based extraction rule for a single field.
 *
 * @param type how the match of [regex] is interpreted
 * @param occurrence which match of [regex] to use
 * @param group capture-group index the field is read from
 * @param joinGroups concatenate the capture groups of the match instead of using [group]
 */
@Serializable
data class FieldRule(
    val regex: String,
    val type: String = "text",
    val occurrence: Int = 1,
    val group: Int = 0,
    val joinGroups: Boolean = false,
)
