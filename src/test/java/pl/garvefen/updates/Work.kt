/*
 * Runs one worker for a Robolectric test and returns its result. The parameters run tasks inline
 * through a direct executor, and the factory, progress and foreground hooks are dummies that
 * return null or throw. The worker runs on a separate thread while this thread waits through
 * settle and then drains the main looper.
 */
package pl.garvefen.updates

import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf
import pl.garvefen.tester.settle

/** One run of a worker as WorkManager starts it: off the main thread, which keeps turning. */
fun runWorker(context: Context, make: (Context, WorkerParameters) -> ListenableWorker): ListenableWorker.Result {
    // Each task runs inline on the thread that submits it, so the worker's executors start no
    // threads of their own.
    val direct = Executor { it.run() }
    val parameters = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
        EmptyCoroutineContext, WorkManagerTaskExecutor(direct),
        object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
        ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
    )
    // The worker blocks its own thread, which leaves the test thread free to drive the main
    // looper.
    val result = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { make(context, parameters).startWork().get() }
    settle { result.isDone }
    shadowOf(Looper.getMainLooper()).idle()
    return result.get()
}
