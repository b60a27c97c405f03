package com.telverio.androidsdk.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telverio.androidsdk.JOINStories
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs [ExampleActivity] against the stub server (stubs/StubServer.java), not a test of its own:
 *   java stubs/StubServer.java & mvn -q test -Dtest=ExampleRun -Dtelverio.api.url=http://127.0.0.1:8089/
 * Once the widgets have loaded, -Dexample.player=horizontal or vertical taps that player's button
 * (embedded places the vertical player in the layout and waits for it to load),
 * -Dexample.story=N taps story N (from 0) of -Dexample.widget=bubbles (default), list or grid.
 * -Dexample.team and -Dexample.apiKey start the activity with another team or an API key;
 * -Dexample.segment calls setSegmentationKey and -Dexample.conversionType sends a conversion of that
 * type before the activity is paused and stopped, which sends the page exit and flushes analytics.
 * Writes target/example.png and prints the listener calls, analytics callbacks and what the window shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleRun {

    @Test
    fun run() {
        checkNotNull(System.getProperty("telverio.api.url")) { "pass -Dtelverio.api.url=http://127.0.0.1:8089/" }
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        System.getProperty("example.team")?.let { intent.putExtra("team", it) }
        System.getProperty("example.apiKey")?.let { intent.putExtra("apiKey", it) }
        intent.putExtra("embedded", System.getProperty("example.player") == "embedded")
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = controller.get()
        runUntil { activity.events.count { it.startsWith("onTriggerFetch") } == 3 }
        // A widget shows its items after the success call, once its configuration is resolved;
        // covers load through Glide on its own threads after that.
        val widgets = listOf(activity.bubbles, activity.cardList, activity.cardGrid)
        val content = activity.findViewById<View>(android.R.id.content)
        runUntil {
            widgets.count { it.isShown && it.childCount > 0 } == activity.events.count { it.startsWith("onTriggerFetchSuccess") } &&
                !hasEmptyImage(content)
        }
        val story = System.getProperty("example.story")?.toInt()
        val widget = when (System.getProperty("example.widget")) {
            "list" -> activity.cardList
            "grid" -> activity.cardGrid
            else -> activity.bubbles
        }
        if (story != null) {
            widget.scrollToPosition(story)
            runUntil(Duration.ofSeconds(1)) { false }
        }
        val tapped = when {
            story != null -> widget.findViewHolderForAdapterPosition(story)?.itemView
            System.getProperty("example.player") == "horizontal" -> activity.horizontalButton
            System.getProperty("example.player") == "vertical" -> activity.verticalButton
            else -> null
        }
        tapped?.performClick()
        if (tapped != null || activity.embeddedPlayer != null) {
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
        println("Analytics callbacks: ${activity.analytics}")
        println("Window (target/example.png, ${root.width}x${root.height}):")
        windows.forEach { dump(it, 1) }

        System.getProperty("example.segment")?.let { JOINStories.setSegmentationKey(it) }
        System.getProperty("example.conversionType")?.let { type ->
            val result = runCatching { JOINStories.sendConversion("example", type) }
            println("sendConversion(\"example\", \"$type\"): " + result.fold({ "sent" }, { "${it.javaClass.simpleName}: ${it.message}" }))
        }
        // Leaving the screen: page exit, then the stop flushes the analytics batch to the stub.
        controller.pause().stop()
        runUntil(Duration.ofSeconds(2)) { false }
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
