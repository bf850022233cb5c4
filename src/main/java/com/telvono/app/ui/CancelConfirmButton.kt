/*
 * Cancel text button for the release confirmation; the class is itself a composable lambda, so an
 * instance fits any no-argument composable slot.
 */
package com.telvono.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

private class CancelConfirmButton(
    private val confirmRelease: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the state object, so recomposition keeps the same click lambda, which only
        // clears the flag and triggers nothing else.
        val onClick = remember(confirmRelease) {
            {
                confirmRelease.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text(stringResource(android.R.string.cancel))
        }
    }
}
