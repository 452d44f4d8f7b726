/*
 * Normalizes pairing input by dropping whitespace and allowing at most eight digits; complete
 * requires exactly eight.
 */
package pl.garvefen.tester.core

object PairingCode {
    fun input(raw: String): String? =
        raw.takeIf { it.length <= 128 }?.filterNot(Char::isWhitespace)?.takeIf { it.length <= 8 && it.all { c -> c in '0'..'9' } }

    fun complete(raw: String): String? = input(raw)?.takeIf { it.length == 8 }
}
