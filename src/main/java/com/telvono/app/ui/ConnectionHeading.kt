/*
 * Builds the status heading above the connection control. While a link is needed or profiles load,
 * the status text is marked as an accessibility heading, with a start hint only when a link is
 * needed; otherwise HomeStatus shows the status with its dot color, plus a local verification note
 * when localOnly is set.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvono.app.R

private class ConnectionHeading(
    private val needsLink: Boolean,
    private val loadingProfiles: Boolean,
    private val status: String,
    private val colors: ColorScheme,
    private val dot: Color,
    private val localOnly: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Either flag takes this branch, so needsLink applies even when loading is false, and
        // localOnly and dot are ignored here.
        if (needsLink || loadingProfiles) {
            Text(
                status,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
            if (needsLink) {
                Text(
                    stringResource(R.string.start_hint),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // The colors scheme is only used for the muted secondary text tone, in both branches.
            HomeStatus(status, dot)
            if (localOnly) {
                Text(
                    stringResource(R.string.local_verification_state),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}
