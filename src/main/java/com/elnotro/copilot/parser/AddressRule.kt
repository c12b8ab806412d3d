package com.elnotro.copilot.parser

import kotlinx.serialization.Serializable

/**
 * Defines which lines hold the pickup and drop addresses.
 */
@Serializable
data class AddressRule(
    val pickupLine: Int? = null,
    val dropLine: Int? = null
)
