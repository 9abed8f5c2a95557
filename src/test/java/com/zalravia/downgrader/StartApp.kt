/*
 * Runs the app step by step from system properties. start sets qualifiers, storage and
 * permissions, launches MainActivity, and waits for the loading text to disappear. It then clicks
 * each action from start.actions in turn. After each step, settle waits for the screen to stop
 * changing, and show prints every text in the semantics tree along with any new toast or clipboard
 * text. A PNG of the window ends the run. texts walks the unmerged tree of every root, so dialogs
 * are included and disabled nodes are marked.
 */
package com.zalravia.downgrader

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The app as start.sh starts it: MainActivity under Robolectric with the real classes, getprop and
 * the upgrade service from stubs/. start.actions lists, separated by '|', the texts or descriptions
 * to click in turn; after the start and each click the screen's texts are printed, and a screenshot
 * is written at the end. Not part of `mvn test`: its name doesn't end in Test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp-hdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the number of toasts already printed, so show prints a toast only when one appeared
     * after the previous step.
     */
    private var toastsShown = 0
    /**
     * This is the last clipboard text printed, so the same clip is not printed again after later
     * steps.
     */
    private var clipShown: CharSequence? = null

    @Test
    fun start() {
        // A non-blank start.qualifiers replaces the @Config qualifiers for this run; a blank or
        // missing value keeps them.
        System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let(RuntimeEnvironment::setQualifiers)
        // The person at the phone grants the storage access and notifications the actions ask for;
        // Robolectric lists no external storage volume until one is added.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(context).grantPermissions(
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val loading = context.getString(R.string.loading_device_info)
            // The wait ends when no text on screen contains the loading string, or fails after 30
            // seconds.
            rule.waitUntil(30_000) { texts().none { it.contains(loading) } }
            settle()
            show("started")
            // For example "Query|About||Close" gives three actions in order; empty and blank
            // pieces are dropped.
            System.getProperty("start.actions").orEmpty().split('|').filter { it.isNotBlank() }.forEach { action ->
                val target = hasText(action) or hasContentDescription(action)
                // A target missing from the tree, such as a lazy list item that is not yet
                // composed, is first scrolled to inside the scrollable node. This lookup needs
                // exactly one node with a scroll action.
                if (rule.onAllNodes(target, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                    rule.onNode(hasScrollAction()).performScrollToNode(target)
                }
                // The unmerged tree lets a text inside a merged button or row be matched directly.
                rule.onNode(target, useUnmergedTree = true).performClick()
                settle()
                show("after clicking \"$action\"")
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size; native graphics mode makes draw produce
                // real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("screenshot.dir") ?: "target/screenshots", "app.png")
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }

    /** Waits until the screen's texts stay the same for two seconds, at most a minute. */
    private fun settle() {
        // Worked example: if the texts last change at 0.5 s, the loop stops at 2.5 s. If they keep
        // changing, it stops at the 60 s deadline.
        val deadline = System.currentTimeMillis() + 60_000
        var last = texts()
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - stableSince < 2_000 && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs the steps posted to it, and the sleep gives background
            // threads time between polls.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
            val now = texts()
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
    }

    private fun texts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { root -> textsOf(root) }

    private fun textsOf(node: SemanticsNode, inDisabled: Boolean = false): List<String> {
        // Disabled is passed down, so every text under a disabled node is marked too.
        val disabled = inDisabled || node.config.contains(SemanticsProperties.Disabled)
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        return own.map { if (disabled) "$it (disabled)" else it } + node.children.flatMap { textsOf(it, disabled) }
    }

    private fun show(step: String) {
        println("---- screen $step")
        texts().forEach { println("  $it") }
        // Only the newest toast is printed, even when several were shown during one step.
        ShadowToast.shownToastCount().let { count ->
            if (count > toastsShown) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toastsShown = count
        }
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.getItemAt(0)?.text
        if (clip != null && clip != clipShown) println("  clipboard: $clip")
        clipShown = clip
    }
}
