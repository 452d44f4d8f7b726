/*
 * Grades LocalFacts into five checks, always in the same order: system API level, security patch
 * age, screen lock, root traces and boot state. Thresholds come from the constructor and are
 * checked in init, so an out-of-range Policy cannot be built. The caller passes today, so the
 * patch result depends only on the arguments. An empty rootSignals list yields UNKNOWN, not PASS,
 * and the boot check is always UNKNOWN because it relies on server-side attestation.
 */
package pl.garvefen.tester.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class Policy(val maxPatchAgeDays: Int = 90, val minSdk: Int = 34) {
    init {
        // Construction throws IllegalArgumentException when the patch age is outside 1 to 365 days
        // or minSdk is below 34.
        require(maxPatchAgeDays in 1..365)
        require(minSdk >= 34)
    }

    fun evaluate(facts: LocalFacts, today: LocalDate): List<Check> = listOf(
        Check("system", "Wersja systemu", if (facts.sdk >= minSdk) Finding.PASS else Finding.PROBLEM, "Android ${facts.release}, API ${facts.sdk}. Minimum: API $minSdk. Odczyt lokalny."),
        patchCheck(facts.patch, today),
        when (facts.secureLock) {
            true -> Check("lock", "Blokada ekranu", Finding.PASS, "System zgłasza PIN, hasło lub wzór. Nie oceniamy siły kodu.")
            false -> Check("lock", "Blokada ekranu", Finding.PROBLEM, "Ustaw bezpieczną blokadę w ustawieniach telefonu.")
            null -> Check("lock", "Blokada ekranu", Finding.UNKNOWN, "Nie udało się odczytać stanu blokady.")
        },
        if (facts.rootSignals.isEmpty()) Check("root", "Pomocnicze sygnały modyfikacji", Finding.UNKNOWN, "Nie wykryto sprawdzanych śladów. To nie dowodzi braku roota ani spyware.")
        else Check("root", "Pomocnicze sygnały modyfikacji", Finding.PROBLEM, "Znaleziono: ${facts.rootSignals.joinToString()}. To heurystyka, możliwy fałszywy alarm.")
        ,
        Check("boot", "Bootloader i Verified Boot", Finding.UNKNOWN, "Wymagana niezależna ocena sprzętowej atestacji przez serwer. Lokalne właściwości systemu nie są dowodem.")
    )

    private fun patchCheck(raw: String, today: LocalDate): Check {
        // LocalDate.parse expects ISO yyyy-MM-dd, and an unparseable string gives a null age. A
        // patch 105 days old exceeds the default 90 and becomes PROBLEM, exactly 90 passes, and a
        // future date is UNKNOWN.
        val age = runCatching { LocalDate.parse(raw) }.getOrNull()?.let { ChronoUnit.DAYS.between(it, today) }
        val state = when {
            age == null || age < 0 -> Finding.UNKNOWN
            age > maxPatchAgeDays -> Finding.PROBLEM
            else -> Finding.PASS
        }
        val message = when {
            age == null -> "Brak poprawnej daty poprawek."
            age < 0 -> "Data $raw jest w przyszłości. Sprawdź zegar; serwer używa własnego czasu."
            else -> "Poprawki: $raw ($age dni). Przyjęty próg: $maxPatchAgeDays dni. Odczyt lokalny, bez poprawek vendor/boot."
        }
        return Check("patch", "Aktualizacje zabezpieczeń", state, message)
    }
}
