/*
 * Covers role management and auto-approval in the administration panel. Every action goes through
 * AdminScreen.confirmed: a dialog, then the device-credential prompt, then a settled reload. The
 * other phones act through signed admin_management calls built by manage, so invitations,
 * acceptances and policy changes made elsewhere reach this phone only after a refresh. Some tests
 * count the server's admin_management requests to show that a refused action sends nothing beyond
 * a state reload. The last test calls ConfirmedAdminAction.validate directly against a hand-built
 * overview to pin down its rules for each action.
 */
package pl.garvefen.tester

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.garvefen.stub.StubPhone
import pl.garvefen.tester.network.ApiError

/** Roles and auto-approval in AdministrationPanel, each action confirmed with the screen lock. */
class AdministrationTest : AdminScreen() {
    /**
     * The start of the message shown when the action was checked against freshly loaded state and
     * refused.
     */
    private val changed = "Stan zmienił się podczas potwierdzania. Niczego nie wysłano."
    /**
     * The message shown after a successful save and reload.
     */
    private val saved = "Operacja zapisana. Stan odświeżony z serwera."

    /**
     * Pressing "Odśwież" loads the management overview from the server; each change made on
     * another phone becomes visible only after this.
     */
    private fun refresh() { click("Odśwież"); settle() }
    /**
     * Opening the panel is followed by a refresh, so the overview is loaded before anything is
     * asserted.
     */
    private fun loadPanel() { openAdminPanel(); refresh() }
    private fun number(phone: StubPhone) = server.describe(phone.id)!!.getInt("number")
    /**
     * Matches the whole policy line, so both the on/off word and the auto-approved count must be
     * exact, e.g. policy(true, 1) expects "WŁĄCZONA" and 1.
     */
    private fun policy(enabled: Boolean, count: Int) =
        node("Autoakceptacja: ${if (enabled) "WŁĄCZONA" else "WYŁĄCZONA"}. Zatwierdzono automatycznie: $count.").assertExists()

    @Test
    fun overviewAndAutoApprovalOnAndOff() {
        administrator()
        val other = member()
        // A waiting phone with a clean report, which auto-approval approves as soon as it is
        // switched on.
        val eligible = StubPhone().enroll().also { it.report(clean = true) }
        loadPanel()
        node("Masz rolę administratora.").assertExists()
        node("Zaproś numer ${number(other)}").assertExists()
        policy(false, 0)
        confirmed("Włącz autoakceptację", "Włączyć autoakceptację?")
        assertEquals(saved, state.managementMessage)
        // The count of 1 is the eligible phone, approved at the moment the policy was enabled.
        policy(true, 1)
        assertEquals("policy", server.describe(eligible.id)!!.getString("decidedBy"))
        assertEquals("approved", eligible.status().admin)
        confirmed("Wyłącz autoakceptację", "Wyłączyć autoakceptację?")
        policy(false, 1)
        val later = StubPhone().enroll().also { it.report(clean = true) }
        // Once the policy is off, a new clean phone stays waiting instead of being approved.
        assertEquals(listOf(later.id), server.waiting())
    }

    @Test
    fun nothingIsSentUnlessTheScreenLockConfirms() {
        administrator()
        loadPanel()
        // The server's request count before any attempt; it must be unchanged at the end.
        val before = server.requests.size
        click("Włącz autoakceptację")
        // Three refusals in turn: the dialog is cancelled, then the credential prompt is
        // cancelled, then there is no screen lock.
        node("Anuluj").performClick()
        confirmed("Włącz autoakceptację", "Włączyć autoakceptację?", confirm = false)
        node("Nie potwierdzono działania. Anulowano.").assertExists()
        // Without a screen lock the prompt fails at once.
        stub.stub.screenLock(false)
        click("Włącz autoakceptację")
        node("Potwierdź i wyślij").performClick()
        // Runs the prompt's failure callback, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        node("Nie potwierdzono działania. Nie ustawiono blokady ekranu.").assertExists()
        assertEquals(before, server.requests.size)
        policy(false, 0)
    }

    @Test
    fun inviteIsAcceptedOnTheOtherPhoneOrCancelled() {
        administrator()
        val first = member()
        val second = member()
        loadPanel()
        // Other phones are offered by their server number in the "Zaproś numer" buttons.
        confirmed("Zaproś numer ${number(first)}", "Zaprosić administratora?")
        node("Zaproszenie do numeru ${number(first)}: oczekuje").assertExists()
        // The invited phone reads the invitation id from its own overview's incoming list and
        // accepts it with a signed call.
        val invitation = first.manage("overview").getJSONArray("incoming").getJSONObject(0).getString("id")
        first.manage("accept", JSONObject().put("inviteId", invitation))
        refresh()
        node("Zaproszenie do numeru ${number(first)}: przyjęte").assertExists()
        node("Numer ${number(first)} · administrator").assertExists()

        confirmed("Zaproś numer ${number(second)}", "Zaprosić administratora?")
        // This "Anuluj" is the pending invitation's cancel button, confirmed like every other
        // action.
        confirmed("Anuluj", "Anulować zaproszenie?")
        node("Zaproszenie do numeru ${number(second)}: anulowane").assertExists()
        val cancelled = second.manage("overview").getJSONArray("incoming").getJSONObject(0).getString("id")
        // The server refuses to accept a cancelled invitation, so the second phone never becomes
        // an administrator.
        assertThrows(ApiError::class.java) { second.manage("accept", JSONObject().put("inviteId", cancelled)) }
        assertFalse(server.describe(second.id)!!.getBoolean("administrator"))
    }

    @Test
    fun invitationToThisPhoneIsDeclinedThenAccepted() {
        val id = approvedPhone()
        // Another phone that is already an administrator invites this one, using this phone's id
        // and the key id the server holds for it.
        val admin = StubPhone().administrator(server)
        fun invite() = admin.manage("invite", JSONObject().put("target", id).put("targetKeyId", server.describe(id)!!.getString("keyId")))
        invite()
        openAdminPanel()
        refresh()
        node("Jesteś zwykłym użytkownikiem. Możesz przyjąć zaproszenie do roli administratora.").assertExists()
        confirmed("Odrzuć", "Odrzucić zaproszenie?")
        // The inviter sees the decline in its outgoing list; this phone stays unpaired.
        assertEquals("declined", admin.manage("overview").getJSONArray("outgoing").getJSONObject(0).getString("status"))
        assertFalse(state.adminPaired)

        invite()
        refresh()
        // The declined invitation stays listed above the new one.
        confirmed(compose.onAllNodesWithText("Przyjmij").onLast(), "Przyjąć rolę administratora?")
        assertTrue(server.describe(id)!!.getBoolean("administrator"))
        assertTrue(state.adminPaired)
        node("Masz rolę administratora.").assertExists()
        // Accepting the role schedules the admin events worker.
        assertEquals(WorkInfo.State.ENQUEUED, adminWork()!!.state)
    }

    @Test
    fun resignIsRefusedForTheLastAdministrator() {
        val id = administrator()
        loadPanel()
        node("Jesteś ostatnim aktywnym administratorem. Rezygnacja będzie możliwa, gdy inny użytkownik przyjmie rolę.").assertExists()
        node("Zrezygnuj z roli administratora").assertIsNotEnabled()
        // The model refuses too: it refreshes the state and sends nothing more.
        val operations = sent("admin_management")
        // Calls the model directly, bypassing the disabled button.
        model.manage(JSONObject().put("action", "resign"))
        settle()
        assertTrue(state.managementMessage.startsWith(changed))
        // The one extra request is the overview reload; the resign itself never reaches the
        // server.
        assertEquals(operations + 1, sent("admin_management"))

        // A second administrator makes resigning possible after the refresh.
        val other = StubPhone().administrator(server)
        refresh()
        confirmed("Zrezygnuj z roli administratora", "Zrezygnować z własnej roli?")
        assertFalse(server.describe(id)!!.getBoolean("administrator"))
        assertFalse(state.adminPaired)
        // Losing the role cancels the admin events worker.
        assertEquals(WorkInfo.State.CANCELLED, adminWork()!!.state)
        // Now the other phone is the last administrator, and the server refuses its resignation.
        val refused = assertThrows(ApiError::class.java) { other.manage("resign") }
        assertEquals("Jesteś ostatnim aktywnym administratorem.", refused.message)
    }

    @Test
    fun webLinkBindsThePanelSession() {
        val id = administrator()
        loadPanel()
        // A code issued by the server is typed into the field before the link is confirmed.
        field("Kod powiązania").performTextInput(server.issueWebLinkCode())
        confirmed("Połącz", "Powiązać sesję panelu?")
        assertEquals(saved, state.managementMessage)
        assertTrue(server.describe(id)!!.getBoolean("webLinked"))
    }

    @Test
    fun anInterruptedSaveIsCheckedAgain() {
        administrator()
        loadPanel()
        // The overview before the save passes; the save's answer is lost.
        server.dropNextResponse("admin_management", after = 1)
        confirmed("Włącz autoakceptację", "Włączyć autoakceptację?")
        // When a save's answer is lost, the action stays pending and the panel offers a confirmed
        // retry.
        assertTrue(state.pendingAdminAction)
        assertTrue(state.managementMessage.startsWith("Nie potwierdzono wyniku."))
        confirmed("Sprawdź ostatni zapis ponownie", "Ponowić zapis?")
        assertFalse(state.pendingAdminAction)
        assertEquals(saved, state.managementMessage)
        // Saved once: the revision moved by one.
        assertEquals(ApprovalPolicy(true, 1, 0), state.management!!.policy)
    }

    @Test
    fun aChangedStateIsNotSent() {
        administrator()
        val other = StubPhone().administrator(server)
        loadPanel()
        // The other administrator enables the policy at revision 0, moving it to 1, while this
        // phone still shows revision 0.
        other.manage("policy", JSONObject().put("enabled", true).put("expectedRevision", 0))
        val operations = sent("admin_management")
        confirmed("Włącz autoakceptację", "Włączyć autoakceptację?")
        assertTrue(state.managementMessage.startsWith(changed))
        // Only the reload was sent; the outdated policy change was not.
        assertEquals(operations + 1, sent("admin_management"))
        assertEquals(ApprovalPolicy(true, 1, 0), state.management!!.policy)
    }

    @Test
    fun confirmedActionRules() {
        // Two identities with distinct 64-character key ids: this phone as administrator and an
        // ordinary user.
        val self = AdminIdentity("a", "0".repeat(64), 10, true)
        val user = AdminIdentity("b", "1".repeat(64), 11, false)
        // The overview lists the user as a device, one incoming invitation "in" and one outgoing
        // "out", both pending until 1050; resigning is not allowed, the policy is at revision 3,
        // and the overview holds until 1100.
        val view = AdminOverview(
            self, true, listOf(user), listOf(RoleInvitation("in", user, self, "pending", 1050)),
            listOf(RoleInvitation("out", self, user, "pending", 1050)), false, ApprovalPolicy(false, 3, 0), 1100,
        )
        fun act(action: String, vararg pairs: Pair<String, Any>) = JSONObject().put("action", action).apply { pairs.forEach { put(it.first, it.second) } }
        // Checks at now = 1000 against the view unless told otherwise, and expects the action to
        // be refused before sending.
        fun refused(payload: JSONObject, overview: AdminOverview = view, now: Long = 1000) =
            assertThrows(AdminActionNotSentException::class.java) { ConfirmedAdminAction.validate(overview, payload, self, now) }
        val policy = act("policy", "expectedRevision" to 3L)
        ConfirmedAdminAction.validate(view, policy, self, 1000)
        // The expected revision 2 does not match the overview's revision 3.
        refused(act("policy", "expectedRevision" to 2L))
        // At 1100 the overview has expired.
        refused(policy, now = 1100)
        // The signing identity's key id differs from the overview's self.
        refused(policy, view.copy(self = self.copy(keyId = "2".repeat(64))))
        ConfirmedAdminAction.validate(view, act("invite", "target" to "b", "targetKeyId" to user.keyId), self, 1000)
        // The target key id must be the target's own, not this phone's.
        refused(act("invite", "target" to "b", "targetKeyId" to self.keyId))
        // A target that is already an administrator cannot be invited.
        refused(act("invite", "target" to "b", "targetKeyId" to user.keyId), view.copy(devices = listOf(user.copy(administrator = true))))
        ConfirmedAdminAction.validate(view, act("accept", "inviteId" to "in"), self, 1000)
        // At 1050 the incoming invitation has expired.
        refused(act("accept", "inviteId" to "in"), now = 1050)
        // Only an incoming invitation can be declined; "out" is outgoing.
        refused(act("decline", "inviteId" to "out"))
        ConfirmedAdminAction.validate(view, act("cancel", "inviteId" to "out"), self, 1000)
        // Only an outgoing invitation can be cancelled.
        refused(act("cancel", "inviteId" to "in"))
        refused(act("resign"))
        ConfirmedAdminAction.validate(view.copy(canResign = true), act("resign"), self, 1000)
        // Web linking needs the administrator role.
        refused(act("web_link"), view.copy(administrator = false))
        // An action the validator does not know is refused.
        refused(act("promote"))
    }
}
