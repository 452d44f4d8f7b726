/*
 * Holds a validated conference roster made up of a group id, a host id, an epoch, a salt and a map
 * from member id to nonce. Every instance, including one built by parse, passes the init checks.
 * encoded() gives one canonical byte form, and both the digest and each pair's cipher context are
 * derived from it.
 */
package pl.garvefen.alpha

import org.json.JSONObject

data class ConferenceMembership(
    val group: String,
    val host: String,
    val epoch: Int,
    val salt: String,
    val members: Map<String, String>,
) {
    init {
        // Ids must be 32 lowercase hex characters. The host must be a member, the epoch must be
        // 1..32, and there must be 2 to 4 members. The salt and every nonce must decode to 32
        // bytes.
        require(
            group.matches(Regex("[0-9a-f]{32}")) && members.containsKey(host) && epoch in 1..32 &&
                members.size in 2..4 && AlphaCrypto.decode(salt, 32).size == 32 &&
                members.all { (id, nonce) -> id.matches(Regex("[0-9a-f]{32}")) && AlphaCrypto.decode(nonce, 32).size == 32 },
        )
    }

    fun encoded(): ByteArray {
        // Sorting by id makes the bytes independent of map order, so equal rosters always encode
        // and hash alike.
        val rows = members.toSortedMap().entries.joinToString("\n") { "${it.key}:${it.value}" }
        return ("CIEN-CONFERENCE-v1\n$group\n$host\n$epoch\n$salt\n$rows").toByteArray()
    }

    val digest: String
        get() = AlphaCrypto.hash(encoded())

    internal fun pair(a: String, b: String): AudioFrameCipher.Context {
        require(a in members && b in members && a != b)
        // Sorting makes pair(a, b) and pair(b, a) yield the same context. For example, ids "b…"
        // and "a…" both give the suffix "a…>b…".
        val ids = listOf(a, b).sorted()
        return AudioFrameCipher.Context(
            AlphaCrypto.hash(encoded() + "\n${ids[0]}>${ids[1]}".toByteArray()).take(32),
            ids[0], ids[1], members.getValue(ids[0]), members.getValue(ids[1]),
        )
    }

    fun json(): JSONObject = JSONObject()
        .put("group", group).put("host", host).put("epoch", epoch).put("salt", salt)
        .put("members", JSONObject(members))

    companion object {
        fun parse(p: JSONObject): ConferenceMembership {
            val values = p.getJSONObject("members")
            return ConferenceMembership(
                p.getString("group"), p.getString("host"), p.getInt("epoch"), p.getString("salt"),
                values.keys().asSequence().associateWith(values::getString),
            )
        }
    }
}
