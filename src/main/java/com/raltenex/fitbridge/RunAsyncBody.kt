package com.raltenex.fitbridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the block and reports its outcome on the main thread; a failure while
// delivering the success result is reported through onError as well.
suspend fun <T> CoroutineScope.runAsyncBody(
    block: suspend () -> T,
    callback: HealthRepository.Callback<T>,
) {
    try {
        // The block runs on the caller's dispatcher; only callbacks switch to Main.
        val result = block()
        withContext(Dispatchers.Main) {
            callback.onSuccess(result)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // If onError throws, it propagates to the caller.
            callback.onError(e)
        }
    }
}
