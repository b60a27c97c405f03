/*
 * Builds the data-layer pieces the Robolectric tests share: a Room database file under a name the
 * test picks, a local repository over that database's stories DAO with a DataStore file in a given
 * folder, and a remote repository whose two Retrofit services reach a MockWebServer. A test opens
 * the database first, passes it to localRepository, and closes it and shuts down the server
 * itself. Each call builds new objects, so the only thing shared between calls is the files they
 * name.
 */
package com.telverio.androidsdk.internal.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import com.telverio.androidsdk.internal.data.local.JOINDatabase
import com.telverio.androidsdk.internal.data.local.JOINLocalRepository
import com.telverio.androidsdk.internal.data.local.converter.asConverterFactory
import com.telverio.androidsdk.internal.data.remote.JOINRemoteRepository
import com.telverio.androidsdk.internal.data.remote.service.AnalyticsService
import com.telverio.androidsdk.internal.data.remote.service.StoriesService
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/** The database file as JOINGraph builds it, under the test's own name. */
internal fun openDatabase(name: String): JOINDatabase =
    Room.databaseBuilder(RuntimeEnvironment.getApplication(), JOINDatabase::class.java, name)
        .addMigrations(JOINDatabase.MIGRATION_23_24)
        .fallbackToDestructiveMigration()
        .build()

/**
 * The preferences file sits in the folder passed in, so a TemporaryFolder root keeps each test's
 * DataStore apart from the others.
 */
internal fun localRepository(database: JOINDatabase, dir: File) = JOINLocalRepository(
    database.storiesDao(),
    PreferenceDataStoreFactory.create { File(dir, "join_local.preferences_pb") },
)

/** Both services against the mock server, through the project's own converter factory. */
internal fun remoteRepository(server: MockWebServer): JOINRemoteRepository {
    // ignoreUnknownKeys lets a response carry fields the models lack, such as the "unknown" key in
    // the container body that JOINRepositoryTest serves.
    val retrofit = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
    return JOINRemoteRepository(retrofit.create(StoriesService::class.java), retrofit.create(AnalyticsService::class.java))
}
