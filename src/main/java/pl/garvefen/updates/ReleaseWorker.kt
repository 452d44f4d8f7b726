/*
 * Runs the release check as a WorkManager coroutine job on the IO dispatcher, reporting success
 * once UpdateChecks.refresh returns and a retry for any other exception.
 */
package pl.garvefen.updates

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic and on-demand release check; any failure other than cancellation asks for a retry. */
class ReleaseWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            UpdateChecks.refresh(applicationContext)
            Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so that a stopped job ends as cancelled rather than being rescheduled as a
            // retry.
            throw cancelled
        } catch (failure: Exception) {
            Result.retry()
        }
    }
}
