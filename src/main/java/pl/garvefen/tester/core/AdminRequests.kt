package pl.garvefen.tester.core

import org.json.JSONObject
import pl.garvefen.tester.network.Protocol

object AdminRequests {
    /**
     * Any failed check throws, so a partial page is never returned.
     */
    fun page(json: JSONObject, now: Long): AdminPage {
        // Strona admina musi wygasac w ciagu 300 jednostek od teraz.
        val expiresAt = json.getLong("expiresAt")
        // With now = 1000, expiresAt must fall within 1001..1300.
        require(expiresAt > now && expiresAt <= now + 300)
        val arr = json.getJSONArray("items")
        // At most 25 items per page; an empty list is accepted.
        require(arr.length() <= 25)
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val id = Protocol.id(o.getString("targetEnrollmentId"))
            val evidence = o.getString("evidence")
            require(evidence in setOf("passed", "rejected", "unknown"))
            val canApprove = o.getBoolean("canApprove")
            // Zatwierdzenie jest dozwolone tylko przy pozytywnych dowodach.
            require(!canApprove || evidence == "passed")
            val expectedState = o.getString("expectedState")
            // Exactly 64 lowercase hex characters; uppercase is rejected.
            require(Regex("[0-9a-f]{64}").matches(expectedState))
            AdminRequest(
                id, o.getString("reference").take(16), o.getLong("createdAt"),
                evidence, o.getString("reason").take(500), canApprove, expectedState,
            )
        }
        // Strona nie moze pokazac dwa razy tego samego urzadzenia.
        require(items.map { it.id }.distinct().size == items.size)
        // A JSON null ends paging; a present cursor passes through Protocol.id like item ids.
        val nextCursor = if (json.isNull("nextCursor")) null else Protocol.id(json.getString("nextCursor"))
        return AdminPage(items, nextCursor, expiresAt)
    }

    /**
     * Throws IllegalStateException unless saved is true and both id and decision match the
     * request.
     */
    fun confirmed(json: JSONObject, id: String, decision: String) {
        // Sukces liczy sie dopiero po potwierdzeniu dokladnie tej decyzji.
        check(json.getBoolean("saved") && json.getString("targetEnrollmentId") == id && json.getString("decision") == decision)
    }
}
