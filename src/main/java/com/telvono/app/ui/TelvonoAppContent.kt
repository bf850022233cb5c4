/*
 * Builds the body of the app's main layout: a composable lambda that takes the outer padding,
 * centres a width-capped column and shows one of five screens chosen by the current Screen value.
 * The state is not held here. The caller passes in MutableState holders for the screen, the
 * picker, the pending VPN command, the permission flag, the import entry, the diagnostics
 * disclosure and the route search request, plus callbacks. Each screen's callbacks write into
 * those holders or call the view model. Callbacks are wrapped in remember, keyed on what they
 * capture, so they keep the same identity across recompositions.
 */
package com.telvono.app.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.theme.Porcelain

/**
 * Returns a lambda instead of drawing UI directly, so the caller supplies the padding later. The
 * padding is applied and then consumed, so inner layouts do not add the same insets again, and
 * imePadding lifts the content above the on-screen keyboard.
 */
@Composable
internal fun telvonoContent(
    configuration: Configuration,
    screenState: MutableState<Screen>,
    model: MainViewModel,
    uiState: MainViewModel.UiState,
    awaitingPermissionState: MutableState<Boolean>,
    pendingCommandState: MutableState<PendingVpnCommand?>,
    stopVpn: () -> Unit,
    prepareVpn: () -> Unit,
    openSystemVpn: () -> Unit,
    homePickerState: MutableState<HomePicker?>,
    openAdd: () -> Unit,
    context: Context,
    addEntryState: MutableState<HomeImportEntry>,
    draft: LinkDraft,
    onConsumeInput: () -> Unit,
    cancelPendingImport: () -> Unit,
    chooseServer: (String) -> Unit,
    chooseSubscription: (String) -> Unit,
    linkEditor: SubscriptionLinkEditor,
    showDiagnosticsDisclosureState: MutableState<Boolean>,
    routeSearchRequestState: MutableIntState,
): @Composable (PaddingValues) -> Unit = { padding: PaddingValues ->
        val screen = screenState.value
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The home screen gets a wider column in landscape.
            val wide =
                screenState.value == Screen.Home &&
                    configuration.screenWidthDp > configuration.screenHeightDp
            // widthIn comes before fillMaxWidth, so the column fills the width only up to the cap,
            // and the outer box centres it. For example, a 900dp-wide landscape screen on Home
            // gets an 840dp column with 30dp left on each side, while every other screen is capped
            // at Porcelain.contentWidth.
            Box(
                modifier =
                    Modifier
                        .widthIn(max = if (wide) 840.dp else Porcelain.contentWidth)
                        .fillMaxWidth()
                        .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // screen was read from screenState at the top of the lambda, so a change to
                // screenState recomposes this block and swaps the whole screen.
                when (screen) {
                    Screen.Home -> {
                        // These two values are read at composition only for what ConnectionScreen
                        // shows. The action handler below reads the same holders again when a
                        // click happens, so it acts on current values rather than on the values
                        // from the last composition.
                        val command = pendingCommandState.value
                        val awaiting = awaitingPermissionState.value
                        ConnectionScreen(
                            state = uiState,
                            onPrimary =
                                remember(
                                    awaitingPermissionState,
                                    pendingCommandState,
                                    stopVpn,
                                    prepareVpn,
                                    openSystemVpn,
                                    homePickerState,
                                    model,
                                    openAdd,
                                ) {
                                    { action: HomeVpnAction ->
                                        // Actions are ignored while a permission request or a stop is in progress.
                                        if (!awaitingPermissionState.value &&
                                            pendingCommandState.value != PendingVpnCommand.Stop
                                        ) {
                                            // Reaching this point means no permission request is
                                            // open and no stop is pending. A pending start command
                                            // can still be present.
                                            when (action) {
                                                HomeVpnAction.Disconnect, HomeVpnAction.Cancel -> stopVpn()
                                                HomeVpnAction.Connect,
                                                HomeVpnAction.Retry,
                                                -> {
                                                    // Connect and Retry do nothing while any command is
                                                    // pending. Repeated taps during a start therefore
                                                    // call prepareVpn only once.
                                                    if (pendingCommandState.value == null) {
                                                        prepareVpn()
                                                    }
                                                }

                                                // The system VPN settings, the server picker, the
                                                // library reload and the Add screen are not blocked
                                                // by a pending start. Only the permission and stop
                                                // guard above applies to them.
                                                HomeVpnAction.AndroidSettings -> openSystemVpn()
                                                HomeVpnAction.ChooseServer -> {
                                                    homePickerState.value = HomePicker.Server
                                                }
                                                HomeVpnAction.Reload -> model.retryLibrary()
                                                HomeVpnAction.Add -> openAdd()
                                                // These two values stand for states that are already
                                                // in progress, so tapping them does nothing.
                                                HomeVpnAction.Stopping,
                                                HomeVpnAction.WaitingPermission,
                                                -> Unit
                                            }
                                        }
                                    }
                                },
                            onServerPick =
                                remember(homePickerState) { { homePickerState.value = HomePicker.Server } },
                            onRoutes = openAdd,
                            onShortcut =
                                remember(context, model) {
                                    { mark: Mark ->
                                        if (!launchHomeShortcut(context, mark)) {
                                            // launchHomeShortcut returns false when the shortcut
                                            // cannot be opened. The user then gets a message
                                            // through the view model, and no error is thrown.
                                            model.showMessage(
                                                context.getString(R.string.lavender_shortcut_unavailable),
                                            )
                                        }
                                    }
                                },
                            onOpenBot =
                                remember(context, model) {
                                    {
                                        // Same fallback as for shortcuts: a false result from
                                        // openTelvonoTelegramBot becomes a message shown to the
                                        // user.
                                        if (!openTelvonoTelegramBot(context)) {
                                            model.showMessage(context.getString(R.string.home_telegram_bot_unavailable))
                                        }
                                    }
                                },
                            command = command,
                            permissionRequested = awaiting,
                            onSubscriptionPick =
                                remember(homePickerState) { { homePickerState.value = HomePicker.Subscription } },
                            onAdd =
                                remember(openAdd, addEntryState) {
                                    {
                                        openAdd()
                                        // The entry is set after the navigation call, and both
                                        // happen in the same click. AddScreen reads this value and
                                        // sets it back to Default through onResetEntry.
                                        addEntryState.value = HomeImportEntry.Clipboard
                                    }
                                },
                            onQr =
                                remember(openAdd, addEntryState) {
                                    {
                                        openAdd()
                                        // Same as onAdd, except the Add screen is told to start
                                        // with the QR camera instead of the clipboard.
                                        addEntryState.value = HomeImportEntry.QrCamera
                                    }
                                },
                            onRetry = model::retryLibrary,
                            onReconnect = model::recoverLibraryAfterConfirmation,
                            onDisableLockdown = stopVpn,
                            onOpenVpnSettings = openSystemVpn,
                        )
                    }

                    Screen.Add -> {
                        AddScreen(
                            uiState = uiState,
                            draft = draft,
                            entry = addEntryState.value,
                            onResetEntry = remember(addEntryState) { { addEntryState.value = HomeImportEntry.Default } },
                            onSubmit =
                                remember(onConsumeInput, cancelPendingImport, draft, model) {
                                    { input: String, connectAfter: Boolean ->
                                        onConsumeInput()
                                        // Any earlier import is cancelled before the new one is
                                        // assigned, so only one import is pending in the draft at
                                        // a time.
                                        cancelPendingImport()
                                        // Clears the error from a previous attempt so it is not
                                        // shown next to the new import.
                                        draft.importError = null
                                        // importText is called now, and whatever it returns is
                                        // stored as the draft's pending import. The other code
                                        // then follows that import through the draft.
                                        draft.pendingImport = model.importText(input)
                                        // Records whether a successful import should also start a
                                        // connection. It is set in the same click as the pending
                                        // import.
                                        draft.connectAfterImport = connectAfter
                                    }
                                },
                        )
                    }

                    Screen.Routes -> {
                        // The search request is passed as a plain Int. onRouteSearchConsumed
                        // writes 0 back to the shared holder.
                        RoutesScreen(
                            model = model,
                            uiState = uiState,
                            onOpenLibrary = openAdd,
                            onServerSelected = chooseServer,
                            onSubscriptionSelected = chooseSubscription,
                            onSubscriptionLink = remember(linkEditor) { linkEditor::edit },
                            routeSearchRequest = routeSearchRequestState.intValue,
                            onRouteSearchConsumed = remember { { routeSearchRequestState.intValue = 0 } },
                        )
                    }

                    Screen.Settings -> {
                        // Opening app exclusions only changes screenState. AppExclusions then
                        // becomes one of the cases of the when above.
                        SettingsScreen(
                            model = model,
                            uiState = uiState,
                            onOpenAppExclusions = remember(screenState) { { screenState.value = Screen.AppExclusions } },
                            onSetNetworkDiagnostics =
                                remember(
                                    showDiagnosticsDisclosureState,
                                    awaitingPermissionState,
                                    pendingCommandState,
                                    model,
                                    prepareVpn,
                                ) {
                                    { given: Boolean ->
                                        if (given) {
                                            // Turning diagnostics on only shows the disclosure. No
                                            // consent is recorded on this path.
                                            showDiagnosticsDisclosureState.value = true
                                        } else {
                                            // Turning diagnostics off takes effect at once. The
                                            // argument model.setNetworkDiagnosticsConsent(false)
                                            // is evaluated before applyConnectionPreference is
                                            // called, and the same permission and pending-command
                                            // holders as the home screen are passed so it can call
                                            // prepareVpn.
                                            applyConnectionPreference(
                                                model = model,
                                                prepareVpn = prepareVpn,
                                                awaitingPermissionState = awaitingPermissionState,
                                                pendingCommandState = pendingCommandState,
                                                update = model.setNetworkDiagnosticsConsent(false),
                                            )
                                        }
                                    }
                                },
                        )
                    }

                    Screen.AppExclusions -> {
                        // This screen gets the view model and the UI state directly, with no
                        // callbacks that write into the shared holders.
                        AppExclusionsScreen(
                            vm = model,
                            state = uiState,
                        )
                    }
                }
            }
        }
    }
