/*
 * Lists fuel kinds, each carrying a readable label for display.
 */
package com.elnotro.copilot.model

enum class FuelType(val label: String) {
    GASOLINA("Gasolina"),
    ETANOL("Etanol"),
    DIESEL("Diesel"),
    GNV("GNV"),
    ELETRICO("Elétrico"),
    HIBRIDO("Híbrido")
}
