/*
 * Drives CaptureService under Robolectric. feed builds an active window of text nodes and sends a
 * content-changed event for a package. The results are read from OfferBus, DebugBus, the overlay
 * views held by the window manager, notifications, text-to-speech, the screenshot file, the stored
 * history and the TestBackend hits. The database outlives each test's app, so stored rows are
 * matched by capture time. The trial test pushes the first-run time into the past to check that
 * nothing is captured.
 */
package com.elnotro.copilot.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.platform.ComposeView
import com.elnotro.copilot.CopilotoApp
import com.elnotro.copilot.R
import com.elnotro.copilot.bus.DebugBus
import com.elnotro.copilot.bus.OfferBus
import com.elnotro.copilot.model.CardType
import com.elnotro.copilot.net.TestBackend
import com.elnotro.copilot.model.Semaphore
import com.elnotro.copilot.settings.AppSettings
import com.elnotro.copilot.ui.offerSummary
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CaptureServiceTest {
    private val app = RuntimeEnvironment.getApplication() as CopilotoApp
    /**
     * These six texts parse to a price of 12.5, a pickup of 2.3 km in 5 min, a drop of 5.1 km in
     * 14 min, and a rating of 4.92.
     */
    private val offerTexts = arrayOf("R$ 12,50", "2,3 km", "5 min", "5,1 km", "14 min", "4,92")

    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private fun service() = Robolectric.setupService(CaptureService::class.java)

    private fun views(s: CaptureService) =
        (shadowOf(s.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /**
     * idle advances the main looper's clock, which is what runs the card's timers.
     */
    private fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** The active window of [pkg] holds one node per text; [viewId] names the first one. */
    private fun feed(s: CaptureService, pkg: String, vararg texts: String, viewId: String? = null) {
        val root = AccessibilityNodeInfo()
        texts.forEachIndexed { i, t ->
            val n = AccessibilityNodeInfo(); n.text = t
            // Only the first node gets the view id, which the rule's triggerViewIds is checked
            // against.
            if (i == 0) n.viewIdResourceName = viewId
            shadowOf(root).addChild(n)
        }
        shadowOf(s).setRootInActiveWindow(root)
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
        idle()
    }

    private fun rows() = runBlocking { app.offerRepository.history.first() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round both sleeps in real time and advances the looper, so work on other threads
        // and on the main looper can both go on.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20); idle(20) }
    }

    @Test
    fun offerFromTargetAppIsRatedShownStoredAndUploaded() {
        val be = TestBackend().apply { routes["/events/batch"] = { 200 to "{}" } }
        try {
            app.settings.serverUrl = be.url
            // With a manual cost of 0.5 per km, the cost is (2.3 + 5.1) × 0.5 = 3.7.
            app.settings.setUseComputedCost(false); app.settings.setManualCostPerKm(0.5)
            // The override market (PT) with a good/bad per km that no default profile has.
            app.settings.setSemaphoreKm("PT", 2.0, 1.0)
            app.settings.setCardType(CardType.RIGHT); app.settings.setDurationMs(3_000)
            val s = service()
            feed(s, "com.ubercab.driver", *offerTexts)

            val o = OfferBus.offers.value.first()
            assertEquals(listOf(12.5, 2.3, 5.0, 5.1, 14.0, 4.92), listOf(o.price, o.pickupDistanceKm, o.pickupTimeMin, o.dropDistanceKm, o.dropTimeMin, o.rating))
            assertEquals(12.5 - 7.4 * 0.5, o.profit!!, 1e-9)
            // 12.5 / 7.4 falls between PT's bad 1.0 and good 2.0.
            assertEquals(Semaphore.YELLOW, o.valorKmSemaphore) // 1.69/km: green under BR's 1.60 and PT's 1.20
            assertTrue(DebugBus.log.value.any { offerSummary(o) in it })

            val card = views(s).single()
            assertTrue(card is ComposeView)
            val lp = card.layoutParams as WindowManager.LayoutParams
            assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type)
            // CardType.RIGHT puts the card at the top end of the screen.
            assertEquals(Gravity.TOP or Gravity.END, lp.gravity)
            // With a 3 000 ms duration the card is still there at 200 + 2 500 ms and gone by 3 300
            // ms.
            idle(2_500); assertEquals(1, views(s).size)
            idle(600); assertTrue(views(s).isEmpty())

            // The database outlives each test's app, so rows are told apart by capture time.
            waitFor("upload") { be.hits.any { " /events/batch " in it && "\"capturedAt\":${o.capturedAt}," in it } }
            assertEquals(o.dedupKey(), rows().single { it.capturedAt == o.capturedAt }.dedupKey())
            // No notification is posted, since this test sets no notify switch.
            assertEquals(0, shadowOf(notifications).size())
        } finally {
            be.stop()
        }
    }

    @Test
    fun switchesAddNotificationVoiceAndScreenshot() {
        // All three switches are turned on, so each offer is also posted, spoken and
        // screenshotted.
        app.settings.setNotifyText(true); app.settings.setNotifyVoice(true); app.settings.setScreenshotEnabled(true)
        val s = service()
        feed(s, "com.app99.driver", *offerTexts)
        val o = OfferBus.offers.value.first()
        val summary = offerSummary(o)

        val n = shadowOf(notifications).allNotifications.single()
        assertEquals(summary, n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_offer, n.smallIcon.resId)
        assertEquals(app.getString(R.string.notif_channel),
            notifications.getNotificationChannel(n.channelId).name)
        assertEquals(summary, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // The path is set on the offer before the file is written, so the test then waits for the
        // bytes and for the stored row.
        val shot = File(o.screenshotPath!!)
        assertTrue(shot.path.startsWith(app.filesDir.path))
        waitFor("screenshot") { shot.length() > 0 }
        waitFor("row") { rows().any { it.capturedAt == o.capturedAt && it.screenshotPath == shot.path } }
    }

    @Test
    fun otherAppsUnmatchedTriggersAndRepeatsAreSkipped() {
        val s = service()
        val before = OfferBus.offers.value
        feed(s, "com.example.other", *offerTexts)
        // assertSame shows the offer list is untouched: another package's window is ignored.
        assertSame(before, OfferBus.offers.value)

        // The app's own rule wants its fare view; the same texts without it don't trigger.
        assertTrue(app.parserEngine.installRule("""{"id":"u","appPackage":"com.ubercab.driver","triggerViewIds":["com.ubercab.driver:id/fare"],
            "fields":{"price":{"regex":"R\\$\\s*([\\d,]+)"}}}"""))
        feed(s, "com.ubercab.driver", *offerTexts)
        assertSame(before, OfferBus.offers.value)
        // With the fare id on the first node the rule triggers, and its parserId "u" shows it won
        // over any built-in rule.
        feed(s, "com.ubercab.driver", *offerTexts, viewId = "com.ubercab.driver:id/fare")
        val after = OfferBus.offers.value
        assertNotEquals(before, after)
        assertEquals("u", after.first().parserId)
        assertEquals(1, views(s).size)

        // Feeding the same texts again is treated as a repeat, so there is no new offer and no new
        // card.
        feed(s, "com.ubercab.driver", *offerTexts, viewId = "com.ubercab.driver:id/fare")
        assertSame(after, OfferBus.offers.value)
    }

    @Test
    fun nothingIsCapturedAfterTheTrial() {
        // The first run is set a minute past the trial. commit writes it at once, before the new
        // AppSettings reads it.
        app.getSharedPreferences("elnotro_settings", Context.MODE_PRIVATE).edit()
            .putLong("first_run_at", System.currentTimeMillis() - AppSettings.TRIAL_MS - 60_000).commit()
        // A fresh store is needed so the past first-run time is read.
        app.settings = AppSettings(app)
        val s = service()
        val before = OfferBus.offers.value
        val start = System.currentTimeMillis()
        feed(s, "com.ubercab.driver", *offerTexts)
        assertSame(before, OfferBus.offers.value)
        assertTrue(views(s).isEmpty())
        // The pause gives any off-thread storing time to finish before the test checks that no row
        // was stored since start.
        Thread.sleep(300)
        assertTrue(rows().none { it.capturedAt >= start })
    }
}
