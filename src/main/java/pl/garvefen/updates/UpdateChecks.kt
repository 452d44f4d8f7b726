/*
 * Stores the update server settings in private preferences, schedules background checks through
 * WorkManager, and turns the server's release list into pending updates and notifications.
 * configure must run first, because ReleaseWorker calls refresh, which reads those settings
 * through client and catalog on every run. refresh compares each release with the installed
 * version, publishes the result into available for the Compose UI, and posts or clears one
 * notification per package, keeping per-package seen and notified versions in the preferences.
 */
package pl.garvefen.updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.garvefen.alpha.AlphaHttp
import pl.garvefen.alpha.AppRelease
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.garvefen.connect.ConnectionNotice

/** Periodic and on-demand update checks with notifications. */
object UpdateChecks {
    private const val PREFS = "release-checks"

    /** Pending updates for installed apps, observed by the UI. */
    var available by mutableStateOf(listOf<AppRelease>())
        /**
         * Only refresh assigns it, on the main thread; UpdateNotice reads it and recomposes when
         * it changes.
         */
        private set

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores the server settings and schedules the periodic and immediate checks. */
    fun configure(context: Context, base: String, pins: String, signer: String) {
        // apply writes to disk in the background, but the values are visible to later reads at
        // once, so the checks queued below see them.
        preferences(context).edit()
            .putString("base", base)
            .putString("pins", pins)
            .putString("signer", signer)
            .apply()
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves an existing periodic job as it is scheduled; because each run rereads the
        // preferences, new settings still take effect without rescheduling.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "release-check-periodic", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReleaseWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(network).build()
        )
        checkSoon(context)
    }

    /**
     * Queues a one-off check that waits for a network; KEEP drops the request while another one
     * under this name is still pending or running.
     */
    fun checkSoon(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "release-check-now", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ReleaseWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
        )
    }

    /**
     * checkNotNull throws IllegalStateException when configure has not stored the settings; inside
     * the worker that becomes a retry.
     */
    fun client(context: Context): AlphaHttp {
        val preferences = preferences(context)
        return AlphaHttp(
            checkNotNull(preferences.getString("base", null)),
            checkNotNull(preferences.getString("pins", null))
        )
    }

    /** Network errors remain visible to explicit callers and cannot become success. */
    fun catalog(context: Context): List<AppRelease> =
        AppRelease.parse(
            client(context).releases(),
            checkNotNull(preferences(context).getString("signer", null))
        )

    /**
     * Returns 0 for a package that is not installed, which refresh treats as nothing to update.
     */
    fun installed(context: Context, pkg: String): Long =
        try {
            context.packageManager.getPackageInfo(pkg, 0).longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }

    fun title(pkg: String) =
        if (pkg == "pl.garvefen.tester") "testera" else "Cienia"

    /** Opens the update screen for the given release. */
    fun open(context: Context, release: AppRelease) {
        context.startActivity(
            Intent(context, UpdateActivity::class.java)
                .putExtra("target", release.packageName)
        )
    }

    /**
     * Any exception from catalog or from the rollback check ends the run before available or any
     * notification changes.
     */
    suspend fun refresh(context: Context) {
        val verified = catalog(context)
        val preferences = preferences(context)
        // Only the communicator checks every app; any other app checks only itself.
        val audiences = if (context.packageName == "pl.garvefen.communicator")
            verified
        else
            verified.filter { it.packageName == context.packageName }
        val updates = audiences
            .mapNotNull { release ->
                val installed = installed(context, release.packageName)
                // The seen version is stored for every audience release, installed or not, before
                // the installed comparison.
                val seenKey = "seen-${release.packageName}"
                val seen = preferences.getLong(seenKey, 0L)
                // Rejects a release older than the highest one recorded: with seen 14 and a
                // release of 13 this throws, and the worker retries.
                check(release.versionCode >= seen) { "Odrzucono cofnięte metadane wydania" }
                preferences.edit().putLong(seenKey, release.versionCode).apply()
                // For example, installed 12 and release 13 gives an update; installed 0 or release
                // 12 gives none.
                if (installed > 0L && release.versionCode > installed) release else null
            }
            // The tester comes first.
            .sortedBy { if (it.packageName == "pl.garvefen.tester") 0 else 1 }
        withContext(Dispatchers.Main) { available = updates }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "updates", "Aktualizacje aplikacji", NotificationManager.IMPORTANCE_LOW
            )
        )
        // Clears the notification of each audience app without a pending update, using the same
        // tag and id as notify below; it runs before the enabled check, so stale notices go even
        // when posting is off.
        audiences.filterNot { target -> updates.any { it.packageName == target.packageName } }
            .forEach { manager.cancel(it.packageName, 440) }
        // Notifications are turned off: nothing to post.
        if (!manager.areNotificationsEnabled()) return
        updates.forEach { release ->
            val notifiedKey = "notified-${release.packageName}"
            // Posts at most once per version: with 13 recorded, a release of 13 is skipped on
            // later runs while 14 is posted.
            if (preferences.getLong(notifiedKey, 0L) < release.versionCode) {
                // Using the package's hash as the request code keeps one PendingIntent per
                // package, and FLAG_UPDATE_CURRENT refreshes its target extra.
                val open = PendingIntent.getActivity(
                    context, release.packageName.hashCode(),
                    Intent(context, UpdateActivity::class.java)
                        .putExtra("target", release.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                manager.notify(
                    release.packageName, 440,
                    Notification.Builder(context, "updates")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Dostępna aktualizacja ${title(release.packageName)}")
                        .setContentText("Dotknij, aby sprawdzić i zaktualizować. Dane pozostaną.")
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .build()
                )
                preferences.edit().putLong(notifiedKey, release.versionCode).apply()
            }
        }
    }
}

@Composable
fun UpdateNotice(context: Context) {
    ConnectionNotice(context)
    // Shows only the first pending release, which is the tester's when it has one, and reads its
    // installed version on each recomposition.
    UpdateChecks.available.firstOrNull()?.let { release ->
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Dostępna aktualizacja ${UpdateChecks.title(release.packageName)}", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Zainstalowana wersja: ${UpdateChecks.installed(context, release.packageName)} · Dostępna: ${release.versionCode}",
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { UpdateChecks.open(context, release) }, content = { Text("Pobierz i sprawdź") })
            }
        }
    }
}
