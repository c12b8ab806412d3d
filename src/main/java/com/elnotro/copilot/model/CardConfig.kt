/*
 * Holds the floating card's settings as an immutable data class, so any field left out takes its
 * default. visibleMetrics walks metricsOrder and keeps only the keys whose flag isVisible reports
 * as on. The order therefore comes from the list, and visibility comes from the booleans.
 */
package com.elnotro.copilot.model

/**
 * Configuração do card flutuante.
 */
data class CardConfig(
    // Métricas exibidas
    val showValorKm: Boolean = true,      // R$/km
    val showValorHr: Boolean = true,      // R$/h
    val showValorMin: Boolean = false,     // R$/min
    val showNotaPax: Boolean = true,      // Nota do passageiro

    // Métricas de lucro
    val showProfit: Boolean = false,
    val showProfitPct: Boolean = false,
    val showProfitPerHr: Boolean = false,

    // Ordem das métricas
    val metricsOrder: List<String> = MetricKey.DEFAULT_ORDER,

    // Layout
    val cardType: CardType = CardType.CENTER,
    val colorScheme: SemScheme = SemScheme.NORMAL,
    val cardBackground: CardBackground = CardBackground.SEMAPHORE,
    // Aparência
    val fontSize: Int = 15,
    val opacity: Float = 0.95f,
    val durationMs: Long = 8_000L,

    // Features
    val screenshotEnabled: Boolean = false,
    val notifyTextEnabled: Boolean = false,
    val notifyVoiceEnabled: Boolean = false,
    val paxMessage: String = ""
) {
    /**
     * Matching is exact, so unknown keys and keys in a different letter case return false and drop
     * out of visibleMetrics.
     */
    fun isVisible(key: String): Boolean = when (key) {
        "valorKm"     -> showValorKm
        "valorHr"     -> showValorHr
        "valorMin"    -> showValorMin
        "notaPax"     -> showNotaPax
        "profit"      -> showProfit
        "profitPct"   -> showProfitPct
        "profitPerHr" -> showProfitPerHr
        else -> false
    }

    /**
     * Duplicate keys in metricsOrder stay duplicated, and an empty order gives an empty list
     * whatever the flags are.
     */
    fun visibleMetrics(): List<String> = metricsOrder.filter { isVisible(it) }
}
