/*
 * Holds per-market cost per km and pairs of good and bad values per km, per hour, for rating and
 * for profit percentage, with built-in profiles keyed by market code.
 */
package com.elnotro.copilot.model

data class MarketProfile(
    val market: String,
    val currency: String,
    val costPerKm: Double,
    val goodValueKm: Double,
    val badValueKm: Double,
    val goodValueHour: Double,
    val badValueHour: Double,
    val goodRating: Double = 4.8,
    val badRating: Double = 4.5,
    val goodProfitPct: Double = 45.0,
    val badProfitPct: Double = 20.0
) {
    companion object {
        /**
         * associateBy keys each profile by its market, so a repeated code would keep only the last
         * one.
         */
        val DEFAULTS = listOf(
            MarketProfile("BR", "BRL", 0.60, 1.60, 1.10, 30.0, 18.0),
            MarketProfile("PT", "EUR", 0.30, 1.20, 0.75, 18.0, 11.0),
            MarketProfile("AO", "AOA", 300.0, 700.0, 450.0, 5500.0, 3500.0)
        ).associateBy { it.market }

        /**
         * An unknown market code falls back to the BR profile.
         */
        fun forMarket(market: String): MarketProfile =
            DEFAULTS[market] ?: DEFAULTS.getValue("BR")
    }
}
