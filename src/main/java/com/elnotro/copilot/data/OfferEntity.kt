/*
 * Stores captured offers as rows of the Room table offers and converts between those rows and the
 * Offer model in both directions. The two mappings copy the same fields by name, except that id
 * and synced exist only on the row: toOffer leaves them out and from supplies them. The semaphore
 * enum is stored as its constant name, so renaming a constant changes how older rows read back.
 */
package com.elnotro.copilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.Semaphore

/**
 * Each figure from price through profitPerHour, and the addresses, coordinates, label, raw text
 * and screenshot path, is nullable, so a row can hold an offer with any of them absent. Semaphore
 * and confidence are always set.
 */
@Entity(tableName = "offers")
data class OfferEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capturedAt: Long,
    val synced: Boolean = false,
    val platform: String,
    val parserId: String,
    val parserVersion: Int,
    val market: String,
    val currency: String,
    val price: Double?,
    val pickupDistanceKm: Double?, val pickupTimeMin: Double?,
    val dropDistanceKm: Double?,   val dropTimeMin: Double?,
    val rating: Double?,
    val stops: Int?,
    val surgeMultiplier: Double?,
    val pickupAddress: String?, val dropAddress: String?,
    val labelInfo: String?,
    val lat: Double?, val lng: Double?,
    val totalDistanceKm: Double?, val totalTimeMin: Double?,
    val valuePerKm: Double?, val valuePerHour: Double?, val valuePerMin: Double?,
    val profit: Double?, val profitPct: Double?, val profitPerHour: Double?,
    val semaphore: String,
    val confidence: Float,
    val rawOcr: String?,
    val screenshotPath: String?,
) {
    /**
     * Rebuilds the model without id or synced. If the stored semaphore string matches no Semaphore
     * constant, valueOf throws, and runCatching turns that into YELLOW so the read still succeeds.
     */
    fun toOffer() = Offer(
        capturedAt = capturedAt, platform = platform,
        parserId = parserId, parserVersion = parserVersion, market = market, currency = currency,
        price = price, pickupDistanceKm = pickupDistanceKm, pickupTimeMin = pickupTimeMin,
        dropDistanceKm = dropDistanceKm, dropTimeMin = dropTimeMin, rating = rating,
        stops = stops, surgeMultiplier = surgeMultiplier,
        pickupAddress = pickupAddress, dropAddress = dropAddress, labelInfo = labelInfo,
        lat = lat, lng = lng, totalDistanceKm = totalDistanceKm, totalTimeMin = totalTimeMin,
        valuePerKm = valuePerKm, valuePerHour = valuePerHour, valuePerMin = valuePerMin,
        profit = profit, profitPct = profitPct, profitPerHour = profitPerHour,
        semaphore = runCatching { Semaphore.valueOf(semaphore) }.getOrDefault(Semaphore.YELLOW),
        confidence = confidence, rawOcr = rawOcr, screenshotPath = screenshotPath,
    )

    companion object {
        // Builds a row for insertion. The id keeps its default of 0, which Room's autoGenerate
        // treats as unset and replaces with a new key. Because synced defaults to false, a row is
        // marked as synced only when the caller passes true.
        fun from(o: Offer, synced: Boolean = false) = OfferEntity(
            capturedAt = o.capturedAt, synced = synced,
            platform = o.platform, parserId = o.parserId, parserVersion = o.parserVersion,
            market = o.market, currency = o.currency,
            price = o.price, pickupDistanceKm = o.pickupDistanceKm, pickupTimeMin = o.pickupTimeMin,
            dropDistanceKm = o.dropDistanceKm, dropTimeMin = o.dropTimeMin, rating = o.rating,
            stops = o.stops, surgeMultiplier = o.surgeMultiplier,
            pickupAddress = o.pickupAddress, dropAddress = o.dropAddress, labelInfo = o.labelInfo,
            lat = o.lat, lng = o.lng,
            totalDistanceKm = o.totalDistanceKm, totalTimeMin = o.totalTimeMin,
            valuePerKm = o.valuePerKm, valuePerHour = o.valuePerHour, valuePerMin = o.valuePerMin,
            profit = o.profit, profitPct = o.profitPct, profitPerHour = o.profitPerHour,
            semaphore = o.semaphore.name, confidence = o.confidence,
            rawOcr = o.rawOcr, screenshotPath = o.screenshotPath,
        )
    }
}
