package com.elnotro.copilot.parser

import kotlinx.serialization.Serializable

/**
 * Parser rule, serializable as JSON.
 */
@Serializable
data class ParserRule(
    val id: String,
    val version: Int = 1,
    val appPackage: String,
    /** Market code this rule applies to, or "*". */
    val market: String = "*",
    val currency: String = "BRL",
    /** Decimal separator of prices: "," (PT-BR) or "." (en-US). */
    val decimalSeparator: String = ",",
    /** View ids that count as a "trigger match" (e.g. the price widget id). */
    val triggerViewIds: List<String> = emptyList(),
    /** Substrings that also count as trigger hits. */
    val triggerText: List<String> = emptyList(),
    val minTriggerMatches: Int = 1,
    /** Optional regex a node's text must match to count as a trigger (app-specific) */
    val triggerNodeRegex: String? = null,
    /** Fractional screen region to OCR. */
    val captureArea: CaptureArea? = null,
    /** Frame-skip threshold for screenshot fallback. */
    val frameSkipSadThreshold: Double = 0.02,
    /** Fields to extract, keyed by field name. */
    val fields: Map<String, FieldRule> = emptyMap(),
    val sanitizers: List<Sanitizer> = emptyList(),
    /** Optional override of where the destination address lives. */
    val address: AddressRule? = null,
    /** Fields that must be present for a confident parse. */
    val required: List<String> = listOf("price")
)
