/*
 * Defines string keys for ride metrics, plus a list of all seven in one fixed order.
 */
package com.elnotro.copilot.model

object MetricKey {
    const val VALOR_KM = "valorKm"
    const val VALOR_HR = "valorHr"
    const val NOTA_PAX = "notaPax"
    const val PROFIT = "profit"
    const val VALOR_MIN = "valorMin"
    const val PROFIT_PCT = "profitPct"
    const val PROFIT_PER_HR = "profitPerHr"

    val ALL = listOf(VALOR_KM, VALOR_HR, VALOR_MIN, NOTA_PAX, PROFIT, PROFIT_PCT, PROFIT_PER_HR)
    /**
     * This is the same list instance as ALL, not a copy.
     */
    val DEFAULT_ORDER = ALL
}
