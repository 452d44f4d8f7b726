package pl.garvefen.tester

import android.content.Context
import android.content.SharedPreferences

import androidx.work.WorkManager

object TesterConsent {
    /**
     * Consent counts only on an exact match, so raising this voids earlier acceptances.
     */
    private const val VERSION = 1

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tester-consent", Context.MODE_PRIVATE)

    fun granted(context: Context): Boolean =
        prefs(context).getInt("accepted-version", 0) == VERSION

    fun requireGranted(context: Context) {
        check(granted(context)) {
            "Najpierw otwórz tester i zaakceptuj zakres badania. Dane i konto pozostają zapisane."
        }
    }

    fun grant(context: Context) {
        // commit() writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(prefs(context).edit().putInt("accepted-version", VERSION).commit()) {
            "Nie zapisano zgody. Spróbuj ponownie."
        }
    }

    fun withdraw(context: Context) {
        // Consent is cleared before the two unique diagnostics jobs are cancelled by name.
        check(prefs(context).edit().remove("accepted-version").commit())
        WorkManager.getInstance(context).cancelUniqueWork("cien-weekly-diagnostics")
        WorkManager.getInstance(context).cancelUniqueWork("cien-diagnostics-now")
    }
}
