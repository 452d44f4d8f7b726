/*
 * Parses and checks the server's admin-role snapshot for this device into an immutable
 * AdminOverview. parse reads the caller's own identity, the device list, incoming and outgoing
 * invitations, and the approval policy (administrators only). Every embedded identity goes through
 * identity, so the key and number rules apply the same way everywhere. Malformed input fails with
 * IllegalArgumentException or JSONException, and a badly timed response fails with
 * AdminOverviewResponseException. ConfirmedAdminAction later re-checks payloads against the result
 * and uses remainingSeconds to refuse a lapsed snapshot.
 */
package pl.garvefen.tester

import org.json.JSONArray
import org.json.JSONObject
import pl.garvefen.tester.network.Protocol

data class AdminOverview(
    val self: AdminIdentity,
    val administrator: Boolean,
    val devices: List<AdminIdentity>,
    val incoming: List<RoleInvitation>,
    val outgoing: List<RoleInvitation>,
    val canResign: Boolean,
    val policy: ApprovalPolicy?,
    val expiresAt: Long,
) {
    /**
     * Clamped to 0..60 in the unit of now: expiresAt = now + 200 gives 60, and any expiresAt at or
     * before now gives 0.
     */
    fun remainingSeconds(now: Long): Long = (expiresAt - now).coerceIn(0, 60)

    companion object {
        private fun identity(value: JSONObject) =
            AdminIdentity(
                Protocol.id(value.getString("id")),
                value.getString("keyId").also {
                    // keyId must be exactly 64 lowercase hex characters, so uppercase digits fail.
                    require(
                        it.matches(
                            Regex("[a-f0-9]{64}"),
                        ),
                    )
                },
                if (value.isNull(
                        "number",
                    )
                ) {
                    // A missing key and a JSON null both give no number; a number that is present
                    // must lie in 10..999.
                    null
                } else {
                    value.getInt("number").also { require(it in 10..999) }
                },
                value.optBoolean("administrator"),
            )

        fun parse(j: JSONObject, self: String, key: String, now: Long): AdminOverview {
            val own = identity(j.getJSONObject("self"))
            // The snapshot must describe the caller's own id and key, or require throws.
            require(own.id == self && own.keyId == key)
            val expiresAt = j.getLong("expiresAt")
            // The server response must expire within the next five minutes.
            if (expiresAt <= now || expiresAt > now + 300) {
                // With now = 1000, only expiresAt values from 1001 to 1300 pass; the message tells
                // the user to check the phone's automatic date and time.
                throw AdminOverviewResponseException(
                    "Czas odpowiedzi serwera nie zgadza się z czasem telefonu albo odpowiedź wygasła. Sprawdź automatyczną datę i godzinę w Androidzie, potem odśwież role i ustawienia.",
                )
            }
            val administrator = j.getBoolean("administrator")
            // A missing devices array counts as empty, but incoming and outgoing use getJSONArray
            // and must be present.
            val devices = j.optJSONArray("devices") ?: JSONArray()
            require(devices.length() <= 200)
            // Non-administrators get no policy, and their response need not contain one.
            val policy = if (!administrator) null else j.getJSONObject("policy").run {
                ApprovalPolicy(
                    getBoolean("enabled"),
                    getLong("revision").also { require(it >= 0) },
                    getLong("approvedCount").also { require(it >= 0) },
                )
            }
            // Used for both incoming and outgoing; allows at most 200 entries and only the five
            // listed statuses, and does not range-check each invitation's own expiresAt.
            fun invitations(array: JSONArray): List<RoleInvitation> {
                require(array.length() <= 200)
                return (0 until array.length()).map { index ->
                    array.getJSONObject(index).run {
                        RoleInvitation(
                            Protocol.id(getString("id")),
                            identity(getJSONObject("actor")),
                            identity(getJSONObject("target")),
                            getString("status").also {
                                require(
                                    it in setOf(
                                        "pending",
                                        "accepted",
                                        "declined",
                                        "cancelled",
                                        "expired",
                                    ),
                                )
                            },
                            getLong("expiresAt"),
                        )
                    }
                }
            }
            // canResign is read only for administrators because && short-circuits, so it is false
            // for everyone else.
            return AdminOverview(
                own,
                administrator,
                (0 until devices.length()).map { identity(devices.getJSONObject(it)) },
                invitations(j.getJSONArray("incoming")),
                invitations(j.getJSONArray("outgoing")),
                administrator && j.getBoolean("canResign"),
                policy,
                expiresAt,
            )
        }
    }
}
