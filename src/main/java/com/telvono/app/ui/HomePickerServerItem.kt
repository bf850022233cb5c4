/*
 * Renders one server row of a lazy picker list, checked when its raw URI equals the selected
 * server URI.
 */
package com.telvono.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telvono.app.MainViewModel
import com.telvono.app.core.model.ServerConfig

@Composable
fun LazyItemScope.HomePickerServerItem(i: Int, items: List<ServerConfig>, state: MainViewModel.UiState, onServer: (ServerConfig) -> Unit, onDismiss: () -> Unit) {
  val server = items[i]
  ChoiceRow(server.remark, server.protocol.uppercase(), state.selectedServerUri == server.rawUri) {
    onServer(server)
    // Dismissal runs after onServer returns, so selection happens before the picker closes.
    onDismiss()
  }
}
