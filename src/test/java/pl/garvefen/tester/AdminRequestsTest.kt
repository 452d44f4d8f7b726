/*
 * Drives the administrator's list of waiting phones from end to end. Each test first builds an
 * administrator phone with the AdminScreen helpers. It then enrolls other phones as StubPhones,
 * opens the panel, and checks the model's state, the rendered text and the server's record. Paging
 * depends on the server's page size and the state's cursor. A decision presses the first ✅ or ❌
 * node and waits in settle before reading the result. The last test calls AdminRequests.page and
 * AdminRequests.confirmed directly with hand-built JSON to pin down their refusal rules.
 */
package pl.garvefen.tester

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.garvefen.stub.StubPhone
import pl.garvefen.tester.core.AdminRequests

/** The administrator's list of waiting phones, its pages, diagnostics, decisions and expiry. */
class AdminRequestsTest : AdminScreen() {
    /**
     * Throws while the list is not loaded, so it may only be read after openList or after a
     * settled action that keeps the list. When a decision is refused the list is cleared, which is
     * why that test checks adminRequests for null instead.
     */
    private val ids get() = state.adminRequests!!.map { it.id }

    /** Opens the panel, which loads the first page of a paired phone by itself. */
    private fun openList() {
        // A paired phone loads its first page on its own, so no refresh click is needed before the
        // list is read.
        openAdminPanel()
        assertTrue(state.adminRequests != null)
    }

    @Test
    fun pagesByCursorAndDiagnostics() {
        // Three waiting phones with a page size of 2 give two pages: the two newest first, then
        // the oldest one.
        server.pageSize = 2
        administrator()
        val waiting = List(3) { StubPhone().enroll().id }
        // This phone is approved, so it is not in the waiting list; its failed report shows only
        // in the periodic checks section.
        val reporting = member().also { it.report(clean = false) }
        val number = server.describe(reporting.id)!!.getInt("number")
        openList()
        // Newest comes first: enrolled [a, b, c] gives the first page [c, b].
        assertEquals(waiting.reversed().take(2), ids)
        click("Pokaż starsze zgłoszenia")
        settle()
        // The older page replaces the shown rows instead of being appended, so only [a] remains;
        // no cursor is left, so the button disappears.
        assertEquals(waiting.take(1), ids)
        assertNull(state.adminCursor)
        node("Pokaż starsze zgłoszenia").assertDoesNotExist()
        node("Kontrole okresowe użytkowników").assertExists()
        // The diagnostics line is identified by the reporting phone's server number, not by its
        // id.
        node("Numer $number: sygnały: accessibility; raport niekompletny").assertExists()
    }

    @Test
    fun approveAndRejectReachTheServerAndTheUser() {
        administrator()
        val first = StubPhone().enroll()
        val second = StubPhone().enroll()
        openList()
        assertEquals(listOf(second.id, first.id), ids)
        // Row 0 is the newest request, so this approves the second phone.
        compose.onAllNodesWithText("✅")[0].performScrollTo().performClick()
        settle()
        assertEquals("approved", server.describe(second.id)!!.getString("admin"))
        // The server records this app's own enrollment id as the decider.
        assertEquals(appId, server.describe(second.id)!!.getString("decidedBy"))
        // The decided row leaves the local list without a reload.
        assertEquals(listOf(first.id), ids)
        assertEquals("Zatwierdzono telefon. Otwarty ekran użytkownika odświeży zgodę automatycznie.", state.adminMessage)
        // The user's phone sees the approval on its next poll.
        assertEquals("approved", second.status().admin)

        // Only the first phone is left, so row 0 is now that one.
        compose.onAllNodesWithText("❌")[0].performScrollTo().performClick()
        settle()
        assertEquals("rejected", server.describe(first.id)!!.getString("admin"))
        assertEquals("rejected", first.status().admin)
        assertEquals(emptyList<String>(), ids)
        assertEquals("Odrzucono zgłoszenie.", state.adminMessage)
    }

    @Test
    fun aChangedRequestIsNotDecided() {
        administrator()
        val user = StubPhone().enroll()
        openList()
        // The server rejects the request after the list was loaded, so the row's expected state no
        // longer matches when ✅ is pressed.
        server.decide(user.id, false)
        compose.onAllNodesWithText("✅")[0].performScrollTo().performClick()
        settle()
        assertEquals("rejected", server.describe(user.id)!!.getString("admin"))
        // The stale list is dropped as a whole, so no other row can be decided from it until it is
        // reloaded.
        assertNull(state.adminRequests)
        assertTrue(state.adminMessage.startsWith("Zgłoszenie zmieniło się. Odśwież listę."))
    }

    @Test
    fun listExpiresByTheClock() {
        administrator()
        StubPhone().enroll()
        openList()
        node("❌").assertIsEnabled()
        // The test relies on 61 seconds of main-looper time passing the page's expiry; after that
        // both buttons are disabled and a message asks for a reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.waitForIdle()
        assertEquals("Odśwież listę przed podjęciem decyzji.", state.adminMessage)
        node("✅").assertIsNotEnabled()
        node("❌").assertIsNotEnabled()
    }

    @Test
    fun approvalNeedsPassedEvidence() {
        administrator()
        // Passing facts except for secureLock make the server store the evidence as "rejected".
        val failing = StubPhone().enroll(StubPhone.passingFacts().put("secureLock", false))
        openList()
        // With failed evidence only rejection is offered, and the server record stays pending
        // because nothing was sent.
        assertEquals("rejected", state.adminRequests!!.single().evidence)
        node("Sprawdzenie zabezpieczeń niezaliczone — nie można zatwierdzić").assertExists()
        node("✅").assertIsNotEnabled()
        node("❌").assertIsEnabled()
        assertEquals("pending", server.describe(failing.id)!!.getString("admin"))
    }

    @Test
    fun pageAndConfirmationRules() {
        // A 64-character value given as every item's expectedState.
        val state = "a".repeat(64)
        fun item(evidence: String, canApprove: Boolean) = JSONObject().put("targetEnrollmentId", "t1").put("reference", "T1")
            .put("createdAt", 1L).put("evidence", evidence).put("reason", "r").put("canApprove", canApprove).put("expectedState", state)
        // Pages are parsed with now = 1000, so the default expiry of 1120 lies 120 seconds ahead.
        fun page(vararg items: JSONObject, expiresAt: Long = 1120) =
            JSONObject().put("items", JSONArray(items.toList())).put("expiresAt", expiresAt).put("nextCursor", JSONObject.NULL)
        // Unknown evidence is accepted as long as the item does not claim it can be approved.
        assertEquals(false, AdminRequests.page(page(item("unknown", false)), 1000).items.single().canApprove)
        // canApprove true with evidence other than "passed" makes the whole page invalid.
        assertThrows(IllegalArgumentException::class.java) { AdminRequests.page(page(item("unknown", true)), 1000) }
        // Two items for the same target t1 are refused.
        assertThrows(IllegalArgumentException::class.java) { AdminRequests.page(page(item("passed", true), item("passed", true)), 1000) }
        // Expiry bounds at now = 1000: 1120 passes, 1301 is too far ahead, and 1000 is not in the
        // future.
        assertThrows(IllegalArgumentException::class.java) { AdminRequests.page(page(expiresAt = 1301), 1000) }
        assertThrows(IllegalArgumentException::class.java) { AdminRequests.page(page(expiresAt = 1000), 1000) }

        // A confirmation counts only when saved is true and it echoes the same target and decision
        // that were sent.
        val saved = JSONObject().put("saved", true).put("targetEnrollmentId", "t1").put("decision", "approve")
        AdminRequests.confirmed(saved, "t1", "approve")
        assertThrows(IllegalStateException::class.java) { AdminRequests.confirmed(saved, "t1", "reject") }
        assertThrows(IllegalStateException::class.java) { AdminRequests.confirmed(saved, "t2", "approve") }
        // put changes the object it is called on, so a copy is made to keep the shared saved
        // object intact for the other checks.
        assertThrows(IllegalStateException::class.java) { AdminRequests.confirmed(JSONObject(saved.toString()).put("saved", false), "t1", "approve") }
    }
}
