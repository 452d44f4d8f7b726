/*
 * Verifies an installer file through the content URI it will share, first by full size and then by
 * SHA-256, and then builds an install intent that grants read access.
 */
package pl.garvefen.updates

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import pl.garvefen.alpha.AlphaCrypto

object UpdateInstaller {
    fun prepare(context: Context, file: File, expectedSha256: String): Intent {
        // Installer must be a non-empty file of at most 64 MiB
        require(file.isFile && file.length() in 1..64 * 1024 * 1024L)
        // Throws if the file lies outside the paths configured for this authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            check(descriptor.statSize == file.length()) { "Nie można udostępnić całego instalatora." }
        } ?: error("Nie można udostępnić całego instalatora.")
        // Hashing reads through the URI, so the checked bytes are the ones the installer receives.
        val digest = MessageDigest.getInstance("SHA-256")
        checkNotNull(context.contentResolver.openInputStream(uri)).use { stream ->
            val buffer = ByteArray(32 * 1024)
            while (true) { val size = stream.read(buffer); if (size < 0) break; digest.update(buffer, 0, size) }
        }
        // The check is an exact string match, so expectedSha256 must use the case and format that
        // AlphaCrypto.hex produces.
        check(AlphaCrypto.hex(digest.digest()) == expectedSha256) { "Udostępniony instalator ma inny skrót." }
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").apply {
            // ClipData and the read flag let the installer open the URI, and EXTRA_RETURN_RESULT
            // asks it to send back the outcome.
            clipData = ClipData.newRawUri("Aktualizacja aplikacji", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
    }
}
