/*
 * Turns any failure into a Polish user message ending with the stage and a short code. It scans
 * the error and its causes, at most eight deep. The stage comes from the first NetworkFailure
 * found, or else the fallback, and the message comes from the first matching rule.
 */
package pl.garvefen.tester.network

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

object NetworkFailures {
    fun describe(error: Throwable, fallback: String = "połączenie z serwerem"): String {
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        val operation = chain.filterIsInstance<NetworkFailure>().firstOrNull()?.operation
            ?: fallback
        // Rule order matters: the pin check precedes the SSLException rule because
        // SSLPeerUnverifiedException is an SSLException, and ConnectException precedes
        // SocketException because it is a subclass of it. For example, a ConnectException wrapped
        // in the challenge-stage NetworkFailure yields the CONNECT message followed by "Etap:
        // pobranie wyzwania (POST). Kod: CONNECT."
        val (code, message) = when {
            chain.any {
                it.message == "Niezgodny przypięty klucz HTTPS" ||
                    (it is SSLPeerUnverifiedException &&
                        it.message?.startsWith("Certificate pinning failure!") == true)
            } -> "TLS-PIN" to
                "Klucz serwera nie pasuje do tej wersji aplikacji. Potrzebne jest sprawdzenie konfiguracji przez administratora."
            chain.any { it is SSLException } -> "TLS" to
                "Nie udało się potwierdzić bezpiecznego połączenia z serwerem. Zabezpieczenia certyfikatu pozostają włączone."
            chain.any { it is UnknownHostException } -> "DNS" to
                "Telefon nie rozpoznał nazwy serwera w tej sieci. Internet może działać, a ten adres nadal być niedostępny."
            chain.any { it is SocketTimeoutException } -> "TIMEOUT" to
                "Serwer nie odpowiedział w wymaganym czasie. Spróbuj ponownie."
            chain.any { it is ConnectException } -> "CONNECT" to
                "Nie udało się zestawić połączenia z serwerem. Spróbuj ponownie."
            chain.any { it is EOFException } -> "EOF" to
                "Połączenie zamknęło się przed otrzymaniem całej odpowiedzi. Wynik operacji nie jest potwierdzony."
            chain.any { it is SocketException } -> "SOCKET" to
                "Połączenie z serwerem zostało przerwane. Wynik operacji nie jest potwierdzony."
            else -> "IO" to
                "Nie udało się wymienić danych z serwerem. Wynik operacji nie jest potwierdzony."
        }
        return "$message Etap: $operation. Kod: $code."
    }
}
