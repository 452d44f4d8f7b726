/*
 * Turns a signed catalog JSON object into the list of installable APK releases, and rejects the
 * whole catalog through require on any deviation. parse reads each entry into an AppRelease,
 * checks its fields against fixed bounds and the expected signer, and finally compares the set of
 * package names.
 */
package pl.garvefen.alpha

import org.json.JSONObject

/**
 * One APK as the signed catalog names it.
 */
data class AppRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val signerSha256: String,
) {
    companion object {
        val packages = setOf("pl.garvefen.tester", "pl.garvefen.communicator")

        /**
         * Exactly the two installables, each with exactly [signer].
         */
        fun parse(catalog: JSONObject, signer: String): List<AppRelease> {
            // Only schema 1 is accepted; a missing key makes getInt throw JSONException rather
            // than IllegalArgumentException.
            require(catalog.getInt("schema") == 1)
            val releases = catalog.getJSONArray("releases")
            // With the count fixed at two and the final set required to equal packages, duplicates
            // cannot pass: two tester entries give a set of one.
            require(releases.length() == packages.size)
            return (0 until releases.length()).map { index ->
                val value = releases.getJSONObject(index)
                val release = AppRelease(
                    packageName = value.getString("package"),
                    versionCode = value.getLong("versionCode"),
                    versionName = value.getString("versionName"),
                    size = value.getLong("size"),
                    sha256 = value.getString("sha256"),
                    signerSha256 = value.getString("signerSha256"),
                )
                // The size cap is 64 MiB (67,108,864 bytes), and both hashes must be 64 lowercase
                // hex characters, so uppercase digests fail.
                require(
                    release.packageName in packages &&
                        release.versionCode > 0 &&
                        release.versionName.length in 1..100 &&
                        release.size in 1..67_108_864L &&
                        Regex("[a-f0-9]{64}").matches(release.sha256) &&
                        release.signerSha256 == signer &&
                        Regex("[a-f0-9]{64}").matches(signer),
                )
                release
            }.also { require(it.map { it.packageName }.toSet() == packages) }
        }
    }
}
