package pl.garvefen.tester

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.garvefen.stub.ShadowDeviceCredentialPrompt
import pl.garvefen.stub.StubPhone
import pl.garvefen.stub.TesterStubRule
import pl.garvefen.tester.core.Stage

/**
 * The app's phone (MainActivity and its model) beside the server stand-in, where other phones are
 * [StubPhone]s: what the administrator tests share.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceCredentialPrompt::class])
abstract class AdminScreen {
    @get:Rule(order = 0) val stub = TesterStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    val server get() = stub.server
    val model get() = ViewModelProvider(compose.activity)[TesterViewModel::class.java]
    val state get() = model.state.value
    val appId get() = state.enrollmentId!!

    /** Runs the main looper beside the model's IO work until [done] (by default: not busy). */
    fun settle(done: () -> Boolean = { !state.busy }) {
        val end = System.currentTimeMillis() + 60_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out in $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (!done())
        compose.waitForIdle()
    }

    /** Checks the phone (consent given) and has the server's panel approve it. */
    fun approvedPhone(): String {
        TesterConsent.grant(compose.activity)
        model.checkPhone()
        settle()
        server.decide(appId, true)
        model.refresh()
        settle()
        assertEquals(Stage.APPROVED, state.stage)
        return appId
    }

    /** An approved phone paired with a code from the server's panel. */
    fun administrator(): String {
        approvedPhone()
        model.pairAdmin(server.issuePairingCode())
        settle()
        assertTrue(state.adminPaired)
        return appId
    }

    /** Another phone, enrolled and approved on the panel. */
    fun member(): StubPhone = StubPhone().enroll().also { server.decide(it.id, true) }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text)
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    fun SemanticsNodeInteraction.typed() = fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    fun click(text: String) { node(text).performScrollTo().performClick(); compose.waitForIdle() }
    /** Opens the admin panel and waits for what it loads by itself (a paired phone's requests). */
    fun openAdminPanel() { click("Administrator"); settle() }

    /** The state of the admin events worker's unique work, or null when never scheduled. */
    fun adminWork(): WorkInfo? =
        WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork(AdminNotifications.WORK).get().lastOrNull()

    /** The number of requests of this operation (last path segment) the server has handled. */
    fun sent(operation: String) = server.requests.count { it.substringAfterLast('/') == operation }

    /** Presses [button], confirms the dialog titled [title], then answers the device-credential prompt. */
    fun confirmed(button: String, title: String, confirm: Boolean = true) = confirmed(node(button), title, confirm)

    fun confirmed(button: SemanticsNodeInteraction, title: String, confirm: Boolean = true) {
        button.performScrollTo().performClick()
        node(title).assertExists()
        node("Potwierdź i wyślij").performClick()
        compose.waitForIdle()
        assertNotNull("device credential prompt", ShadowDeviceCredentialPrompt.pending())
        if (confirm) ShadowDeviceCredentialPrompt.confirm() else ShadowDeviceCredentialPrompt.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    /** A signed admin_management operation from another phone, as its tester sends one. */
    fun StubPhone.manage(action: String, extra: JSONObject = JSONObject()): JSONObject =
        action("admin_management", extra.put("action", action)
            .put("requestId", UUID.randomUUID().toString().replace("-", ""))
            .put("intentExpiresAt", System.currentTimeMillis() / 1000 + 300))
}
