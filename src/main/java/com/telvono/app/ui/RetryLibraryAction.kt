/*
 * Wraps MainViewModel.retryLibrary as a plain no-argument callback for UI code.
 */
package com.telvono.app.ui

import com.telvono.app.MainViewModel

private class RetryLibraryAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryLibrary()
}
