/*
 * Holds one parsed ride offer: raw trip figures, derived per-km, per-hour, per-minute and profit
 * values, and a Semaphore grade for each metric. Callers read a metric's value and its grade with
 * the same string key.
 */
package com.elnotro.copilot.model

data class Offer(
    val capturedAt: Long,
    val platform: String,
    val parserId: String,
    val parserVersion: Int,
    val market: String,
    val currency: String,
    val price: Double?,
    val pickupDistanceKm: Double?,
    val pickupTimeMin: Double?,
    val dropDistanceKm: Double?,
    val dropTimeMin: Double?,
    val rating: Double?,
    val stops: Int?,
    val surgeMultiplier: Double? = null,
    val pickupAddress: String?,
    val dropAddress: String?,
    val labelInfo: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val totalDistanceKm: Double? = null,
    val totalTimeMin: Double? = null,
    val valuePerKm: Double? = null,
    val valuePerHour: Double? = null,
    val valuePerMin: Double? = null,
    val profit: Double? = null,
    val profitPct: Double? = null,
    val profitPerHour: Double? = null,
    val semaphore: Semaphore = Semaphore.YELLOW,
    val valorKmSemaphore: Semaphore = Semaphore.YELLOW,
    val valorHrSemaphore: Semaphore = Semaphore.YELLOW,
    val valorMinSemaphore: Semaphore = Semaphore.YELLOW,
    val notaPaxSemaphore: Semaphore = Semaphore.YELLOW,
    val profitSemaphore: Semaphore = Semaphore.YELLOW,
    val confidence: Float = 0f,
    val rawOcr: String? = null,
    val screenshotPath: String? = null
) {
    /**
     * Built only from platform and raw trip figures, so the same trip captured at another time
     * gets the same key. Null fields print as "null", so offers missing the same fields still
     * match.
     */
    fun dedupKey(): String =
        "$platform|$price|$pickupDistanceKm|$pickupTimeMin|$dropDistanceKm|$dropTimeMin|$rating"

    /**
     * All three profit keys share profitSemaphore. An unknown key falls back to the overall
     * semaphore.
     */
    fun metricSemaphore(key: String): Semaphore = when (key) {
        "valorKm"  -> valorKmSemaphore
        "valorHr"  -> valorHrSemaphore
        "valorMin" -> valorMinSemaphore
        "notaPax"  -> notaPaxSemaphore
        "profit"   -> profitSemaphore
        "profitPct"   -> profitSemaphore
        "profitPerHr" -> profitSemaphore
        else       -> semaphore
    }

    /**
     * Uses the keys of metricSemaphore. "notaPax" reads rating, and an unknown key gives null.
     */
    fun metricValue(key: String): Double? = when (key) {
        "valorKm"  -> valuePerKm
        "valorHr"  -> valuePerHour
        "valorMin" -> valuePerMin
        "notaPax"  -> rating
        "profit"   -> profit
        "profitPct"   -> profitPct
        "profitPerHr" -> profitPerHour
        else       -> null
    }
}
