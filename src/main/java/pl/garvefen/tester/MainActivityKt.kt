package pl.garvefen.tester

import kotlinx.coroutines.delay

/**
 * Polls the model for pairing approval every 5 s, waiting one interval
 * before the first poll.
 */
private suspend fun pollApprovalPeriodically(model: TesterViewModel) {
    // Never exits on its own; cancelling the coroutine stops it at delay.
    while (true) {
        delay(5000L)
        model.pollApproval()
    }
}
