/*
 * Formats numbers, money, offer summaries and semaphore colors for the UI, all built on fmtNum.
 */
package com.elnotro.copilot.ui

import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.Semaphore
import java.util.Locale

/**
 * Locale.US fixes the dot decimal separator on every device; e.g. fmtNum(3.14159) gives 3.14.
 */
fun fmtNum(v: Double, decimals: Int = 2): String =
    "%.${decimals}f".format(Locale.US, v)

/**
 * Unknown codes follow the amount: 5.0 with USD gives 5.00 USD.
 */
fun fmtMoney(v: Double, currency: String): String = when (currency) {
    "BRL" -> "R$ ${fmtNum(v)}"
    "EUR" -> "${fmtNum(v)} €"
    "AOA" -> "Kz ${fmtNum(v)}"
    else -> "${fmtNum(v)} $currency"
}

fun currencySymbol(currency: String): String = when (currency) {
    "BRL" -> "R$"
    "EUR" -> "€"
    "AOA" -> "Kz"
    else -> currency
}

/** Resumo curto da oferta. */
fun offerSummary(o: Offer): String {
    val sb = StringBuilder()
    // Missing metrics are skipped, so an offer with none yields an empty string.
    o.valuePerKm?.let { sb.append("${fmtNum(it)}/km  ") }
    o.valuePerHour?.let { sb.append("${fmtNum(it)}/h  ") }
    o.profit?.let { sb.append("lucro ${fmtMoney(it, o.currency)}") }
    return sb.toString()
}

fun semColor(s: Semaphore): Long = when (s) {
    Semaphore.GREEN -> 0xFF2ECC71
    Semaphore.YELLOW -> 0xFFF1C40F
    Semaphore.RED -> 0xFFE74C3C
}
