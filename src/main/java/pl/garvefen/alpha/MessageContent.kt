/*
 * Builds, validates and accepts versioned JSON content envelopes whose body is a serialized JSON
 * payload. wrap gives new content a random id. legacy derives a repeatable id from an old
 * version-2 packet and keeps its sender:sequence key. receive records each packet in the caller's
 * state object. That state holds the seen map, per-sender receive windows and logicalSeen, which
 * together reject replays, out-of-window sequences, downgrades to plain messages and redelivery of
 * content under a different packet.
 */
package pl.garvefen.alpha

import org.json.JSONObject

object MessageContent {
    const val FORMAT = "cien-r1-content-v1"

    fun wrap(payload: JSONObject): JSONObject =
        JSONObject()
            .put("format", FORMAT)
            .put("id", AlphaCrypto.hex(AlphaCrypto.random(16)))
            .put("body", payload.toString())

    fun legacy(payload: ByteArray, packet: String, signature: String): JSONObject {
        val decoded = AlphaCrypto.parse(packet)
        require(decoded.getInt("version") == 2)
        // The digest covers the packet and signature joined by a newline, so the same legacy
        // packet always yields the same id and re-wrapping it is recognised as the same logical
        // message.
        val digest = AlphaCrypto.hash((packet + "\n" + signature).encodeToByteArray())
        return JSONObject()
            .put("format", FORMAT)
            .put("id", digest.take(32))
            .put("body", payload.decodeToString())
            .put("legacyId", "${decoded.getString("sender")}:${decoded.getLong("sequence")}")
            .put("legacyDigest", digest)
    }

    fun payload(content: JSONObject): JSONObject {
        require(content.getString("format") == FORMAT)
        require(content.getString("id").matches(Regex("[0-9a-f]{32}")))
        require(content.keySet() == setOf("format", "id", "body") ||
            content.keySet() == setOf("format", "id", "body", "legacyId", "legacyDigest"))
        val body = content.getString("body").encodeToByteArray()
        // The limit counts UTF-8 bytes, not characters, and the encoded copy is zeroed whether
        // parsing succeeds or throws.
        require(body.size <= 24576)
        try {
            return JSONObject(body.decodeToString())
        } finally {
            body.fill(0)
        }
    }

    /**
     * Returns true only when the message should be delivered. A repeat of a known packet with the
     * same digest returns false, while a different digest, a failed check or a malformed field
     * throws.
     */
    fun receive(state: JSONObject, p: JSONObject, digest: String, content: JSONObject?): Boolean {
        val sender = p.getString("sender")
        val seq = p.getLong("sequence")
        val key = "$sender:$seq"
        val seen = state.getJSONObject("seen")
        seen.optString(key).takeIf(String::isNotEmpty)?.let {
            require(it == digest); return false
        }
        val windows = state.optJSONObject("receiveWindows") ?: JSONObject().also { state.put("receiveWindows", it) }
        val window = windows.optJSONObject(sender) ?: JSONObject().put("max", -1).also { windows.put(sender, it) }
        // Example: with max 70000 the sequence must exceed 4464. Since max starts at -1, any
        // non-negative first sequence passes.
        require(seq > window.getLong("max") - 65536) { "Wiadomość poza oknem odbioru" }
        if (content == null) {
            // Once an r1 message has been seen, plain messages at or above that sequence are downgrades
            require(!window.has("r1Floor") || seq < window.getLong("r1Floor")) { "Odrzucono obniżenie wersji szyfrowania" }
        } else {
            payload(content)
            // r1Floor keeps the lowest sequence at which content has been seen from this sender.
            if (!window.has("r1Floor") || seq < window.getLong("r1Floor")) window.put("r1Floor", seq)
            val logical = state.optJSONObject("logicalSeen") ?: JSONObject().also { state.put("logicalSeen", it) }
            val logicalKey = "$sender:${content.getString("id")}"
            val body = content.getString("body").encodeToByteArray()
            val bodyDigest = try { AlphaCrypto.hash(body) } finally { body.fill(0) }
            var migrated = false
            // The same sender and id with an identical body digest means this content was already
            // accepted under another packet.
            if (logical.has(logicalKey)) {
                require(logical.getString(logicalKey) == bodyDigest); migrated = true
            }
            if (content.has("legacyId")) {
                val legacy = content.getString("legacyId")
                val legacyDigest = content.getString("legacyDigest")
                require(legacy.startsWith("$sender:") && legacy.removePrefix("$sender:").toLong() in 0L until AlphaCrypto.KEY_EPOCH)
                require(legacyDigest.matches(Regex("[0-9a-f]{64}")))
                if (seen.has(legacy)) {
                    require(seen.getString(legacy) == legacyDigest); migrated = true
                }
                seen.put(legacy, legacyDigest)
            }
            logical.put(logicalKey, bodyDigest)
            // Already delivered under another packet: record it, but don't deliver again
            if (migrated) {
                seen.put(key, digest)
                window.put("max", maxOf(window.getLong("max"), seq))
                return false
            }
        }
        seen.put(key, digest)
        window.put("max", maxOf(window.getLong("max"), seq))
        return true
    }
}
