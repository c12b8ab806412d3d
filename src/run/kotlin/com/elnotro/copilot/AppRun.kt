package com.elnotro.copilot

import android.graphics.Bitmap
import android.graphics.Canvas
import com.elnotro.copilot.bus.DebugBus
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric hosts the app as a device would, and this class plays
 * the user. Not a test; `mvn test` does not run it. The server URL comes from -Dapp.serverUrl.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as CopilotoApp
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ComposeTree(activity).apply { frames() }
        ui.click(activity.getString(R.string.ob_btn_done))
        ui.type(app.settings.serverUrl, System.getProperty("app.serverUrl", "http://127.0.0.1:8765"))
        ui.click(activity.getString(R.string.sync_now))
        ui.waitFor("the sync") { DebugBus.log.value.any { "SYNC" in it } }
        Thread.sleep(2_000); ui.frames()
        val out = File("target/screens").apply { mkdirs() }
        listOf(R.string.nav_home, R.string.nav_offers, R.string.nav_card, R.string.nav_vehicle, R.string.nav_conta)
            .forEachIndexed { i, tab ->
                val name = activity.resources.getResourceEntryName(tab)
                ui.click(activity.getString(tab))
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File(out, "${i + 1}-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        println("== screens in ${out.absolutePath}\n== debug log (oldest first)")
        DebugBus.log.value.reversed().forEach(::println)
    }
}
