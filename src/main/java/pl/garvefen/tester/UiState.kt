/*
 * Holds one immutable snapshot of the tester screen: its stage, busy flag, checks, enrollment
 * data, admin request list and management overview, each shown with its own message text.
 */
package pl.garvefen.tester

import pl.garvefen.tester.core.AdminRequest
import pl.garvefen.tester.core.Check
import pl.garvefen.tester.core.Stage

/**
 * Every field has a default, so UiState() gives the starting screen; the nullable fields
 * management, availableNumbers and adminRequests default to null, which keeps null apart from an
 * empty list.
 */
data class UiState(
    val management: AdminOverview? = null,
    val managementDeadline: Long = 0L,
    val managementMessage: String = "Odśwież role i ustawienia.",
    val pendingAdminAction: Boolean = false,
    val stage: Stage = Stage.UNTESTED,
    val busy: Boolean = false,
    val lastAttemptFailed: Boolean = false,
    val checks: List<Check> = emptyList(),
    val message: String = "Naciśnij Rozpocznij. Sprawdzimy telefon i przygotujemy CIEŃ. Potrzebne jest połączenie z Internetem.",
    val enrollmentId: String? = null,
    val number: Int? = null,
    val adminPaired: Boolean = false,
    val decisionDeadline: Long = 0L,
    val decisionExpiresAt: Long = 0L,
    val availableNumbers: List<Int>? = null,
    val serverDetail: String = "",
    val adminRequests: List<AdminRequest>? = null,
    val adminDiagnostics: List<String> = emptyList(),
    val adminCursor: String? = null,
    val adminMessage: String = "Odśwież listę, aby zobaczyć nowe zgłoszenia.",
    val adminListDeadline: Long = 0L,
    val adminListExpiresAt: Long = 0L,
)
