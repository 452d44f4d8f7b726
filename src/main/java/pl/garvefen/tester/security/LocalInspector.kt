package pl.garvefen.tester.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import pl.garvefen.tester.core.LocalFacts
import java.io.File

/**
 * Lokalne obserwacje o urządzeniu: wersja systemu, blokada ekranu i ślady roota.
 */
class LocalInspector(private val context: Context) {

    fun inspect(): LocalFacts = LocalFacts(
        sdk = Build.VERSION.SDK_INT,
        release = Build.VERSION.RELEASE,
        patch = Build.VERSION.SECURITY_PATCH,
        // Czy urządzenie ma zabezpieczoną blokadę ekranu; null, gdy odczyt się nie udał.
        secureLock = runCatching {
            // A null service or a thrown exception makes this null rather than false.
            context.getSystemService(KeyguardManager::class.java).isDeviceSecure
        }.getOrNull(),
        rootSignals = buildList {
            // Build.TAGS may be null, and only "test-keys" is recorded as a hint.
            Build.TAGS?.takeIf { it.contains("test-keys") }?.let { add("test-keys") }
            listOf(
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/adb/magisk",
            ).forEach { path ->
                if (runCatching { File(path).exists() }.getOrDefault(false)) add(path)
            }
        },
    )
}
