/*
 * Checks the backend's health endpoint over HTTPS and returns a Polish status text. Any exception
 * from construction or the call selects the failure message, and a successful call selects the
 * confirmation message.
 */
package pl.garvefen.tester

import pl.garvefen.tester.network.Backend

internal suspend fun connectionMessage(): String {
    val health = runCatching { Backend("https://tester-server.example").health() }
    return if (health.isSuccess) {
        "Połączenie HTTPS działa. Certyfikat serwera został sprawdzony. To nie oznacza jeszcze zatwierdzenia telefonu."
    } else {
        "Nie udało się potwierdzić połączenia HTTPS. Sprawdź Internet i uruchomienie serwera. Nie pominięto weryfikacji certyfikatu."
    }
}
