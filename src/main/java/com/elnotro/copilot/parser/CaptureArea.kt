package com.elnotro.copilot.parser

import kotlinx.serialization.Serializable

/**
 * Defines the region to capture.
 */
@Serializable
data class CaptureArea(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)
