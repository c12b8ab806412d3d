/*
 * Turns a parsed offer and its market profile into per-km, per-hour, per-minute and profit
 * figures. It grades them as traffic-light semaphores and returns a copy of the offer with those
 * fields filled in. A metric whose inputs are missing, or whose divisor is zero, stays null, and
 * sem grades a null as YELLOW.
 */
package com.elnotro.copilot.calc

import com.elnotro.copilot.model.MarketProfile
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.Semaphore

/**
 * Motor de cálculo.
 * Recibe una oferta parseada + perfil de mercado y calcula todas las métricas.
 */
object MetricsCalculator {

    fun evaluate(offer: Offer, profile: MarketProfile, costPerKm: Double): Offer {
        // Sums whichever of the pickup and drop legs are present, so 3.0 and null gives 3.0. The
        // total is null only when both legs are missing.
        val totalDist = listOfNotNull(offer.pickupDistanceKm, offer.dropDistanceKm).takeIf { it.isNotEmpty() }?.sum()
        val totalTime = listOfNotNull(offer.pickupTimeMin, offer.dropTimeMin).takeIf { it.isNotEmpty() }?.sum()

        val perKm = if (offer.price != null && totalDist != null && totalDist > 0)
            offer.price / totalDist else null
        val perHour = if (offer.price != null && totalTime != null && totalTime > 0)
            // Minutes are converted to hours, so a price of 12 over 30 minutes gives 12 / 0.5 =
            // 24.
            offer.price / (totalTime / 60.0) else null
        val perMin = if (offer.price != null && totalTime != null && totalTime > 0)
            offer.price / totalTime else null

        // Profit only needs a distance, even a zero one. For example, price 10, 4 km and a cost of
        // 0.5 per km gives 10 − 2 = 8, which is a profitPct of 80.
        val profit = if (offer.price != null && totalDist != null)
            offer.price - (totalDist * costPerKm) else null
        val profitPct = if (profit != null && offer.price != null && offer.price > 0)
            (profit / offer.price) * 100 else null
        val profitPerHour = if (profit != null && totalTime != null && totalTime > 0)
            profit / (totalTime / 60.0) else null

        val kmSem = sem(perKm, profile.goodValueKm, profile.badValueKm)
        val hrSem = sem(perHour, profile.goodValueHour, profile.badValueHour)
        val ratingSem = sem(offer.rating, profile.goodRating, profile.badRating)
        val profitSem = sem(profitPct, profile.goodProfitPct, profile.badProfitPct)

        // Semáforo compuesto de la tarjeta
        val cardSem = when {
            // The order of these branches decides the card colour. With no value per km and no
            // profit, the card is YELLOW. Otherwise a RED km or profit grade wins, and GREEN
            // requires a GREEN km grade. The hour and rating grades never affect the card.
            perKm == null && profit == null -> Semaphore.YELLOW
            kmSem == Semaphore.RED || profitSem == Semaphore.RED -> Semaphore.RED
            kmSem == Semaphore.GREEN && profitSem != Semaphore.RED -> Semaphore.GREEN
            else -> Semaphore.YELLOW
        }

        return offer.copy(
            totalDistanceKm = totalDist,
            totalTimeMin = totalTime,
            valuePerKm = perKm,
            valuePerHour = perHour,
            valuePerMin = perMin,
            profit = profit,
            profitPct = profitPct,
            profitPerHour = profitPerHour,
            semaphore = cardSem,
            valorKmSemaphore = kmSem,
            valorHrSemaphore = hrSem,
            valorMinSemaphore = hrSem,
            notaPaxSemaphore = ratingSem,
            profitSemaphore = profitSem
        )
    }

    /**
     * Higher is better and both thresholds are inclusive. With good 1.0 and bad 0.6, a value of
     * 1.0 is GREEN, 0.8 is YELLOW and 0.5 is RED.
     */
    private fun sem(value: Double?, good: Double, bad: Double): Semaphore {
        if (value == null) return Semaphore.YELLOW
        return when {
            value >= good -> Semaphore.GREEN
            value >= bad -> Semaphore.YELLOW
            else -> Semaphore.RED
        }
    }
}
