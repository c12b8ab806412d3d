package com.elnotro.copilot.calc

import com.elnotro.copilot.model.MarketProfile
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MetricsCalculatorTest {
    private val br = MarketProfile.forMarket("BR") // good/bad per km 1.60/1.10, per hour 30/18

    private fun offer(price: Double?, pickKm: Double?, pickMin: Double?, dropKm: Double?, dropMin: Double?, rating: Double? = 4.9) =
        Offer(1L, "com.app99.driver", "t", 1, "BR", "BRL", price, pickKm, pickMin, dropKm, dropMin, rating, null,
            pickupAddress = null, dropAddress = null)

    @Test
    fun workedOffer() {
        val o = MetricsCalculator.evaluate(offer(20.0, 2.0, 5.0, 8.0, 25.0), br, 0.5)
        assertEquals(10.0, o.totalDistanceKm!!, 1e-9)
        assertEquals(30.0, o.totalTimeMin!!, 1e-9)
        assertEquals(2.0, o.valuePerKm!!, 1e-9)
        assertEquals(40.0, o.valuePerHour!!, 1e-9)
        assertEquals(20.0 / 30, o.valuePerMin!!, 1e-9)
        assertEquals(15.0, o.profit!!, 1e-9)
        assertEquals(75.0, o.profitPct!!, 1e-9)
        assertEquals(30.0, o.profitPerHour!!, 1e-9)
        assertEquals(Semaphore.GREEN, o.semaphore)
        assertEquals(listOf(Semaphore.GREEN, Semaphore.GREEN, Semaphore.GREEN, Semaphore.GREEN, Semaphore.GREEN),
            listOf(o.valorKmSemaphore, o.valorHrSemaphore, o.valorMinSemaphore, o.notaPaxSemaphore, o.profitSemaphore))
    }

    @Test
    fun redProfitOutweighsGreenPerKmAndLowValuesAreRed() {
        // 2.0/km is green, but at 1.8/km cost the profit is 10% (< 20): the card is red.
        val o = MetricsCalculator.evaluate(offer(20.0, 2.0, 5.0, 8.0, 25.0, rating = 4.6), br, 1.8)
        assertEquals(Semaphore.GREEN, o.valorKmSemaphore)
        assertEquals(Semaphore.RED, o.profitSemaphore)
        assertEquals(Semaphore.RED, o.semaphore)
        assertEquals(Semaphore.YELLOW, o.notaPaxSemaphore)
        val low = MetricsCalculator.evaluate(offer(10.0, 2.0, 5.0, 8.0, 55.0, rating = 4.0), br, 0.1)
        assertEquals(Semaphore.RED, low.valorKmSemaphore)
        assertEquals(Semaphore.RED, low.valorHrSemaphore)
        assertEquals(Semaphore.RED, low.notaPaxSemaphore)
        assertEquals(Semaphore.RED, low.semaphore)
    }

    @Test
    fun missingLegsAndPrice() {
        // Only the drop leg known: totals are that leg.
        val drop = MetricsCalculator.evaluate(offer(12.0, null, null, 6.0, 20.0), br, 0.5)
        assertEquals(6.0, drop.totalDistanceKm!!, 1e-9)
        assertEquals(36.0, drop.valuePerHour!!, 1e-9)
        // No distance, no time: nothing per km / hour, no profit, and the card stays yellow.
        val none = MetricsCalculator.evaluate(offer(12.0, null, null, null, null, rating = 5.0), br, 0.5)
        assertNull(none.totalDistanceKm); assertNull(none.valuePerKm); assertNull(none.profit); assertNull(none.valuePerHour)
        assertEquals(Semaphore.YELLOW, none.semaphore)
        assertEquals(Semaphore.GREEN, none.notaPaxSemaphore)
        // No price: distances still add up, no rates.
        val free = MetricsCalculator.evaluate(offer(null, 1.0, 2.0, 3.0, 4.0), br, 0.5)
        assertEquals(4.0, free.totalDistanceKm!!, 1e-9); assertNull(free.valuePerKm); assertNull(free.profitPct)
    }
}
