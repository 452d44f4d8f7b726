/*
 * Describes an encrypted attachment and checks it. json writes every field with a fixed kind and
 * format, and parse reads such an object back, accepting only the exact key set before building
 * the manifest and passing it through validate. validate throws IllegalArgumentException via
 * require on any out-of-range field and returns the same instance, so the call chains. Times are
 * in seconds, matching the seven-day TTL.
 */
package pl.garvefen.alpha

import org.json.JSONObject

/** The cipher key and blob hash are secret and must not be logged. */
data class AttachmentManifest(
    val id: String,
    val sender: String,
    val recipient: String,
    val name: String,
    val mime: String,
    val media: String,
    val bytes: Int,
    val key: String,
    val cipherHash: String,
    val created: Long,
    val expires: Long,
    val durationMs: Long = 0,
) {
    fun json(): JSONObject = JSONObject()
        .put("kind", "attachment")
        .put("format", FORMAT)
        .put("id", id)
        .put("sender", sender)
        .put("recipient", recipient)
        .put("name", name)
        .put("mime", mime)
        .put("media", media)
        .put("bytes", bytes)
        .put("key", key)
        .put("cipherHash", cipherHash)
        .put("created", created)
        .put("expires", expires)
        .put("durationMs", durationMs)

    fun validate(now: Long): AttachmentManifest {
        // id, sender and recipient must each be 32 lowercase hex characters.
        require(listOf(id, sender, recipient).all { it.matches(ID) })
        require(sender != recipient)
        // File names reject control and format characters (bidirectional
        // controls among them) and path separators.
        require(name.isNotBlank() && name.length <= 120 && name.none { character ->
            character.isISOControl() || character.category == CharCategory.FORMAT ||
                character == '/' || character == '\\'
        })
        require(mime.length <= 128 && mime.matches(Regex("[a-z0-9.+-]+/[a-z0-9.+-]+")))
        require(media in setOf("file", "photo", "video", "voice"))
        require(bytes in 1..MAX_BYTES)
        // The key is decoded only to confirm it is 32 bytes; the manifest keeps the encoded
        // string.
        val keyBytes = AlphaCrypto.decode(key, 32)
        require(keyBytes.size == 32)
        // Wipe the decoded key once its length is checked.
        keyBytes.fill(0)
        require(cipherHash.matches(Regex("[0-9a-f]{64}")))
        // Allow 30 s of clock skew ahead of now.
        require(created in (now - TTL)..(now + 30) && expires > created &&
            expires <= created + TTL && expires <= now + TTL + 30)
        // durationMs is bounded, and a voice note may not exceed one minute.
        require(durationMs in 0..3_600_000 &&
            (media != "voice" || durationMs <= 60_000))
        // Reaching here means every check passed. For example, with now = 1,000,000, created had
        // to lie in 395,200..1,000,030 and expires no later than 1,604,830.
        return this
    }

    companion object {
        const val FORMAT = "cien-attachment-v1"
        /**
         * Seven days in seconds: 7 × 86,400 = 604,800.
         */
        const val TTL = 7 * 24 * 60 * 60L
        /**
         * A 2 MiB cap on bytes, enforced in both parse and validate.
         */
        const val MAX_BYTES = 2_097_152
        const val OVERHEAD = 28
        const val CHUNK_BYTES = 32 * 1024
        val ID = Regex("[0-9a-f]{32}")

        fun parse(p: JSONObject, now: Long): AttachmentManifest {
            val expected = setOf("kind", "format", "id", "sender", "recipient", "name", "mime", "media", "bytes", "key", "cipherHash", "created", "expires", "durationMs")
            // Keys must match exactly, so a missing or extra key fails. durationMs must therefore
            // be present even though the constructor defaults it to 0.
            require(p.keySet() == expected)
            require(p.getString("kind") == "attachment" && p.getString("format") == FORMAT)
            // bytes is read as a Long and range-checked before toInt, so a value beyond Int range
            // cannot wrap into a valid-looking size.
            val size = p.getLong("bytes")
            require(size in 1..MAX_BYTES)
            return AttachmentManifest(
                p.getString("id"), p.getString("sender"), p.getString("recipient"), p.getString("name"),
                p.getString("mime"), p.getString("media"), size.toInt(), p.getString("key"),
                p.getString("cipherHash"), p.getLong("created"), p.getLong("expires"), p.getLong("durationMs"),
            ).validate(now)
        }
    }
}
