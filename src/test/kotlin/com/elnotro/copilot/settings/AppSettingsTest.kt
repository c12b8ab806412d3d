/*
 * Tests AppSettings on the app's store. Setters must show up in the state snapshot and persist, so
 * that a new AppSettings reads an equal snapshot. Metric moves swap neighbours and do nothing at
 * the ends or for unknown keys. Card values are clamped to ranges. The trial ends seven days after
 * the first run, needs premium or time left to be active, and is kept through logout.
 */
package com.elnotro.copilot.settings

import com.elnotro.copilot.CopilotoApp
import com.elnotro.copilot.model.CardType
import com.elnotro.copilot.model.MetricKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as CopilotoApp
    private val settings = app.settings
    private fun snap() = settings.state.value

    @Test
    fun settersReachTheSnapshotAndPersist() {
        assertFalse(snap().card.showProfit) // the CardConfig default
        settings.setCardType(CardType.RIGHT)
        settings.setMetricVisible("profit", true)
        settings.setFuelPrice(6.2)
        settings.setCostPerKm("BR", 0.9)
        settings.setSemaphoreKm("BR", 2.0, 1.2)
        settings.setMarketOverride("AUTO")
        assertEquals(CardType.RIGHT, snap().card.cardType)
        assertTrue(snap().card.showProfit)
        assertEquals(6.2, snap().vehicle.fuelPrice, 1e-6)
        val br = snap().profileFor("BR")
        // The values are rounded to six decimals before comparing, so tiny differences still count
        // as equal.
        assertEquals(listOf(0.9, 2.0, 1.2), listOf(br.costPerKm, br.goodValueKm, br.badValueKm).map { Math.round(it * 1e6) / 1e6 })
        assertEquals(0.30, snap().profileFor("PT").costPerKm, 1e-9) // other markets untouched
        // The whole snapshot must match, so every setter above persists.
        assertEquals(snap(), AppSettings(app).state.value) // a new store reads the same
    }

    @Test
    fun moveMetricSwapsNeighboursAndStopsAtTheEnds() {
        // The default order begins valorKm, valorHr, valorMin, so one move up swaps valorHr with
        // valorKm.
        settings.moveMetric(MetricKey.VALOR_HR, up = true)
        assertEquals(listOf("valorHr", "valorKm", "valorMin"), snap().card.metricsOrder.take(3))
        settings.moveMetric(MetricKey.VALOR_HR, up = true)   // already first
        settings.moveMetric(MetricKey.PROFIT_PER_HR, up = false) // already last
        settings.moveMetric("unknown", up = true)
        // Moving the first key up, the last key down, or an unknown key changes nothing. The seven
        // keys are left in this order.
        assertEquals(listOf("valorHr", "valorKm", "valorMin", "notaPax", "profit", "profitPct", "profitPerHr"), snap().card.metricsOrder)
    }

    @Test
    fun cardValuesAreClamped() {
        // The cases show the ranges: font size 10 to 24, opacity 0.4 to 1, and duration 2 000 to
        // 60 000 ms.
        settings.setFontSize(30); settings.setOpacity(0.1f); settings.setDurationMs(500)
        assertEquals(24, snap().card.fontSize)
        assertEquals(0.4f, snap().card.opacity)
        assertEquals(2_000L, snap().card.durationMs)
        settings.setFontSize(5); settings.setOpacity(2f); settings.setDurationMs(120_000)
        assertEquals(listOf(10, 1f, 60_000L), listOf(snap().card.fontSize, snap().card.opacity, snap().card.durationMs))
    }

    @Test
    fun trialEndsSevenDaysAfterTheFirstRunAndLogoutKeepsIt() {
        val auth = snap().auth
        // Seven days is 604 800 000 ms after firstRunAt.
        assertEquals(settings.firstRunAt + 7 * 86_400_000L, auth.trialEndsAtMs)
        assertTrue(auth.active && settings.licensedActive())
        // active needs either a trial end in the future or premium: a past or null end with no
        // premium is inactive.
        assertFalse(auth.copy(trialEndsAtMs = System.currentTimeMillis() - 1).active)
        assertFalse(auth.copy(trialEndsAtMs = null).active)
        assertTrue(auth.copy(trialEndsAtMs = null, premium = true).active)
        settings.setAuth("a@b.c", "tok")
        settings.setEntitlements(false, "free", null)
        assertTrue(snap().auth.loggedIn)
        settings.logout()
        assertFalse(snap().auth.loggedIn)
        // Logout clears the login but leaves the trial end as it was.
        assertEquals(auth.trialEndsAtMs, snap().auth.trialEndsAtMs)
    }
}
