package com.telverio.androidsdk.example

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.telverio.androidsdk.CardGridConfiguration
import com.telverio.androidsdk.CardListConfiguration
import com.telverio.androidsdk.JOINAnalyticsPlayer
import com.telverio.androidsdk.JOINAnalyticsTrigger
import com.telverio.androidsdk.JOINStories
import com.telverio.androidsdk.JOINStoriesAnalyticsListener
import com.telverio.androidsdk.JOINStoriesInit
import com.telverio.androidsdk.JOINStoriesListener
import com.telverio.androidsdk.JOINStoriesPlayerEventType
import com.telverio.androidsdk.JOINStoriesTriggerEventType
import com.telverio.androidsdk.OnDismissState
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.ui.BaseTriggerView
import com.telverio.androidsdk.ui.BubbleTriggerView
import com.telverio.androidsdk.ui.CardTriggerView
import com.telverio.androidsdk.ui.JOINVerticalPlayerView

/**
 * The host app's part and nothing more: init with the Application context, a tracking user id and
 * one conversion, the three widgets (bubbles, a card list, a card grid on the vertical alias), and
 * one button per player. The layout is built in code because test sources get no aapt pass.
 * Team and aliases are those of stubs/data/demo-team.json; the intent extras "team" and "apiKey"
 * stand for a host's own settings, and "embedded" places the vertical player in the layout.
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

    /** The analytics callbacks, as "<event> <alias or story>", apart from the listener calls above. */
    val analytics = mutableListOf<String>()

    private val analyticsListener = object : JOINStoriesAnalyticsListener {
        @Deprecated("Use joinStoriesAnalyticsCallback")
        override fun onTriggerAnalyticsCallback(event: JOINStoriesTriggerEventType, data: JOINAnalyticsTrigger) {
            analytics += "trigger:$event ${data.cpWidgetAlias}"
        }
        @Deprecated("Use joinStoriesAnalyticsCallback")
        override fun onPlayerAnalyticsCallback(event: JOINStoriesPlayerEventType, data: JOINAnalyticsPlayer) {
            analytics += "player:$event ${data.storyId}"
        }
        override fun joinStoriesAnalyticsCallback(event: JOINTrackingEvent, payload: Map<String, Any>) {
            analytics += "${event.value} ${payload["widget_alias"] ?: payload["story_id"] ?: ""}".trim()
        }
    }

    lateinit var bubbles: BubbleTriggerView
    lateinit var cardList: CardTriggerView
    lateinit var cardGrid: CardTriggerView
    lateinit var horizontalButton: Button
    lateinit var verticalButton: Button
    var embeddedPlayer: JOINVerticalPlayerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Telverio stories example"
        val team = intent.getStringExtra("team") ?: TEAM
        val apiKey = intent.getStringExtra("apiKey")
        if (apiKey == null) JOINStories.init(application, team, SEGMENT)
        else JOINStories.initWithApiKey(application, team, apiKey, SEGMENT)
        JOINStories.setTrackingUserId("example-user")
        JOINStories.sendConversion("example-opened", "page_open")
        bubbles = widget(BubbleTriggerView(this), BUBBLES_ALIAS)
        cardList = widget(CardTriggerView(this).apply { cardConfiguration = CardListConfiguration() }, BUBBLES_ALIAS)
        cardGrid = widget(CardTriggerView(this).apply { cardConfiguration = CardGridConfiguration(numberOfColumns = 3) }, VERTICAL_ALIAS)
        horizontalButton = Button(this).apply {
            text = "Horizontal player"
            setOnClickListener { JOINStories.startPlayer(this@ExampleActivity, BUBBLES_ALIAS, listener = listener, analyticsListener = analyticsListener) }
        }
        verticalButton = Button(this).apply {
            text = "Vertical player"
            setOnClickListener { JOINStories.showVerticalPlayer(this@ExampleActivity, VERTICAL_ALIAS, listener = listener, analyticsListener = analyticsListener) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bubbles, MATCH_PARENT, WRAP_CONTENT)
            // Card sizes follow the widget's own size: a list's row height, a grid's width.
            addView(cardList, MATCH_PARENT, dp(150))
            addView(cardGrid, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(horizontalButton, MATCH_PARENT, WRAP_CONTENT)
            addView(verticalButton, MATCH_PARENT, WRAP_CONTENT)
            if (intent.getBooleanExtra("embedded", false)) {
                embeddedPlayer = JOINVerticalPlayerView(this@ExampleActivity).apply {
                    joinListener = listener
                    joinAnalyticsListener = analyticsListener
                    init = JOINStoriesInit(VERTICAL_ALIAS)
                }
                addView(embeddedPlayer, LinearLayout.LayoutParams(MATCH_PARENT, 0, 2f))
            }
        })
    }

    /** The listeners are set before init, whose setter starts the fetch. */
    private fun <T : BaseTriggerView> widget(view: T, alias: String): T = view.apply {
        joinListener = listener
        joinAnalyticsListener = analyticsListener
        init = JOINStoriesInit(alias)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun log(event: String) {
        events += event
        Log.i(JOINStories.tag, event)
    }

    companion object {
        const val TEAM = "demo-team"
        const val BUBBLES_ALIAS = "demo-bubbles"
        const val VERTICAL_ALIAS = "demo-vertical"
        const val SEGMENT = "example-segment"
    }
}
