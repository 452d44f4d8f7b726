package pl.garvefen.tester

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.security.DeviceKeys

/**
 * Background polling of admin events for a paired administrator phone, with one notification that
 * opens the admin requests.
 */
object AdminNotifications {
    const val CHANNEL = "admin-events"
    const val WORK = "cien-admin-events"
    private const val NOTIFICATION = 442
    private const val SERVER_URL = "https://tester-server.example"

    fun schedule(context: Context) {
        // KEEP leaves a running schedule in place when pairing or the role is confirmed again.
        // Fifteen minutes is WorkManager's minimum period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AdminNotificationWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    /**
     * Creating an existing channel again changes nothing, so this is safe to call before every
     * post or settings lookup.
     */
    fun channel(context: Context): NotificationChannel? {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Zgłoszenia administratora", NotificationManager.IMPORTANCE_DEFAULT),
        )
        return manager.getNotificationChannel(CHANNEL)
    }

    /**
     * Sends a signed admin_events action from the stored eventCursor. The server answers
     * {"events": [{"id": <long>}, ...], "cursor": <long>} with at most 200 events: cursor is the
     * id of the last event it returned (the request's cursor when there is none), and events with
     * an id above the old cursor and up to the new one are accepted. Returns the number of
     * accepted events.
     */
    fun poll(context: Context): Int {
        val prefs = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE)
        val id = checkNotNull(prefs.getString("id", null))
        val alias = checkNotNull(prefs.getString("alias", null))
        val cursor = prefs.getLong("eventCursor", 0)
        val keys = DeviceKeys()
        val backend = Backend(SERVER_URL)
        val challenge = backend.challenge("admin_events", id, keys.keyId(alias))
        val body = JSONObject().put("cursor", cursor)
            .put("protocol", "cien-tester-v1").put("purpose", "admin_events")
            .put("enrollmentId", id).put("keyId", keys.keyId(alias))
            .put("challengeId", challenge.id).put("nonce", challenge.nonce)
        val response = backend.action(id, "admin_events", body, alias, keys)
        val events = response.getJSONArray("events")
        // The cursor never moves back, so old events are not announced twice.
        val next = response.getLong("cursor").also { require(it >= cursor) }
        require(events.length() <= 200)
        val accepted = (0 until events.length()).count {
            events.getJSONObject(it).getLong("id") in (cursor + 1)..next
        }
        // The cursor is stored before posting, so a failed post does not repeat these events.
        check(prefs.edit().putLong("eventCursor", next).commit())
        if (accepted > 0) post(context, accepted)
        return accepted
    }

    private fun post(context: Context, count: Int) {
        channel(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Notifications are turned off: nothing to post.
        if (!manager.areNotificationsEnabled()) return
        val open = PendingIntent.getActivity(
            context, NOTIFICATION,
            Intent(context, MainActivity::class.java).putExtra("open_admin_requests", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        manager.notify(
            NOTIFICATION,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("Nowe zdarzenia administratora: $count")
                .setContentText("Dotknij, aby otworzyć zgłoszenia w testerze.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build(),
        )
    }
}
