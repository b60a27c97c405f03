package com.telverio.androidsdk.example

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.ui.BubbleTriggerView

/**
 * The host app's part and nothing more: init with the Application context, a bubble widget, and
 * one button per player. The layout is built in code because test sources get no aapt pass.
 * Team and aliases are those of stubs/data/demo-team.json.
 */
class ExampleActivity : ComponentActivity() {

    /** What the SDK told the host, in order, for the runner to print. */
    val events = mutableListOf<String>()

    private val listener = object : JOINStoriesListener {
        override fun onTriggerFetchSuccess(itemCount: Int) = log("onTriggerFetchSuccess($itemCount)")
        override fun onTriggerFetchEmpty() = log("onTriggerFetchEmpty")
        override fun onTriggerFetchError(errorMessage: String) = log("onTriggerFetchError($errorMessage)")
        override fun onPlayerFetchSuccess() = log("onPlayerFetchSuccess")
        override fun onPlayerFetchError(errorMessage: String) = log("onPlayerFetchError($errorMessage)")
        override fun onPlayerLoaded() = log("onPlayerLoaded")
        override fun onPlayerDismissed(type: OnDismissState) = log("onPlayerDismissed($type)")
        override fun onContentLinkClick(link: String): Boolean = true.also { log("onContentLinkClick($link)") }
        override fun addToCart(offerId: String, onResult: (Boolean) -> Unit) = onResult(true).also { log("addToCart($offerId)") }
        override fun shoppingRedirect(offerId: String) = log("shoppingRedirect($offerId)")
        override fun seeToCart() = log("seeToCart")
    }

    lateinit var bubbles: BubbleTriggerView
    lateinit var horizontalButton: Button
    lateinit var verticalButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Telverio stories example"
        JOINStories.init(application, TEAM)
        // The listener is set before init, whose setter starts the fetch.
        bubbles = BubbleTriggerView(this).apply {
            joinListener = listener
            init = JOINStoriesInit(BUBBLES_ALIAS)
        }
        horizontalButton = Button(this).apply {
            text = "Horizontal player"
            setOnClickListener { JOINStories.startPlayer(this@ExampleActivity, BUBBLES_ALIAS, listener = listener) }
        }
        verticalButton = Button(this).apply {
            text = "Vertical player"
            setOnClickListener { JOINStories.showVerticalPlayer(this@ExampleActivity, VERTICAL_ALIAS, listener = listener) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bubbles, MATCH_PARENT, WRAP_CONTENT)
            addView(horizontalButton, MATCH_PARENT, WRAP_CONTENT)
            addView(verticalButton, MATCH_PARENT, WRAP_CONTENT)
        })
    }

    private fun log(event: String) {
        events += event
        Log.i(JOINStories.tag, event)
    }

    companion object {
        const val TEAM = "demo-team"
        const val BUBBLES_ALIAS = "demo-bubbles"
        const val VERTICAL_ALIAS = "demo-vertical"
    }
}
