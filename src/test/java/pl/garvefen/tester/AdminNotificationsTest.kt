package pl.garvefen.tester

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.DelegatingWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.garvefen.stub.StubPhone
import pl.garvefen.tester.core.NotificationAction
import pl.garvefen.tester.core.NotificationState
import pl.garvefen.tester.core.Stage

/** The admin events worker, poll and its notification, pollAdmin and NotificationSettings. */
class AdminNotificationsTest : AdminScreen() {
    private val notifications get() = compose.activity.getSystemService(NotificationManager::class.java)
    private val posted get() = shadowOf(notifications).allNotifications
    private val cursor get() = compose.activity.getSharedPreferences("enrollment", Context.MODE_PRIVATE).getLong("eventCursor", -1)

    private fun runWorker(): ListenableWorker.Result {
        val direct = Executor { it.run() }
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            EmptyCoroutineContext, WorkManagerTaskExecutor(direct), DelegatingWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
        )
        return runBlocking { AdminNotificationWorker(compose.activity, parameters).doWork() }
    }

    @Test
    fun theRoleStartsAndStopsTheWorker() {
        approvedPhone()
        assertEquals(null, adminWork())
        model.pairAdmin(server.issuePairingCode())
        settle()
        val work = adminWork()!!
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.contains(AdminNotificationWorker::class.java.name))
        model.revokeAdmin()
        settle()
        assertEquals(WorkInfo.State.CANCELLED, adminWork()!!.state)
    }

    @Test
    fun workerPollsFromTheStoredCursorAndPosts() {
        administrator()
        // Server events so far: the app's enrolment and its approval; then two more enrolments.
        StubPhone().enroll()
        StubPhone().enroll()
        assertEquals(0L, cursor)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(4L, cursor)
        assertEquals("Nowe zdarzenia administratora: 4", posted.single().extras.getCharSequence("android.title").toString())
        // Nothing new: nothing more is posted.
        notifications.cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, posted.size)
        StubPhone().enroll()
        assertEquals(1, AdminNotifications.poll(compose.activity))
        assertEquals(5L, cursor)
        assertEquals("Nowe zdarzenia administratora: 1", posted.single().extras.getCharSequence("android.title").toString())
        // Without the role the server refuses: the worker asks for a retry.
        model.revokeAdmin()
        settle()
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun tappingTheNotificationOpensTheAdminRequests() {
        administrator()
        val user = StubPhone().enroll()
        AdminNotifications.poll(compose.activity)
        val tap = shadowOf(posted.single().contentIntent)
        assertTrue(tap.isActivityIntent)
        val intent = tap.savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("open_admin_requests", false))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var opened: TesterViewModel
            scenario.onActivity { opened = ViewModelProvider(it)[TesterViewModel::class.java] }
            settle { !opened.state.value.busy && opened.state.value.adminRequests != null }
            assertEquals(listOf(user.id), opened.state.value.adminRequests!!.map { it.id })
            node("Nowe zgłoszenia").assertExists()
        }
    }

    @Test
    fun pollAdminReadsTheEvents() {
        administrator()
        StubPhone().enroll()
        model.pollAdmin()
        settle()
        assertTrue(state.message.startsWith("Odczytano zdarzenia administratora: 3."))
        assertEquals(Stage.APPROVED, state.stage)
        assertEquals(3L, cursor)
    }

    @Test
    fun settingsOfferTheStepTheStateChooses() {
        administrator()
        openAdminPanel()
        fun resume() {
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
        }
        fun opened() = shadowOf(compose.activity.application).nextStartedActivity
        node("Android nie zezwolił jeszcze testerowi na powiadomienia.").assertExists()
        click("Zezwól na powiadomienia")
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // Asked once and refused, with no rationale to show: only the app's settings can help.
        resume()
        node("Powiadomienia testera są wyłączone w ustawieniach Androida.").assertExists()
        click("Otwórz ustawienia powiadomień")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened().action)

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        resume()
        node("Powiadomienia o nowych zgłoszeniach są włączone.").assertExists()
        notifications.createNotificationChannel(NotificationChannel(AdminNotifications.CHANNEL, "x", NotificationManager.IMPORTANCE_NONE))
        resume()
        node("Kanał „Zgłoszenia administratora” jest wyłączony.").assertExists()
        click("Włącz kanał zgłoszeń")
        val channel = opened()
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertEquals(AdminNotifications.CHANNEL, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        shadowOf(notifications).setNotificationsEnabled(false)
        resume()
        node("Powiadomienia testera są wyłączone w ustawieniach Androida.").assertExists()
    }

    @Test
    fun notificationStateRules() {
        fun action(permission: Boolean, global: Boolean, channel: Boolean, asked: Boolean, explain: Boolean) =
            NotificationState(permission, global, channel, asked, explain).action
        assertEquals(NotificationAction.REQUEST_PERMISSION, action(false, false, true, false, false))
        assertEquals(NotificationAction.REQUEST_PERMISSION, action(false, false, true, true, true))
        assertEquals(NotificationAction.APP_SETTINGS, action(false, false, true, true, false))
        assertEquals(NotificationAction.APP_SETTINGS, action(true, false, false, true, false))
        assertEquals(NotificationAction.CHANNEL_SETTINGS, action(true, true, false, false, false))
        assertTrue(NotificationState(true, true, true, false, false).canPost)
    }
}
