/*
 * Renders one subscription row in a lazy picker: a weighted choice row with the resolved name and
 * server count, and a link button beside it. Tapping the row selects the subscription and then
 * dismisses. The button only forwards the subscription and its display name.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.core.storage.StoredSubscription

@Composable
fun LazyItemScope.HomePickerSubscriptionItem(i: Int, items: List<StoredSubscription>, subscriptionNames: Map<String, String>, onSubscriptionLink: (StoredSubscription, String) -> Unit, state: MainViewModel.UiState, onSubscription: (StoredSubscription) -> Unit, onDismiss: () -> Unit) {
  val sub = items[i]
  // getValue throws when the map has no entry for this URL, so every listed subscription needs a
  // name.
  val name = subscriptionNames.getValue(sub.url)
  // Resolved here because stringResource is composable and cannot run inside the semantics lambda.
  val linkDesc = stringResource(R.string.subscription_link_for, name)
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    Box(modifier = Modifier.weight(1f)) {
      // The count is passed twice, once to pick the plural form and once as its format argument.
      ChoiceRow(name, pluralStringResource(R.plurals.servers_count, sub.serverUris.size, sub.serverUris.size), state.selectedSubscriptionUrl == sub.url) {
        onSubscription(sub)
        onDismiss()
      }
    }
    // The icon's description is null since the button's semantics already carry linkDesc.
    TextButton(onClick = { onSubscriptionLink(sub, name) }, modifier = Modifier.semantics { contentDescription = linkDesc }) { Icon(Icons.Outlined.Link, contentDescription = null) }
  }
}
