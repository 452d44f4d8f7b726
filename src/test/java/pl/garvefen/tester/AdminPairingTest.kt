package pl.garvefen.tester

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.garvefen.tester.core.PairingCode

/** The pairing code field, pairAdmin with a panel code, wrong and expired codes, revokeAdmin. */
class AdminPairingTest : AdminScreen() {
    private val pairButton get() = node("Sparuj telefon administratora")

    @Test
    fun pairingCodeRules() {
        // The test expects spaces between digits to be dropped, so "12 34" gives the four digits.
        assertEquals("1234", PairingCode.input("12 34"))
        // A complete code keeps its leading zeros and loses the spaces around and inside it.
        assertEquals("00000001", PairingCode.complete(" 0000 0001 "))
        assertNull(PairingCode.input("123456789"))
        assertNull(PairingCode.input("1234-5678"))
        // Eight digits behind 121 spaces still give null, so the raw text has a length limit of
        // its own.
        assertNull(PairingCode.input(" ".repeat(121) + "12345678"))
        // Seven digits are refused as a complete code.
        assertNull(PairingCode.complete("1234567"))
    }

    @Test
    fun fieldTakesAtMostEightDigits() {
        approvedPhone()
        openAdminPanel()
        val code = field("Kod parowania")
        code.performTextInput("1234")
        assertEquals("1234", code.typed())
        // Four digits are accepted into the field, but the button stays off until all eight are
        // typed.
        pairButton.assertIsNotEnabled()
        code.performTextInput("5678")
        pairButton.assertIsEnabled()
        // A ninth digit or a letter is refused: the error shows and the typed digits stay.
        code.performTextInput("9")
        node("W tym polu mogą być tylko cyfry.").assertExists()
        assertEquals("12345678", code.typed())
        // While the error shows, the button is off, even though eight digits remain in the field.
        pairButton.assertIsNotEnabled()
        code.performTextReplacement("12a")
        node("W tym polu mogą być tylko cyfry.").assertExists()
        // A replacement with a space inside is accepted: the space is dropped and the error goes
        // away.
        code.performTextReplacement("8765 4321")
        node("W tym polu mogą być tylko cyfry.").assertDoesNotExist()
        assertEquals("87654321", code.typed())
        pairButton.assertIsEnabled()

        // The model sends nothing for a code short of eight digits.
        val before = server.requests.size
        model.pairAdmin("1234567")
        assertEquals("Kod parowania musi zawierać dokładnie 8 cyfr. Zachowaj zera na początku.", state.message)
        assertEquals(before, server.requests.size)
    }

    @Test
    fun panelCodePairsThePhone() {
        val id = approvedPhone()
        openAdminPanel()
        field("Kod parowania").performTextInput(server.issuePairingCode())
        click("Sparuj telefon administratora")
        settle()
        assertTrue(state.adminPaired)
        assertTrue(server.describe(id)!!.getBoolean("administrator"))
        node("Nowe zgłoszenia").assertExists()
        // Pairing schedules the admin events worker. ENQUEUED means it is waiting for its next
        // run.
        assertEquals(WorkInfo.State.ENQUEUED, adminWork()!!.state)
    }

    @Test
    fun wrongOrExpiredCodeIsRefused() {
        val id = approvedPhone()
        val refused = "Nieprawidłowy lub wygasły kod parowania."
        // No code has been issued yet, so the server does not know this one.
        model.pairAdmin("00000000")
        settle()
        assertEquals(refused, state.message)
        // A code the panel issued more than ten minutes ago.
        server.advance(Duration.ofSeconds(-601))
        val expired = server.issuePairingCode()
        server.advance(Duration.ofSeconds(601))
        model.pairAdmin(expired)
        settle()
        assertEquals(refused, state.message)
        // A used code does not pair a second time.
        val code = server.issuePairingCode()
        model.pairAdmin(code)
        settle()
        model.revokeAdmin()
        settle()
        // The first pairing used up this code, so the second try is refused even after unpairing.
        model.pairAdmin(code)
        settle()
        assertEquals(refused, state.message)
        assertFalse(state.adminPaired)
        assertFalse(server.describe(id)!!.getBoolean("administrator"))
    }

    @Test
    fun revokeUnpairsAndDropsTheRole() {
        // administrator() has already paired the phone, so the panel opens with the unpair button.
        val id = administrator()
        openAdminPanel()
        click("Usuń parowanie tego telefonu")
        settle()
        assertFalse(server.describe(id)!!.getBoolean("administrator"))
        assertFalse(state.adminPaired)
        node("Sparuj telefon administratora").assertExists()
        // Revoking cancels the unique work that pairing scheduled.
        assertEquals(WorkInfo.State.CANCELLED, adminWork()!!.state)
    }
}
