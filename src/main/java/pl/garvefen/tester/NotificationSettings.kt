/*
 * Builds a NotificationState from the runtime permission, the app-wide switch, the admin channel
 * and the saved prompt flag, then derives one status line and one button from it. The state is
 * cached under generation, so it is read again when the screen resumes or the prompt returns. The
 * label's when must be exhaustive, so the three actions handled here are all that
 * NotificationAction has.
 */
package pl.garvefen.tester

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import pl.garvefen.tester.core.NotificationAction
import pl.garvefen.tester.core.NotificationState

/**
 * Shows whether admin notifications can be posted and offers the one step NotificationState picks.
 * "askedPermission" in the "admin-notifications" preferences records that the system prompt was
 * shown.
 */
@Composable
fun NotificationSettings() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Remembered per context so the preferences lookup is not repeated on every recomposition.
    val prefs = remember(context) { context.getSharedPreferences("admin-notifications", Context.MODE_PRIVATE) }
    // Bumped on every resume and after the prompt answers, so the state is read again when the
    // user comes back from the system settings.
    var generation by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { generation++ }
    // The granted flag is ignored; bumping generation rebuilds the state from the system anyway.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { generation++ }
    val state = remember(context, generation) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // channel() registers the channel first, so the lookup finds it even before any admin
        // notification was posted.
        val channel = AdminNotifications.channel(context)
        // canExplain is false when there is no activity, because the rationale check needs one.
        NotificationState(
            permission = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
            globallyEnabled = manager.areNotificationsEnabled(),
            channelEnabled = channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE,
            askedBefore = prefs.getBoolean("askedPermission", false),
            canExplain = activity?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true,
        )
    }
    // canPost is checked first; the other lines name what the current state.action would fix.
    Text(
        when {
            state.canPost -> "Powiadomienia o nowych zgłoszeniach są włączone."
            state.action == NotificationAction.REQUEST_PERMISSION -> "Android nie zezwolił jeszcze testerowi na powiadomienia."
            state.action == NotificationAction.CHANNEL_SETTINGS -> "Kanał „Zgłoszenia administratora” jest wyłączony."
            else -> "Powiadomienia testera są wyłączone w ustawieniach Androida."
        },
    )
    OutlinedButton(
        onClick = {
            when (state.action) {
                NotificationAction.REQUEST_PERMISSION -> {
                    // Saved before the prompt opens, so the next state build reports askedBefore
                    // as true whatever the user answers.
                    prefs.edit().putBoolean("askedPermission", true).apply()
                    request.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Opens the app's notification page, which holds the app-wide switch read by
                // areNotificationsEnabled.
                NotificationAction.APP_SETTINGS -> context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
                // Opens the page of the channel named by CHANNEL, the same channel whose
                // importance channelEnabled checks.
                NotificationAction.CHANNEL_SETTINGS -> context.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, AdminNotifications.CHANNEL),
                )
            }
        },
    ) {
        Text(
            when (state.action) {
                NotificationAction.REQUEST_PERMISSION -> "Zezwól na powiadomienia"
                NotificationAction.APP_SETTINGS -> "Otwórz ustawienia powiadomień"
                NotificationAction.CHANNEL_SETTINGS -> "Włącz kanał zgłoszeń"
            },
        )
    }
}
