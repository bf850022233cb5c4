/*
 * Wraps MainViewModel.recoverLibraryAfterConfirmation as a plain no-argument callback.
 */
package com.telvono.app.ui

import com.telvono.app.MainViewModel

private class RecoverLibraryAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.recoverLibraryAfterConfirmation()
}
