/*
 * Computes connection seconds from the view model's start time; the loop runs until the calling
 * coroutine is cancelled at delay.
 */
package com.telvono.app.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.telvono.app.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Updates the elapsed connection time once per second while connected.
private suspend fun CoroutineScope.tickConnectionSeconds(
    state: MainViewModel.UiState,
    active: Boolean,
    seconds: MutableLongState
) {
    val started = state.connectedAtElapsedMs
    if (!active || started == null) {
        seconds.longValue = 0L
        return
    }
    while (true) {
        // Integer division floors, e.g. 65,400 ms gives 65; clamping keeps the count from going
        // negative.
        seconds.longValue = ((SystemClock.elapsedRealtime() - started) / 1000).coerceAtLeast(0)
        delay(1_000)
    }
}
