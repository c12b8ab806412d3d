package com.elnotro.copilot

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Finds texts and clicks in an activity's Compose tree (no ui-test artifacts are served). */
class ComposeTree(private val activity: Activity) {

    fun frames(n: Int = 10) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS) }

    /** Runs frames until [cond] holds, letting background coroutines finish meanwhile. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; texts: ${texts()}" }
            Thread.sleep(20); frames(1)
        }
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk((root() ?: error("no compose view")).semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun own(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun deep(n: SemanticsNode): List<String> = own(n) + n.children.flatMap(::deep)

    fun texts(): List<String> = nodes().flatMap(::own)

    fun has(text: String) = texts().any { text in it }

    /** Clicks the innermost clickable node whose texts contain [text]; [nth] picks among equals. */
    fun click(text: String, nth: Int = 0) {
        val found = nodes().filter { it.config.contains(SemanticsActions.OnClick) && deep(it).any { t -> text in t } }
        val node = found.filter { deep(it).size == found.minOfOrNull { n -> deep(n).size } }.getOrNull(nth)
            ?: error("no clickable '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { it.config.contains(SemanticsActions.SetText) && deep(it).any { t -> label in t } }
            ?: error("no field '$label' in ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames()
    }
}
