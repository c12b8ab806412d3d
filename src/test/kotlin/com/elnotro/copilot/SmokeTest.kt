package com.elnotro.copilot

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.robolectric.RuntimeEnvironment
import com.elnotro.copilot.ui.CardScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication() as CopilotoApp
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { CardScreen(app.settings) }
        val t = ComposeTree(a); t.frames()
        println(t.texts())
        assertTrue(t.has("Pré-visualização"))
    }
}
