package com.telverio.androidsdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs [ExampleActivity] against the stub server (stubs/StubServer.java), not a test of its own:
 *   java stubs/StubServer.java & mvn -q test -Dtest=ExampleRun -Dtelverio.api.url=http://127.0.0.1:8089/
 * Once the widget has loaded, -Dexample.player=horizontal or vertical taps that player's button,
 * -Dexample.story=N taps the widget's bubble N (from 0). Writes target/example.png and prints the listener calls and what the window shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleRun {

    @Test
    fun run() {
        checkNotNull(System.getProperty("telverio.api.url")) { "pass -Dtelverio.api.url=http://127.0.0.1:8089/" }
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        runUntil { activity.events.any { it.startsWith("onTriggerFetch") } }
        // Covers load through Glide on its own threads after the fetch.
        runUntil { activity.bubbles.isShown && !hasEmptyImage(activity.bubbles) }
        val story = System.getProperty("example.story")?.toInt()
        if (story != null) {
            activity.bubbles.scrollToPosition(story)
            runUntil(Duration.ofSeconds(1)) { false }
        }
        val tapped = when {
            story != null -> activity.bubbles.findViewHolderForAdapterPosition(story)?.itemView
            System.getProperty("example.player") == "horizontal" -> activity.horizontalButton
            System.getProperty("example.player") == "vertical" -> activity.verticalButton
            else -> null
        }
        if (tapped != null) {
            tapped.performClick()
            runUntil { activity.events.any { it == "onPlayerLoaded" || it.startsWith("onPlayerFetchError") } }
            runUntil(Duration.ofSeconds(3)) { false }
        }

        // The vertical player is a dialog: its window is drawn over the activity's.
        val windows = listOfNotNull(
            activity.window.decorView,
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
        )
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        windows.forEach { it.draw(Canvas(bitmap)) }
        File("target").mkdirs()
        File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Listener calls: ${activity.events}")
        println("Window (target/example.png, ${root.width}x${root.height}):")
        windows.forEach { dump(it, 1) }
    }

    /** Runs the main looper, in steps of real and looper time, until [done] or [timeout]. */
    private fun runUntil(timeout: Duration = Duration.ofSeconds(20), done: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** A shown ImageView without a drawable is a cover Glide has not delivered yet. */
    private fun hasEmptyImage(view: View): Boolean = view.isShown &&
        ((view is ImageView && view.drawable == null) ||
            (view is ViewGroup && (0 until view.childCount).any { hasEmptyImage(view.getChildAt(it)) }))

    /** Prints the SDK's views and every visible text, indented by depth. */
    private fun dump(view: View, depth: Int) {
        if (!view.isShown) return
        val isSdkView = view.javaClass.name.startsWith("com.telverio.androidsdk")
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }
        val printed = isSdkView || text != null
        if (printed) {
            val children = (view as? ViewGroup)?.let { " children=${it.childCount}" }.orEmpty()
            println("  ".repeat(depth) + view.javaClass.simpleName + " ${view.width}x${view.height}$children" + (text?.let { " \"$it\"" } ?: ""))
        }
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { dump(group.getChildAt(it), if (printed) depth + 1 else depth) } }
    }
}
