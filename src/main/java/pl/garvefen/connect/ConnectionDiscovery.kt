/*
 * Finds a reachable backend from a connection manifest and exposes its state to notifications and
 * to a Compose notice. configure builds one ConnectionResolver from the bundled manifest and the
 * last saved one, and hooks BackendRoutes so that requests for the bootstrap endpoint go to the
 * resolved address. It also schedules periodic and one-off ConnectionWorker runs. refresh forces a
 * re-fetch and a probe, publishes the result to a Compose state holder on the main thread, then
 * posts or cancels a notification. ConnectionNotice reads that holder and shares a preferences
 * file with the notification logic.
 */
package pl.garvefen.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import androidx.compose.runtime.mutableStateOf
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.alpha.BackendEndpoint
import pl.garvefen.alpha.BackendRoutes
import pl.garvefen.alpha.ConnectionResolver
import pl.garvefen.alpha.ConnectionState
import java.io.File
import java.util.concurrent.TimeUnit
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ConnectionDiscovery {
    private lateinit var app: Context
    private val stateHolder = mutableStateOf(ConnectionState(null, false, "", "", 0L))
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reading goes through the Compose state, so composables that read it recompose when it
     * changes.
     */
    val state: ConnectionState get() = stateHolder.value
    private lateinit var engine: ConnectionResolver
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS).build()

    @Synchronized
    fun configure(context: Context, url: String, pins: String) {
        // Only the first call takes effect; later calls, even with another url or pins, return
        // unchanged.
        if (::engine.isInitialized) return
        app = context.applicationContext
        val file = AtomicFile(File(context.noBackupFilesDir, "connection-manifest.json"))
        val endpoint = BackendEndpoint(url, pins)
        val resolver = ConnectionResolver(
            bootstrap = endpoint,
            key = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElK/NbkqV8e9DIpHwiKilFmBff57in5JOFrRf61Yo7whJSvlMtn21NE7Zhj321uUJncSB4FeU4DH5TbYnq427Og==",
            service = "cien-fbc725101c0951454256e93b4a75c453",
            minimum = 1L,
            fetch = { downloadManifest() },
            probe = { AlphaHttp(it.url, it.pins, routing = false, timeoutSeconds = 6L).health().run {
                    optString("status") == "ok" && optString("mode") == "local-prototype"
                } },
            persist = { raw ->
                val output = file.startWrite()
                try { output.write(raw.toByteArray(Charsets.UTF_8)); file.finishWrite(output) }
                catch (error: Exception) { file.failWrite(output); throw error }
            },
            changed = { main.post { stateHolder.value = it } },
        )
        // A missing or unreadable saved manifest is passed as null next to the bundled asset.
        resolver.load(
            runCatching { file.readFully().toString(Charsets.UTF_8) }.getOrNull(),
            context.assets.open("cien-connection-v1.json").bufferedReader().use { it.readText() },
        )
        // engine is assigned only after load, so checkSoon and refresh do nothing until the
        // resolver holds a manifest.
        engine = resolver
        // Only requests for exactly the bootstrap endpoint are rerouted; any other endpoint is
        // returned as given.
        BackendRoutes.resolve = { requested -> if (requested == endpoint) resolver.resolve() else requested }
        BackendRoutes.failed = { failed -> resolver.invalidate(failed) }
        // KEEP leaves an already scheduled 15-minute job in place, so repeated configuration does
        // not reset its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "connection-discovery", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ConnectionWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
        )
        checkSoon(context)
    }

    /**
     * The client follows no redirects and gives up after 8 seconds in total.
     */
    internal fun downloadManifest(): String = client.newCall(
        Request.Builder().url("https://connect.example/connection-v1.json")
            .header("Cache-Control", "no-cache").build(),
    ).execute().use { response ->
        check(response.code == 200)
        // Reading one byte past the limit detects an oversized body without reading all of it. A
        // 30,000-byte body yields 24,577 bytes and fails the check, while a 24,576-byte body
        // passes.
        checkNotNull(response.body).byteStream().readNBytes(24_577).also {
            require(it.size <= 24_576)
        }.toString(Charsets.UTF_8)
    }

    fun checkSoon(context: Context) {
        if (!::engine.isInitialized) return
        // KEEP means repeated requests while a check is pending reuse it instead of queuing more.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "connection-discovery-now", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ConnectionWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
        )
    }

    fun refresh() {
        if (!::engine.isInitialized) return
        engine.refresh(true)
        // Online means resolve() returned without throwing after the forced refresh.
        val online = runCatching { engine.resolve() }.isSuccess
        val next = engine.state().copy(online = online)
        main.post { stateHolder.value = next }
        notify(next)
    }

    private fun notify(state: ConnectionState) {
        if (!::app.isInitialized) return
        val preferences = app.getSharedPreferences("connection-notices", Context.MODE_PRIVATE)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Re-creating the channel with the same id on each call keeps a single channel.
        manager.createNotificationChannel(NotificationChannel(
            "connection", "Dostępność Cienia", NotificationManager.IMPORTANCE_LOW
        ))
        val lastOffline = preferences.getBoolean("offline", false)
        // A message counts as new only when its version exceeds the last one notified. For
        // example, with 3 stored, version 4 notifies and stores 4, and a later run still at
        // version 4 stays silent.
        val changed = state.message.isNotBlank() && state.version > preferences.getLong("version", 0L)
        // An offline notice fires only on the change into offline, because lastOffline holds the
        // previous run's result.
        if (manager.areNotificationsEnabled() && (changed || (state.online == false && !lastOffline))) {
            // Without a launch intent the method returns here, so neither the version nor the
            // offline flag is updated.
            val open = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
            val pending = PendingIntent.getActivity(app, 441, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Reusing id 441 makes a new notice replace the previous one and lets the cancel below
            // remove it.
            manager.notify(441, Notification.Builder(app, "connection")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(if (state.online == false) "CIEŃ jest chwilowo niedostępny" else "Komunikat o połączeniu Cienia")
                .setContentText("Otwórz aplikację, aby zobaczyć stan i sprawdzony komunikat.")
                .setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .build())
            preferences.edit().putLong("version", state.version).apply()
        }
        // Coming back online clears the offline notice, unless a new message was just posted in
        // its place.
        if (state.online == true && lastOffline && !changed) manager.cancel(441)
        // The flag is saved on every call that gets this far, so the next run can detect a change
        // into or out of offline.
        preferences.edit().putBoolean("offline", state.online == false).apply()
    }
}

@Composable
fun ConnectionNotice(
    context: Context,
    showDetails: Boolean = false,
) {
    val state = ConnectionDiscovery.state
    val prefs = remember { context.getSharedPreferences("connection-notices", Context.MODE_PRIVATE) }
    // Holds the highest admin-message version the user hid, under its own key in the same
    // preferences file as the notification state.
    var dismissed by remember { mutableLongStateOf(prefs.getLong("dismissed", 0L)) }
    // Offline and fallback-address notices always show; admin messages only until their version is dismissed.
    val hasNotice = state.installUrl.isNotBlank() && (
        state.online == false ||
            state.alternate ||
            (state.message.isNotBlank() && dismissed < state.version)
        )
    if (!hasNotice) return

    if (showDetails) {
        var open by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            Text(
                when {
                    state.online == false -> "Brak połączenia — zobacz komunikat"
                    else -> "Połączenie Cienia — zobacz komunikat"
                },
            )
        }
        if (open) {
            AlertDialog(
                onDismissRequest = { open = false },
                confirmButton = { TextButton(onClick = { open = false }) { Text("OK") } },
                title = { Text("Komunikat ze strony CIEŃ") },
                text = {
                    Column(
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The dialog reuses this composable without showDetails, so it renders the
                        // full card below.
                        ConnectionNotice(context = context)
                    }
                },
            )
        }
        return
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                when {
                    // Titles follow a priority order: offline first, then the fallback address,
                    // then the admin message.
                    state.online == false -> "CIEŃ jest chwilowo niedostępny"
                    state.alternate -> "Połączono przez adres zapasowy"
                    else -> "Komunikat administratora"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            if (state.online == false) {
                Text("Sprawdzamy dostępne adresy. Nie odinstalowuj aplikacji ani nie kasuj danych.")
            }
            if (state.message.isNotBlank()) Text(state.message)
            // This only enqueues the one-off WorkManager check; the card changes only when the
            // shared state is updated.
            TextButton(onClick = { ConnectionDiscovery.checkSoon(context) }) { Text("Sprawdź ponownie") }
            // The download link appears only when online is true.
            if (state.online == true) {
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.installUrl)))
                }) { Text("Pobierz aplikację LAMPA") }
            }
            // Dismissal is offered only for admin-message notices. Updating dismissed also hides
            // the card at once, because hasNotice reads it on recomposition.
            if (state.online != false && !state.alternate) TextButton(
                onClick = {
                    dismissed = state.version
                    prefs.edit().putLong("dismissed", state.version).apply()
                },
            ) { Text("Nie pokazuj ponownie tej wersji") }
        }
    }
}
