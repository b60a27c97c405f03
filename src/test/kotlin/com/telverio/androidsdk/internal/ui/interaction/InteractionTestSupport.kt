/*
 * Gives the interaction tests a server, a host page and fixtures. InteractionTestServer wraps the
 * dispatcher of the trigger tests' shared server once, serving story containers, vote endpoints
 * and form responses, and hands every other request to the dispatcher it wrapped. InteractionStage
 * plays the player's part for an InteractionRenderer: it lays out a fixed-size canvas, decodes
 * fixture JSON from InteractionJson, then binds it and updates visibility in that order.
 * RecordingCallbacks turns each callback it overrides into a string in the stage's calls list, and
 * findAll/texts walk view trees so tests can query what was built.
 */
package com.telverio.androidsdk.internal.ui.interaction

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.telverio.androidsdk.internal.JOINGraph
import com.telverio.androidsdk.internal.data.model.BinaryPollInteraction
import com.telverio.androidsdk.internal.data.model.BinaryPollInteractionData
import com.telverio.androidsdk.internal.data.model.Interaction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteraction
import com.telverio.androidsdk.internal.data.model.MultiplePollInteractionData
import com.telverio.androidsdk.internal.data.model.QuizzesInteraction
import com.telverio.androidsdk.internal.data.model.QuizzesInteractionData
import com.telverio.androidsdk.internal.data.model.ReplyInteraction
import com.telverio.androidsdk.internal.data.model.ReplyInteractionData
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.interaction.poll.binary.BinaryPollView
import com.telverio.androidsdk.internal.ui.interaction.poll.multiple.MultiplePollView
import com.telverio.androidsdk.internal.ui.interaction.quiz.QuizView
import com.telverio.androidsdk.internal.ui.interaction.reply.ReplyView
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionBindingCallbacks
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionCanvasCoordinator
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRenderer
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionRendererHost
import com.telverio.androidsdk.internal.ui.interaction.runtime.InteractionVisibilityState
import com.telverio.androidsdk.ui.TriggerTestServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Adds the interaction endpoints to the trigger tests' shared server (JOINGraph reads the server
 * address once per test JVM). Votes are counted per interaction id from what is posted, by
 * position from 1 as the API takes them, on top of [votes] seeded as other people's; ids starting
 * with "down-" fail with 503. Replies are recorded and answered with every value of their form.
 */
internal object InteractionTestServer {
    /**
     * Only vote and form-response requests are added, in arrival order; container requests and
     * passed-on requests are not. posted() filters this list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * One count per option; slot 0 holds position 1, as posted.
     */
    val votes = ConcurrentHashMap<String, IntArray>()
    /**
     * Every value posted per form id, in order, so each reply's response lists all earlier answers
     * to that form as well.
     */
    private val replies = ConcurrentHashMap<String, MutableList<String>>()

    /**
     * Lazy, so the dispatcher is wrapped once per JVM however many tests call hostActivity; its
     * value, true, exists only to be checked.
     */
    private val installed by lazy {
        val server = TriggerTestServer.server
        // Kept so that paths this wrapper does not own still reach the trigger tests' handling.
        val base = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                // Matches e.g. "/containers/interact-cta"; only lowercase letters may follow
                // "interact-". It returns before the request is recorded.
                Regex("/containers/(interact-[a-z]+)").find(path)?.let { return container(it.groupValues[1]) }
                // The segment before "/trash", e.g. "t-binary" from
                // "/interactions/t-binary/trash/not-useful"; GET and POST on that path are both
                // handled below.
                val id = Regex("/interactions/([^/]+)/trash").find(path)?.groupValues?.get(1)
                // Only a vote path or exactly "/form-responses/" stays here; everything else goes
                // to the wrapped dispatcher.
                if (id == null && path != "/form-responses/") return base.dispatch(request)
                requests += request
                if (id == null) {
                    val formId = request.requestUrl?.queryParameter("form_id").orEmpty()
                    // The body is cloned so tests can still read the recorded body later. The
                    // value is the first multipart part's content, from the blank line after its
                    // headers to the next CRLF: "A film about cats" in the reply test.
                    val value = request.body.clone().readUtf8().substringAfter("\r\n\r\n").substringBefore("\r\n")
                    val all = replies.getOrPut(formId) { CopyOnWriteArrayList() }.apply { add(value) }
                    // Two replies "a" and "b" give [{"value":"a"},{"value":"b"}].
                    return MockResponse().setBody(all.joinToString(",", "[", "]") { """{"value":"$it"}""" })
                }
                // This check comes after recording, so failing votes still appear in requests and
                // posted().
                if (id.startsWith("down-")) return MockResponse().setResponseCode(503)
                // Seeded arrays are kept; an unseeded id starts with two zero counts.
                val counts = votes.getOrPut(id) { IntArray(2) }
                if (request.method == "POST") {
                    // Positions count from 1, so option_selected 2 adds to slot 1.
                    val position = Regex("\"option_selected\":(\\d+)").find(request.body.clone().readUtf8())!!.groupValues[1].toInt()
                    // The map guards only its entries, not the array's contents, so reads and
                    // increments lock the array itself.
                    synchronized(counts) { counts[position - 1]++ }
                }
                // Every answer, GET or POST, lists all options with their current counts, indexed
                // from 0 and unselected; counts [3,1] give a count-3 entry at index 0 and a
                // count-1 entry at index 1.
                val options = synchronized(counts) {
                    counts.withIndex().joinToString(",") { (index, count) ->
                        """{"index":$index,"selected":false,"count":$count,"response":"option $index"}"""
                    }
                }
                return MockResponse().setBody("""{"options":[$options]}""")
            }
        }
        true
    }

    /**
     * One vertical story per alias, carrying the interaction of [InteractionJson] named after the
     * alias; its video is missing, as under any Robolectric run.
     */
    private fun container(alias: String): MockResponse {
        // Each alias maps to one fixture; an unknown alias is answered with 404 rather than passed
        // on.
        val interaction = when (alias) {
            "interact-cta" -> InteractionJson.cta("ia-cta")
            "interact-shop" -> InteractionJson.shopping("ia-shop")
            "interact-redirect" -> InteractionJson.redirectList("ia-redirect")
            else -> return MockResponse().setResponseCode(404)
        }
        // The video URL points at this server under "/media/", which this wrapper passes to the
        // wrapped dispatcher.
        val video = TriggerTestServer.server.url("/media/$alias.mp4")
        // One story with a single 0–10 chapter, and its interactions share the same 0–10 timing.
        return MockResponse().setBody(
            """{"_id":"w-$alias","version":"1","playerType":"vertical","stories":[{"_id":"$alias-s1",""" +
                """"lastPublishDate":1,"title":"Story","url":"$video","chapters":[{"timing":{"start":0,"end":10}}],""" +
                """"interactions":[$interaction]}]}"""
        )
    }

    /**
     * check(installed) forces the lazy wrapping before the activity is returned, so any test that
     * gets its activity here has the endpoints in place before its first request.
     */
    fun hostActivity(): ComponentActivity = TriggerTestServer.hostActivity().also { check(installed) }

    /**
     * Exact-path POSTs only, so the GET result fetches on a vote path are left out.
     */
    fun posted(path: String): List<RecordedRequest> =
        requests.filter { it.method == "POST" && it.requestUrl?.encodedPath == path }
}

/**
 * A page as a player gives it to InteractionRenderer: a design-sized canvas in an activity, the
 * SDK's view model, and callbacks that record what the host hears.
 */
internal class InteractionStage(activity: ComponentActivity) : InteractionRendererHost {
    /**
     * Shared with RecordingCallbacks and kept in the order the callbacks arrive.
     */
    val calls = CopyOnWriteArrayList<String>()
    override val context: Context = activity
    override val viewModel: JOINStoriesViewModel = JOINGraph.getViewModel(activity)
    override val canvas = ConstraintLayout(activity)
    override val interactionFont: Typeface? = null
    override val replyCancelText: CharSequence = "Cancel"
    override val replyBlurCornerRadiusPx = 0f
    override val callbacks = RecordingCallbacks(calls)
    /**
     * Assigned in init, because the coordinator needs the canvas size computed there.
     */
    private val renderer: InteractionRenderer

    init {
        val density = activity.resources.displayMetrics.density
        // A 375×667 design size in pixels at the current density; density 2 gives 750×1334.
        val width = (375 * density).toInt()
        val height = (667 * density).toInt()
        // The canvas is added at exactly that size, so the coordinator's width and height match
        // the space the views are laid out in.
        activity.setContentView(FrameLayout(activity).apply { addView(canvas, width, height) })
        renderer = InteractionRenderer(this, InteractionCanvasCoordinator(canvas, width, height, density))
    }

    /**
     * Shopping overlays go straight into the canvas, and the viewport is the canvas's own bounds.
     */
    override fun shoppingOverlayContainer(): ViewGroup = canvas
    override fun shoppingViewportBounds() = Rect(0, 0, canvas.width, canvas.height)
    /**
     * Reply placement is left to the renderer; these hooks do nothing, so a reply view never moves
     * on focus.
     */
    override fun positionReplyInitial(view: ReplyView, interaction: ReplyInteraction) {}
    override fun positionReplyFocused(view: ReplyView, interaction: ReplyInteraction, renderedHeightPx: Int) {}

    /** Builds the interactions as a story shows them, at [positionMs] of its playback. */
    fun show(vararg json: String, positionMs: Long = 1_000): InteractionStage {
        // Each string is decoded with interactionJson, which drops keys the model lacks; a
        // malformed string throws here, before the renderer sees anything.
        renderer.bind(json.map { interactionJson.decodeFromString(Interaction.serializer(), it) })
        // Visibility is updated only after bind, at the default 1_000 position, so the renderer
        // judges the interactions just bound.
        renderer.updateVisibility(InteractionVisibilityState(positionMs, true))
        return this
    }

    /**
     * Searches the whole canvas, so views bound by an earlier show are found too if they are still
     * attached.
     */
    inline fun <reified T : View> views(): List<T> = canvas.findAll()
}

/**
 * Overrides only the callbacks the tests inspect; any other callback keeps the base class's
 * behaviour and leaves no trace in calls.
 */
internal class RecordingCallbacks(private val calls: MutableList<String>) : InteractionBindingCallbacks() {
    override fun onBinaryPollAnswered(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, index: Int, size: Int) {
        calls += "binaryPollAnswered $index/$size"
    }
    override fun onBinaryPollCompleted(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, index: Int, size: Int) {
        calls += "binaryPollCompleted $index/$size"
    }
    /**
     * Only the code is recorded; the message is dropped.
     */
    override fun onBinaryPollError(view: BinaryPollView, interaction: BinaryPollInteraction, data: BinaryPollInteractionData, code: Int, message: String) {
        calls += "binaryPollError $code"
    }
    override fun onMultiplePollAnswered(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData, index: Int, size: Int) {
        calls += "multiplePollAnswered $index/$size"
    }
    override fun onMultiplePollError(view: MultiplePollView, interaction: MultiplePollInteraction, data: MultiplePollInteractionData, code: Int, message: String) {
        calls += "multiplePollError $code"
    }
    override fun onQuizAnswered(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData, index: Int, size: Int) {
        calls += "quizAnswered $index/$size"
    }
    /**
     * Whether the answer was right is not recorded; tests read the rows' colours instead.
     */
    override fun onQuizCompleted(view: QuizView, interaction: QuizzesInteraction, data: QuizzesInteractionData, isCorrectAnswer: Boolean) {
        calls += "quizCompleted"
    }
    override fun onReplyCompleted(view: ReplyView, interaction: ReplyInteraction, data: ReplyInteractionData, answer: String) {
        calls += "replyCompleted $answer"
    }
}

/**
 * ignoreUnknownKeys lets fixtures carry fields the models do not declare.
 */
private val interactionJson = Json { ignoreUnknownKeys = true }

internal inline fun <reified T : View> View.findAll(): List<T> = findAllOf(T::class.java)

/**
 * Pre-order, depth first: the view itself, then each child's subtree in child order, so rows come
 * back in layout order, which tests rely on when indexing.
 */
internal fun <T : View> View.findAllOf(type: Class<T>): List<T> = buildList {
    if (type.isInstance(this@findAllOf)) add(type.cast(this@findAllOf)!!)
    // Children are read through childCount and getChildAt, so views added later are found on the
    // next call.
    if (this@findAllOf is ViewGroup) (0 until childCount).forEach { addAll(getChildAt(it).findAllOf(type)) }
}

/**
 * TextView subclasses such as Button and EditText count too.
 */
internal fun View.texts(): List<String> = findAll<TextView>().map { it.text.toString() }

/** Interactions in the content API's JSON, as the stub's data gives them. */
internal object InteractionJson {
    fun binaryPoll(id: String) = """{"id":"$id","type":"binaryPoll","timing":{"start":0,"end":10},
        "position":{"left":40,"top":360,"width":295,"height":150},
        "data":{"backgroundMode":"light","color":[255,255,255,1],"showPercentageAnswers":true,"showTotalVotes":true,
        "title":{"value":"Cats or dogs?","color":[20,20,20,1]},
        "choices":{"pollStyle":"text","textValues":{"value1":{"text":"Cats"},"value2":{"text":"Dogs"},"color":[20,20,20,1]}}}}"""

    /**
     * Three choices, so a vote on the third needs a seeded three-slot array on the server.
     */
    fun multiplePoll(id: String) = """{"id":"$id","type":"multiplePoll","timing":{"start":0,"end":10},
        "position":{"left":40,"top":300,"width":295,"height":240},
        "data":{"backgroundMode":"light","color":[255,255,255,1],"showPercentageAnswers":true,"showTotalVotes":true,
        "title":{"value":"Best season?","color":[20,20,20,1]},
        "choices":{"values":[{"id":"c-spring","value":"Spring"},{"id":"c-summer","value":"Summer"},{"id":"c-autumn","value":"Autumn"}],
        "color":[20,20,20,1]}}}"""

    /**
     * The correct answer, q-paris, is the second value, index 1, hence "quizAnswered 0/1" when
     * Lyon is tapped.
     */
    fun quiz(id: String) = """{"id":"$id","type":"quiz","timing":{"start":0,"end":10},
        "position":{"left":40,"top":300,"width":295,"height":240},
        "data":{"backgroundMode":"light","color":[255,255,255,1],"idCorrectAnswer":"q-paris",
        "title":{"value":"Capital of France?","color":[20,20,20,1]},
        "answers":{"values":[{"id":"q-lyon","value":"Lyon"},{"id":"q-paris","value":"Paris"},{"id":"q-nice","value":"Nice"}],
        "color":[20,20,20,1]}}}"""

    fun cta(id: String) = """{"id":"$id","type":"cta","timing":{"start":0,"end":10},
        "position":{"left":88,"top":560,"width":200,"height":48},
        "data":{"color":[255,255,255,1],"textColor":[20,20,20,1],"href":"https://example.com/offer",
        "text":"See the offer","shape":"pill","backgroundMode":"light"}}"""

    /**
     * One product with one variant; the variant's offerId, o-shoe-40, not the product's, is what
     * the app's addToCart receives.
     */
    fun shopping(id: String) = """{"id":"$id","type":"shopping","timing":{"start":0,"end":10},
        "position":{"left":16,"top":480,"width":170,"height":130},
        "data":{"color":[255,64,129,1],"textColor":[255,255,255,1],"cta":{"type":"add-to-cart","label":"Add to cart"},
        "shape":"rounded","showPrice":true,"showIcon":true,"startIcon":"cart",
        "products":[{"id":"p-shoe","title":"Running shoe","href":"https://example.com/shoe",
        "price":{"value":"79.90","currency":"EUR"},"availability":"in stock","offerId":"o-shoe",
        "variants":[{"_id":"v-shoe-40","availability":"in stock","price":{"value":"79.90","currency":"EUR"},
        "selectedOptions":[{"name":"Size","value":"40"}],"offerId":"o-shoe-40"}]}]}}"""

    /** Two products, so the list form, whose buttons redirect. */
    fun redirectList(id: String) = """{"id":"$id","type":"shopping","timing":{"start":0,"end":10},
        "position":{"left":16,"top":480,"width":170,"height":130},
        "data":{"color":[0,137,123,1],"textColor":[255,255,255,1],"cta":{"type":"redirect","label":"Shop now"},"shape":"rounded",
        "products":[{"id":"p-shoe","title":"Running shoe","href":"https://example.com/shoe","availability":"in stock"},
        {"id":"p-bag","title":"Canvas bag","href":"https://example.com/bag","availability":"in stock"}]}}"""

    /**
     * The type parameter is written into data.type, e.g. "email" for the email field.
     */
    fun reply(id: String, type: String = "text") = """{"id":"$id","type":"reply","timing":{"start":0,"end":10},
        "position":{"left":40,"top":340,"width":295,"height":140},
        "data":{"replyName":"next-idea","backgroundColor":[255,255,255,1],"textColor":[20,20,20,1],
        "title":"What should we film next?","placeholder":"Your idea","send":"Send","thankyou":"Thanks!",
        "type":"$type","shape":"rounded","backgroundMode":"light"}}"""
}
