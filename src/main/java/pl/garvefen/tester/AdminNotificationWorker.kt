/*
 * Lets WorkManager drive AdminNotifications.poll on the IO dispatcher. The count of accepted
 * events that poll returns is ignored, so any normal return counts as success.
 */
package pl.garvefen.tester

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic admin event poll; any failure other than cancellation asks for a retry. */
class AdminNotificationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            AdminNotifications.poll(applicationContext)
            Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so a stopped worker ends as cancelled instead of being turned into a retry
            // by the handler below.
            throw cancelled
        } catch (failure: Exception) {
            Result.retry()
        }
    }
}
