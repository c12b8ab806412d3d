/*
 * Bundles the complete settings and picks the market profile to use for a detected market.
 */
package com.elnotro.copilot.settings

import com.elnotro.copilot.model.CardConfig
import com.elnotro.copilot.model.MarketProfile
import com.elnotro.copilot.model.VehicleProfile

/** Configuração completa. */
data class SettingsSnapshot(
    val card: CardConfig,
    val vehicle: VehicleProfile,
    val marketProfiles: Map<String, MarketProfile>,
    val marketOverride: String, // "AUTO" ou código de mercado
    val debugVisible: Boolean = true,
    val auth: AuthInfo = AuthInfo(null),
) {
    fun profileFor(market: String): MarketProfile {
        // Any override other than the exact string AUTO wins, e.g. override PT with detected
        // market BR resolves to PT.
        val m = if (marketOverride == "AUTO") market else marketOverride
        return marketProfiles[m] ?: MarketProfile.forMarket(m)
    }
}
