/*
 * Builds and holds one process-wide set of SDK objects: lazily created Retrofit services, a Room
 * database, local and remote repositories, the content and analytics repositories and one shared
 * view model. The first call to getViewModel or provide runs initGraph under a lock, which fills
 * the lateinit fields in order and snapshots the device details once. The viewModel property reads
 * those fields, so it may only be touched after initGraph has run. The public setters do nothing
 * until then. ActivityLifecycleHandler counts resumed activities to time app sessions, start and
 * stop the analytics timer and send page events through the same view model.
 */
package com.telverio.androidsdk.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.room.Room
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.JOINAnalyticsRepository
import com.telverio.androidsdk.internal.data.JOINRepository
import com.telverio.androidsdk.internal.data.local.JOINDatabase
import com.telverio.androidsdk.internal.data.local.JOINLocalRepository
import com.telverio.androidsdk.internal.data.local.converter.asConverterFactory
import com.telverio.androidsdk.internal.data.model.DeviceConfig
import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent
import com.telverio.androidsdk.internal.data.remote.JOINRemoteRepository
import com.telverio.androidsdk.internal.data.remote.service.ANALYTICS_API_BASE_URL
import com.telverio.androidsdk.internal.data.remote.service.API_BASE_URL
import com.telverio.androidsdk.internal.data.remote.service.AnalyticsService
import com.telverio.androidsdk.internal.data.remote.service.StoriesService
import com.telverio.androidsdk.internal.ui.JOINStoriesViewModel
import com.telverio.androidsdk.internal.ui.player.session.EmbeddedResumeTargetStore
import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowResumeStore
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object JOINGraph {
    /**
     * Used only for the content client. The analytics client is built with withTimeouts false and
     * keeps OkHttp's own defaults.
     */
    private const val NETWORK_TIMEOUT_SECONDS = 10L

    /**
     * JVM system property that points both API clients at one other server (the stub server in
     * stubs/, which serves content and analytics paths on one port). Unset, each client keeps its
     * own base URL constant.
     */
    internal const val API_URL_PROPERTY = "telverio.api.url"

    // Lazily initialize our repository
    private lateinit var database: JOINDatabase
    /**
     * These lateinit fields are assigned only inside initGraph. Callers check isInitialized before
     * using them, because reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var remote: JOINRemoteRepository
    private lateinit var local: JOINLocalRepository
    private lateinit var repository: JOINRepository
    private lateinit var analyticsRepository: JOINAnalyticsRepository

    /**
     * Unknown keys in responses are skipped instead of failing decoding, so extra server fields do
     * not break the converters built in buildRetrofit.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The property override is read once, on first access. Setting it after the service exists has
     * no effect for the rest of the process.
     */
    private val service: StoriesService by lazy {
        val client = buildOkHttpClient(true)
        buildRetrofit(System.getProperty(API_URL_PROPERTY) ?: API_BASE_URL, client)
            .create(StoriesService::class.java)
    }

    private val analyticsService: AnalyticsService by lazy {
        val client = buildOkHttpClient(false)
        buildRetrofit(System.getProperty(API_URL_PROPERTY) ?: ANALYTICS_API_BASE_URL, client)
            .create(AnalyticsService::class.java)
    }

    /**
     * A SupervisorJob, so a failing child coroutine cancels neither its siblings nor
     * mainLocalScope, which shares this job through coroutineContext.
     */
    private val job = SupervisorJob()

    val mainDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main

    internal val ioDispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    internal val coroutineContext: CoroutineContext =
        (mainDispatcher + job + CoroutineName("JOINGraph"))

    // The datastore used for local data.
    private val Context.dataStore: DataStore<Preferences>
            by preferencesDataStore(name = "join_local")

    val mainLocalScope: CoroutineScope by lazy { CoroutineScope(coroutineContext) }

    /**
     * Assigned on the first initGraph run from the passed context's main looper. Reading it before
     * that throws.
     */
    lateinit var mainHandler: Handler

    /**
     * Filled by getPixelFormatInfo for RGBA_8888 in initGraph. Its bitsPerPixel becomes the
     * screenColor in DeviceConfig.
     */
    private val format = PixelFormat()

    val embeddedResumeTargetStore: EmbeddedResumeTargetStore by lazy {
        EmbeddedResumeTargetStore()
    }

    /**
     * The initializer reads repository and analyticsRepository, so the first access must come
     * after initGraph. getViewModel and provide make sure of that before returning or using it.
     */
    val viewModel: JOINStoriesViewModel by lazy {
        JOINStoriesViewModel(repository, analyticsRepository, ioDispatcher)
    }

    /**
     * Initialize the graph. Mainly intended for internal use - client code should
     * probably call [JOINGraph.provide] instead.
     */
    private fun initGraph(context: Context) {
        // Locks on the object and checks inside the lock, so two threads racing into the first
        // call build the database and repositories only once.
        synchronized(this) {
            // Step one: create the database if we haven't already been initialized.
            if (!::database.isInitialized) {
                PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, format)
                mainHandler = Handler(context.mainLooper)

                // When no migration path exists, fallbackToDestructiveMigration drops and
                // recreates the tables, losing locally cached data. Only the 23-to-24 step is
                // migrated.
                database = Room.databaseBuilder(
                    context,
                    JOINDatabase::class.java,
                    "JOIN-stories-database-name"
                )
                    .addMigrations(JOINDatabase.MIGRATION_23_24)
                    .fallbackToDestructiveMigration()
                    .build()

                local = JOINLocalRepository(
                    database.storiesDao(),
                    context.dataStore
                )

                // Create the remote repository.
                remote = JOINRemoteRepository(service, analyticsService)

                // Read only for versionName. A null versionName becomes an empty appVersion below.
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

                // The resume store gets its own IO scope with a separate SupervisorJob, not tied
                // to the graph's job. It shares the same "join_local" DataStore with the local
                // repository.
                val resumeStore =
                    FlowResumeStore.persistent(
                        context.dataStore,
                        CoroutineScope(
                            SupervisorJob() +
                                Dispatchers.IO +
                                CoroutineName("JOINFlowResume"),
                        ),
                    )

                // The refresh scope is likewise independent, so its background work runs on IO and
                // is not cancelled through the graph's job.
                repository = JOINRepository(
                    remote,
                    local,
                    CoroutineScope(
                        SupervisorJob() +
                            Dispatchers.IO +
                            CoroutineName("JOINRepositoryRefresh"),
                    ),
                    flowResumeStore = resumeStore,
                )

                // Captured once per process at init. The network type and battery level describe
                // the moment of the first initGraph call and are not refreshed later.
                val deviceConfig = DeviceConfig(
                    applicationId = context.packageName ?: "",
                    appName = context.applicationInfo.loadLabel(context.packageManager).toString(),
                    appVersion = packageInfo.versionName ?: "",
                    deviceType = context.getString(R.string.deviceType),
                    screenColor = format.bitsPerPixel.toString(),
                    pixelRatio = context.resources.displayMetrics.density,
                    network = getNetworkInfo(context),
                    batteryLevel = getBatteryLevel(context)
                )

                // The system-wide Resources, not the app's. Its metrics ignore any app-level
                // overrides.
                val systemMeasures = Resources.getSystem()

                // Create the remote analytics repository.
                analyticsRepository =
                    JOINAnalyticsRepository(remote, local, deviceConfig, systemMeasures)
            }
        }
    }

    /**
     * cache(null) turns off OkHttp's HTTP response cache, so every request goes to the network.
     * With withTimeouts true, both the whole-call and the read limit are 10 seconds.
     */
    internal fun buildOkHttpClient(withTimeouts: Boolean): OkHttpClient {
        val builder =
            OkHttpClient.Builder()
                .cache(null)
        if (withTimeouts) {
            builder
                .callTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        return builder.build()
    }

    /**
     * The JSON converter uses the lenient json instance above for both services.
     */
    internal fun buildRetrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .client(client)
            .build()

    /**
     * Gets the view model. This method will lazily initialize the graph if it
     * hasn't already been initialized.
     */
    fun getViewModel(context: Context): JOINStoriesViewModel {
        // Both fields are checked, and initGraph returns at once if the database already exists.
        if (!::repository.isInitialized || !::analyticsRepository.isInitialized) {
            initGraph(context)
        }
        return viewModel
    }

    /**
     * Provides the team id and API key to the repository. This method will
     * lazily initialize the graph if it hasn't already been initialized.
     */
    fun provide(
        context: Context,
        joinTeamId: String,
        apikey: String? = null,
        segmentationValue: String? = null,
    ) {
        if (!::repository.isInitialized || !::analyticsRepository.isInitialized) {
            initGraph(context)
        }
        // The configuration is set before stories are cleared and segmentation is applied, so both
        // act on the new team settings.
        repository.setRuntimeConfiguration(joinTeamId, apikey)

        // Runs on every provide call, even when the same team id is passed again.
        viewModel.deleteStories()
        // Called after initialization, so setSegmentationKey's guard passes and a null value is
        // forwarded as-is.
        setSegmentationKey(segmentationValue)
    }

    /**
     * Before the graph is built, the call is dropped rather than kept for later.
     */
    fun setTrackingUserId(userId: String?) {
        if (::repository.isInitialized && ::analyticsRepository.isInitialized) {
            viewModel.setTrackingUserId(userId)
        }
    }

    fun sendConversion(
        conversionName: String,
        conversionType: String,
    ) {
        if (::repository.isInitialized && ::analyticsRepository.isInitialized) {
            viewModel.sendConversion(conversionName, conversionType)
        }
    }

    fun setSegmentationKey(value: String?) {
        if (::repository.isInitialized && ::analyticsRepository.isInitialized) {
            viewModel.setSegmentationKey(value)
        }
    }

    /**
     * Activity lifecycle callbacks for analytics.
     */
    class ActivityLifecycleHandler : Application.ActivityLifecycleCallbacks {
        /**
         * The number of activities resumed but not yet paused. It is 0 only between a pause and
         * the next resume.
         */
        private var activityCount = 0
        private var sessionStartTime: Long = 0
        private var totalTimeSpent: Long = 0

        override fun onActivityResumed(activity: Activity) {
            // The count also drops to 0 while switching between two activities. For example, A
            // pauses (1 to 0), then B resumes (0 to 1): the session start time resets and the
            // timer restarts.
            if (activityCount == 0) {
                sessionStartTime = System.currentTimeMillis()
                // Restart the analytics timer after a pause.
                if (::analyticsRepository.isInitialized) {
                    viewModel.startAnalyticsTimer()
                }
            }
            activityCount++
            val viewModel = getViewModel(activity)
            viewModel.sendPageEvent(JOINTrackingEvent.EVENT_PAGE_VIEW)
        }

        override fun onActivityPaused(activity: Activity) {
            activityCount--
            if (activityCount == 0) {
                val sessionEndTime = System.currentTimeMillis()
                // Example: a resume at 1000 ms and a pause at 4000 ms add 3000. The total is never
                // reset, so it accumulates over all sessions of this handler.
                totalTimeSpent += sessionEndTime - sessionStartTime
            }
            val viewModel = getViewModel(activity)
            // Sent on every pause, even while another activity is still resumed. In that case it
            // carries the total as of the last completed session.
            viewModel.sendPageEvent(JOINTrackingEvent.EVENT_PAGE_EXIT, totalTimeSpent)
        }

        override fun onActivityStopped(activity: Activity) {
            // If another activity resumed before this stop, the count is above 0 and the timer
            // keeps running.
            if (activityCount == 0) {
                // Flush and stop the analytics timer.
                if (::analyticsRepository.isInitialized) {
                    viewModel.flushAndStopAnalyticsTimer()
                }
            }
        }

        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {
            // We don't use this
        }

        override fun onActivityStarted(activity: Activity) {
            // Android reports started before resumed. So for an activity seen from its start, this
            // call builds the graph before onActivityResumed checks analyticsRepository.
            val viewModel = getViewModel(activity)
            viewModel.sendPageEvent(JOINTrackingEvent.EVENT_PAGE_LOADED)
        }

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle,
        ) {
            // We don't use this
        }

        override fun onActivityDestroyed(activity: Activity) {
            // We don't use this
        }
    }

    private fun getNetworkInfo(context: Context): String {
        return when {
            // From API 30, reading the telephony network type requires READ_PHONE_STATE. Without
            // it, getNetworkType reports a cellular network as "unknown" instead of throwing.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // For API level 23 and above
                getNetworkType(context)
            }

            else -> "unknown" // For devices with API level below 23
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, the result is "unknown".
        val activeNetwork = connectivityManager.activeNetwork ?: return "unknown"
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "unknown"

        return when {
            // Cellular network
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // The SecurityException catch covers devices where reading networkType is refused
                // without the phone-state permission.
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                try {
                    when (telephonyManager.networkType) {
                        // Only the listed radio types are mapped. Any other value, such as HSPA or
                        // HSDPA, falls through to "unknown".
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        -> "2G"

                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        -> "3G"

                        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                        TelephonyManager.NETWORK_TYPE_NR -> "5G"
                        else -> "unknown"
                    }
                } catch (_: SecurityException) {
                    "unknown"
                }
            }
            // Wi-Fi network
            networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI,
            ) -> "Wi-Fi"

            else -> "unknown"
        }
    }

    private fun getBatteryLevel(context: Context): Double? {
        // Passing a null receiver registers nothing. The call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null.
        val batteryStatus: Intent? =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if ((level == null) || (scale == null) || (level == -1) || (scale == -1)) {
            null
        } else {
            // scale.times(1.0) makes the division floating-point. For example, level 45 and scale
            // 100 give 0.45 rather than the integer result 0, so the value is a fraction, not a
            // percentage.
            level / scale.times(1.0)
        }
    }
}
