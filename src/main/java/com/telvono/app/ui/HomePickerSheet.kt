/*
 * Shows a bottom sheet where the user picks either a subscription or a server, depending on the
 * HomePicker value, plus two helpers that open outside apps. The sheet reads everything from the
 * passed UiState and reports choices only through its callbacks. Choosing a row calls the matching
 * selection callback and then onDismiss. When the picker's whole source list is empty, an add
 * action replaces the manage button. Each launcher helper tries a fixed list of intents in order
 * and returns true at the first one that starts.
 */
package com.telvono.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.core.storage.StoredSubscription
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MainAction
import com.telvono.app.vpn.RoutePlan

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomePickerSheet(
    picker: HomePicker,
    state: MainViewModel.UiState,
    onDismiss: () -> Unit,
    onServer: (String) -> Unit,
    onSubscription: (String) -> Unit,
    onSubscriptionLink: (StoredSubscription, String) -> Unit,
    onAdd: () -> Unit,
    onManage: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val selectedSubscription = state.selectedSubscription
    // This is recomputed only when the subscriptions list changes. Every subscription url looked
    // up below with getValue must be a key here, or getValue throws NoSuchElementException.
    val displayNames = remember(state.subscriptions) { state.subscriptionDisplayNames() }
    val isSubscriptionPicker = picker == HomePicker.Subscription
    // These are the servers limited to the selected subscription. The result is cached until
    // either the server list or the selected subscription changes, so switching scope refreshes
    // the list.
    val availableServers = remember(state.servers, selectedSubscription) { state.serversInScope() }
    // Caps the list at 47% of the screen height in dp. For example, an 800dp screen gives a 376dp
    // list, and longer lists scroll inside that height.
    val listMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.47f).dp
    val sheetShape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    // Because partial expansion is skipped, the sheet opens straight to its expanded state with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = colors.surface,
        contentColor = colors.onSurface,
        dragHandle = {
            BottomSheetDefaults.DragHandle(color = colors.outline)
        },
    ) {
        // Keep the sheet's navigation bar icons readable against its surface color.
        val view = LocalView.current
        // The window is found only when the content view's parent provides a dialog window.
        // Otherwise the navigation bar styling is left unchanged.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            // SideEffect runs after every successful composition, so the icon style is applied
            // again when the color scheme changes.
            SideEffect {
                // A surface luminance above 0.5 counts as light and asks for dark navigation
                // icons. A white surface (luminance 1.0) sets true, and a near-black one sets
                // false.
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars =
                    colors.surface.luminance() > 0.5f
            }
        }

        val sheetContentHorizontalPadding = 20.dp
        val handleToTitleGap = 12.dp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sheetContentHorizontalPadding)
                .padding(bottom = handleToTitleGap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(
                        if (isSubscriptionPicker) R.string.choose_subscription else R.string.choose_server,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
                val closePickerLabel = stringResource(R.string.close_picker)
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.semantics { contentDescription = closePickerLabel },
                ) {
                    CloseIconContent(colors = colors)
                }
            }
            // The scope line appears only on the server picker while a subscription is selected,
            // and it names that subscription by its display name.
            if (!isSubscriptionPicker && selectedSubscription != null) {
                Text(
                    text = stringResource(
                        R.string.lavender_server_scope,
                        displayNames.getValue(selectedSubscription.url),
                    ),
                    modifier = Modifier.padding(top = 4.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                )
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = listMaxHeight)
                    .selectableGroup(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There are four cases, checked in order. The subscription picker with no
                // subscriptions shows the empty state, and otherwise it lists the subscriptions.
                // The server picker with nothing in scope shows a hint, and otherwise it lists the
                // servers.
                if (isSubscriptionPicker && state.subscriptions.isEmpty()) {
                    item { HomePickerEmptyState() }
                } else if (isSubscriptionPicker) {
                    item {
                        SubscriptionPickerHeader(
                            state = state,
                            onSubscription = onSubscription,
                            onDismiss = onDismiss,
                        )
                    }
                    // Keys must be unique within a lazy list, so two subscriptions sharing a
                    // routeId would break it. A row counts as selected when its routeId matches
                    // the current selection's routeId.
                    items(state.subscriptions, key = { it.routeId }) { subscription ->
                        val selected = subscription.routeId == state.selectedSubscription?.routeId
                        // Choosing a row reports its routeId first and then closes the sheet. The
                        // link callback leaves the sheet open.
                        SubscriptionRow(
                            subscription = subscription,
                            state = state,
                            selected = selected,
                            title = displayNames.getValue(subscription.url),
                            onSelect = {
                                onSubscription(subscription.routeId)
                                onDismiss()
                            },
                            onLinkLocation = { linkTarget ->
                                onSubscriptionLink(subscription, linkTarget)
                            },
                        )
                    }
                } else if (availableServers.isEmpty()) {
                    item { NoServersHint(colors = colors) }
                } else {
                    item {
                        ServerPickerHeader(
                            state = state,
                            onServer = onServer,
                            onDismiss = onDismiss,
                        )
                    }
                    // Rows are keyed by the profile id derived from each raw URI. A row counts as
                    // selected when RoutePlan.sameProfile matches it to the selected server's URI,
                    // not by plain string equality.
                    items(availableServers, key = { RoutePlan.profileId(it.rawUri) }) { server ->
                        val selected = RoutePlan.sameProfile(
                            server.rawUri,
                            state.selectedServer?.rawUri.orEmpty(),
                        )
                        // Selecting a server passes its raw URI up and then dismisses the sheet.
                        ServerRow(
                            location = server,
                            state = state,
                            selected = selected,
                            onSelect = {
                                onServer(server.rawUri)
                                onDismiss()
                            },
                        )
                    }
                }
            }

            // This checks the full server list, not the scoped one. A selected subscription with
            // no servers of its own therefore still shows the manage button under the hint. The
            // add action appears only when the source list is entirely empty.
            val hasPickerItems = if (isSubscriptionPicker) {
                state.subscriptions.isNotEmpty()
            } else {
                state.servers.isNotEmpty()
            }
            if (!hasPickerItems) {
                MainAction(
                    label = stringResource(R.string.add_title),
                    mark = Mark.Plus,
                    onClick = onAdd,
                )
            } else {
                TextButton(
                    onClick = onManage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) {
                    ManageButtonContent(colors = colors)
                }
            }
        }
    }
}

/**
 * Marks without a package list return false at once. Otherwise the packages are tried in order and
 * any stops at the first successful launch. For WhatsApp, the second package is tried only when
 * the first has no launch intent or fails to start.
 */
internal fun launchHomeShortcut(context: Context, mark: Mark): Boolean {
    val packageNames = when (mark) {
        Mark.WhatsApp -> listOf("com.whatsapp", "com.whatsapp.w4b")
        Mark.Telegram -> listOf("org.telegram.messenger", "org.telegram.messenger.web")
        Mark.Instagram -> listOf("com.instagram.android")
        Mark.YouTube -> listOf("com.google.android.youtube")
        else -> return false
    }
    return packageNames.any { packageName ->
        try {
            // PackageManager returns null when the package is not installed or has no launcher
            // entry. A null result moves on to the next package.
            val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return@any false
            // Start failures are caught per package, so one refused launch does not stop the
            // remaining attempts.
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}

/**
 * Tries the tg: deep link first and falls back to the https link when nothing handles it. Returns
 * false only if both fail to start.
 */
internal fun openTelvonoTelegramBot(context: Context): Boolean =
    listOf(
        "tg://resolve?domain=example_support",
        "https://t.me/example_support",
    ).any { url ->
        try {
            // ACTION_VIEW names no target package, so whichever installed app resolves the URI
            // handles it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
