/*
 * Clears a window flag when a Compose disposable effect ends, but only if ownsFlag is true.
 */
package com.telvono.app.ui

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

private class WindowFlagDisposable(
    private val ownsFlag: Boolean,
    private val window: Window?,
    private val flag: Int
) : DisposableEffectResult {
    override fun dispose() {
        // A null window is skipped.
        if (ownsFlag) window?.clearFlags(flag)
    }
}
