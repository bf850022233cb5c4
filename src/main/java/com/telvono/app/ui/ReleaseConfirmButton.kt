/*
 * Disconnect button for the release confirmation, drawn in the theme's error color; the class is a
 * no-argument composable lambda.
 */
package com.telvono.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telvono.app.R

private class ReleaseConfirmButton(
    private val confirmRelease: MutableState<Boolean>,
    private val onReleaseBlock: () -> Unit,
    private val colors: ColorScheme
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both captures so a new callback is used; the flag clears before the release
        // callback runs.
        val onClick = remember(confirmRelease, onReleaseBlock) {
            {
                confirmRelease.value = false
                onReleaseBlock()
            }
        }
        TextButton(onClick = onClick) {
            Text(stringResource(R.string.disconnect), color = colors.error)
        }
    }
}
