/*
 * Background job that runs the risk checks only after consent is granted and an enrollment id is
 * stored, and asks WorkManager for a retry when the upload fails.
 */
package pl.garvefen.tester.diagnostics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.garvefen.tester.TesterConsent

class RiskWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        // Returning success without running lets the job finish without being retried.
        if (!TesterConsent.granted(applicationContext)) return@withContext Result.success()
        // Nothing to do until the device is enrolled.
        applicationContext
            .getSharedPreferences("enrollment", Context.MODE_PRIVATE)
            .getString("id", null) ?: return@withContext Result.success()
        if (RiskChecks.run(applicationContext, false).uploaded) Result.success() else Result.retry()
    }
}
