/*
 * Supplies one process-wide `DataSource.Factory` that reads media through an on-disk LRU cache,
 * fetching misses from a `DefaultDataSource` with HTTP support and writing them into the cache.
 * `factory` is synchronized and builds the cache, its directory and its database provider lazily.
 * Each is stored in a field, so later calls return the same objects. `SimpleCache` allows only one
 * instance per directory, so this memoisation keeps a second cache from being opened on the same
 * folder.
 */
package com.telverio.androidsdk.internal.media

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

@OptIn(UnstableApi::class)
internal object MediaDataSourceProvider {
    private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes; beyond this the evictor removes the least recently
     * used content.
     */
    private const val CACHE_SIZE_BYTES = 300L * 1024L * 1024L

    /**
     * On first access this installs a `CookieManager` as the process-wide default `CookieHandler`,
     * accepting only cookies from the original server, and then creates the HTTP factory.
     */
    private val httpDataSourceFactory by lazy {
        CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            CookieHandler.setDefault(this)
        }
        DefaultHttpDataSource.Factory()
    }

    /**
     * These fields stay null until the first `factory` call. They are written only by helpers
     * called from within that synchronized method.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    private var downloadDirectory: File? = null
    private var databaseProvider: DatabaseProvider? = null
    private var downloadCache: Cache? = null

    @Synchronized
    fun factory(context: Context): DataSource.Factory {
        // Returns the already built factory, so every caller shares one cache.
        dataSourceFactory?.let { return it }

        val appContext = context.applicationContext
        val httpFactory = httpDataSourceFactory
        val upstream = DefaultDataSource.Factory(appContext, httpFactory)
        return buildCacheDataSource(upstream, downloadCache(appContext)).also {
            dataSourceFactory = it
        }
    }

    /**
     * Not synchronized on its own; it relies on being reached only through `factory`'s lock.
     */
    private fun downloadCache(context: Context): Cache {
        downloadCache?.let { return it }
        val cache = SimpleCache(
            File(downloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY),
            LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES),
            databaseProvider(context)
        )
        downloadCache = cache
        return cache
    }

    private fun databaseProvider(context: Context): DatabaseProvider {
        databaseProvider?.let { return it }
        val provider = StandaloneDatabaseProvider(context)
        databaseProvider = provider
        return provider
    }

    private fun buildCacheDataSource(
        upstreamFactory: DataSource.Factory,
        cache: Cache
    ): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(cache))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    private fun downloadDirectory(context: Context): File {
        downloadDirectory?.let { return it }
        // External app storage can be unavailable and return null; in that case the cache falls
        // back to internal files, under a `downloads` subfolder.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        downloadDirectory = dir
        return dir
    }
}
