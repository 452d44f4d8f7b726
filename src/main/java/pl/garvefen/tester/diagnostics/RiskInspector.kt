/*
 * Builds a one-shot device risk report from what this app can see: accessibility services, device
 * administrators, USB debugging and developer settings, VPN on the active network, the app's own
 * signer, and an inventory of installed packages. Each probe runs inside runCatching, so a missing
 * service or refused call becomes null instead of aborting the report. RiskRules turns each result
 * into a RiskCheck. For each inventoried package, the digest goes into the packages check and the
 * readable text into the report's package list, both in the same sorted order. No state survives
 * between calls to inspect.
 */
package pl.garvefen.tester.diagnostics

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import java.security.MessageDigest

class RiskInspector(private val context: Context) {
    private val pm = context.packageManager

    fun inspect(): RiskReport {
        val checks = mutableListOf<RiskCheck>()
        val rules = RiskRules

        checks += rules.listed(
            "accessibility", "Aktywne usługi dostępności",
            runCatching {
                // checkNotNull turns a missing service into an exception, so the result becomes
                // null rather than an empty list. Sorting keeps entries in a stable order from run
                // to run.
                checkNotNull(context.getSystemService(AccessibilityManager::class.java))
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .map { "${it.resolveInfo.serviceInfo.packageName}/${it.resolveInfo.serviceInfo.name}; capabilities=${it.capabilities}" }
                    .sorted()
            }.getOrNull(),
            "Usługi zgłoszone przez API w tym profilu. Mogą pomagać obsługiwać ekran; sam wpis nie oznacza szpiegowania. Rozpoznaj każdą usługę w ustawieniach dostępności."
        )

        checks += rules.listed(
            "administrators", "Administratorzy urządzenia",
            runCatching {
                // A null admin list becomes empty here, which keeps "no admins" apart from the
                // null produced when the service itself is missing.
                checkNotNull(context.getSystemService(DevicePolicyManager::class.java))
                    .activeAdmins.orEmpty().map { it.flattenToString() }.sorted()
            }.getOrNull(),
            "Administratorzy zwróceni przez API tego profilu. Legalne zarządzanie firmowe też pojawia się na liście. Nie oceniamy pozostałych profili."
        )

        listOf(
            Triple("adb", "Debugowanie USB", Settings.Global.ADB_ENABLED),
            Triple(
                "developer",
                "Opcje programistyczne",
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            ),
        ).forEach { (id, label, key) ->
            val value = runCatching {
                // Only a read of 1 survives; both 0 and a failed read become null, matching the
                // note that treats them alike as unverified.
                Settings.Global.getInt(context.contentResolver, key)
            }.getOrNull()?.takeIf { it == 1 }
            // The trailing copy overrides whatever required value flag chose.
            checks += rules.flag(
                    id,
                    label,
                    value,
                    "Odczyt ustawienia systemu. Włączenie poszerza możliwości diagnostyczne, nie dowodzi infekcji. Android może ukrywać to ustawienie, zwracając 0; dlatego 0 i brak odczytu oznaczamy jako niezweryfikowane. Nie sprawdzamy debugowania bezprzewodowego ani autoryzowanych komputerów.",
                )
                .copy(required = false)
        }

        val vpn = runCatching {
            val cm = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
            // No active network or no capabilities throws inside runCatching, so vpn is null, not
            // 0.
            val caps = checkNotNull(cm.getNetworkCapabilities(checkNotNull(cm.activeNetwork)))
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) 1 else 0
        }.getOrNull()
        checks += rules.flag(
            "vpn",
            "VPN dla bieżącej sieci testera",
            vpn,
            "Dotyczy tylko sieci widocznej dla tej aplikacji w tej chwili. VPN bywa ochroną prywatności, nie jest automatycznie zagrożeniem.",
        ).copy(required = false)

        // ownSigner is either a sorted list of lowercase hex SHA-256 digests or null. It is passed
        // to rules.signature together with a fixed hex string.
        val ownSigner = runCatching { signers(pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)) }
            .getOrNull()
        checks += rules.signature(ownSigner, "a0ddf70bbef35d6e8168aa10f8a70db907be8adc29742fc7c5bc12a15e9b5c1e")

        // This flag only affects packageState. The package query below runs either way.
        val visibility = context.checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES) ==
            PackageManager.PERMISSION_GRANTED
        val packages = runCatching {
            pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNING_CERTIFICATES,
            )
        }.getOrNull()
        // This counts inventoried packages whose signer or permission flags could not be read. It
        // is updated as a side effect inside map, so only the first 4096 packages can add to it.
        var incompleteMetadata = 0
        // Inventory is capped at 4096 packages; a larger list makes the result partial.
        val packageLines = packages.orEmpty()
            .sortedBy { it.packageName }
            .take(4096)
            .map { pkg ->
                val signer = runCatching { signers(pkg) }.getOrNull()
                val requested = pkg.requestedPermissions.orEmpty()
                val flags = pkg.requestedPermissionsFlags
                // Permission data is complete when nothing is requested or the flags pair
                // one-to-one with requests. For example, 3 requests with null flags count as
                // incomplete.
                val hasPermissionData = requested.isEmpty() ||
                    flags?.size == requested.size
                if (signer == null || !hasPermissionData) incompleteMetadata++
                val dangerous = setOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CALL_LOG,
                )
                // flags!! cannot throw, because hasPermissionData is tested first in the && chain
                // and guarantees flags has requested.size entries.
                val granted = requested.indices
                    .filter {
                        hasPermissionData &&
                            requested[it] in dangerous &&
                            flags!![it] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
                    }
                    .map { requested[it] }
                    .sorted()
                // A null installer name and a thrown lookup give different placeholder strings, so
                // the two cases remain distinguishable.
                val installer = runCatching {
                    pm.getInstallSourceInfo(pkg.packageName).installingPackageName
                        ?: "nie wskazano instalatora"
                }.getOrDefault("brak dostępu do instalatora")
                // A change in version, signer set, granted subset or installer changes the digest.
                // Unreadable parts use fixed placeholders, so a digest is always produced.
                val fingerprint = listOf(
                    pkg.packageName,
                    pkg.longVersionCode.toString(),
                    signer?.joinToString(",") ?: "podpis niedostępny",
                    if (hasPermissionData) {
                        granted.joinToString(",")
                    } else {
                        "uprawnienia niedostępne"
                    },
                    installer,
                )
                val digest = RiskReport.digest(fingerprint)
                val text = buildString {
                    append(pkg.packageName).append(" · wersja ").append(pkg.longVersionCode)
                    append("\nSHA-256 podpisu: ").append(signer?.joinToString() ?: "brak dostępu")
                    append("\nPrzyznane wybrane uprawnienia: ")
                    append(
                        if (hasPermissionData) {
                            granted.joinToString().ifEmpty { "nie znaleziono w tej liście" }
                        } else {
                            "brak dostępu"
                        },
                    )
                    append("\nInstalator: ").append(installer)
                }
                digest to text
            }
        // Example: the own package is listed, visibility is granted and no metadata is incomplete,
        // but there are 4100 packages, so the state is PARTIAL. If the own package is absent from
        // the list, the state is UNAVAILABLE.
        val packageState = when {
            packages == null -> RiskState.UNAVAILABLE
            packages.any { it.packageName == context.packageName } &&
                visibility &&
                incompleteMetadata <= 0 &&
                packages.size <= 4096 -> RiskState.NOT_OBSERVED
            packages.any { it.packageName == context.packageName } -> RiskState.PARTIAL
            else -> RiskState.UNAVAILABLE
        }
        // The count reported here is packageLines.size, which is capped at 4096 even when more
        // packages were returned.
        checks += RiskCheck(
            "packages",
            "Aplikacje i podpisy — inwentaryzacja",
            packageState,
            "Odczytano ${packageLines.size} pakietów; niepełne metadane: $incompleteMetadata. Widoczność szeroka: $visibility. Porównujemy zmiany metadanych i podpisów, nie klasyfikujemy aplikacji jako bezpiecznych. Brak bazy sygnatur malware. Inne profile, ukryte pakiety, kod w pamięci i prywatne pliki są poza zakresem.",
            packageLines.map { it.first },
        )
        // This is a fixed entry with no probe behind it, always UNAVAILABLE.
        checks += RiskCheck(
            "logs",
            "Logi systemowe i dane innych aplikacji",
            RiskState.UNAVAILABLE,
            "Nie pobrano logów. Zwykła aplikacja nie ma pełnego READ_LOGS ani dostępu do prywatnych danych innych aplikacji. Ewentualna analiza diagnostyki na komputerze wymaga osobnego wyboru zakresu przez właściciela.",
            required = false,
        )

        // Package texts keep the same order as the digests in the packages check.
        return RiskReport(checks = checks, packages = packageLines.map { it.second })
    }

    /**
     * Returns null when signing info or signers are missing, or when the hashed list ends up
     * empty.
     */
    private fun signers(p: PackageInfo): List<String>? {
        val signing = p.signingInfo ?: return null
        @Suppress("DEPRECATION")
        val certificates = signing.apkContentsSigners ?: return null
        return certificates
            .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") {
                b -> "%02x".format(b)
            } }
            .sorted()
            .takeIf { it.isNotEmpty() }
    }
}
