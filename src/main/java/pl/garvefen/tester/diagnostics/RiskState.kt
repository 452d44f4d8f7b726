/*
 * Outcome of a single risk check, each with the Polish label shown for it.
 */
package pl.garvefen.tester.diagnostics

enum class RiskState(val label: String) {
    SIGNAL("Wykryto wskaźnik — sprawdź"),
    NOT_OBSERVED("Nie znaleziono w sprawdzonym zakresie"),
    PARTIAL("Ograniczony zakres"),
    UNAVAILABLE("Brak dostępu / nie sprawdzono"),
}
