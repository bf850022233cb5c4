/*
 * Draws the home connection screen from a MainViewModel.UiState snapshot and reports every user
 * action back through callbacks, never changing the state directly. ConnectionScreen first turns
 * the VPN status, fail-closed flag, library-load flags and pending command into overlapping
 * booleans. From those it picks the status text, accent colour, primary action, hint lines and
 * feedback message, then stacks heading, control, feedback, metrics, source cards and shortcut
 * tray in one scrolling column. The only local state is a lockdown-confirmation flag, a one-second
 * session ticker, and the details and reconnect-dialog flags inside HomeFeedback. Several helpers
 * switch from a Row to a stacked Column when the font scale exceeds 1.3.
 */
package com.telvono.app.ui

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.ui.components.FeedbackPanel
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon
import com.telvono.app.ui.theme.Lavender
import com.telvono.app.vpn.RoutePlan
import com.telvono.app.vpn.VpnStatus
import com.telvono.app.vpn.VpnSystemMode
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Nullable picker callbacks fall back to onAdd or onRoutes when null. onPrimary receives whatever
 * action ConnectionControlPolicy chose, except a fail-closed Cancel, which is routed through a
 * confirmation dialog first.
 */
@Composable
internal fun ConnectionScreen(state:MainViewModel.UiState,onPrimary:(HomeVpnAction)->Unit,onRoutes:()->Unit,onAdd:()->Unit,
    onShortcut:(Mark)->Unit,
    onOpenBot:()->Unit,
    command:PendingVpnCommand?=null,
    permissionRequested:Boolean=false,
    onRetry:()->Unit={},
    onReconnect:()->Unit={},
    onServerPick:(()->Unit)?=null,
    onQr:(()->Unit)?=null, onSubscriptionPick:(()->Unit)?=null,
    onDisableLockdown:()->Unit={},
    onOpenVpnSettings:()->Unit={}){
    // A DEGRADED session still counts as active, so the session timer, the connected remark and
    // connected-server latency all stay live while degraded.
    val status=state.vpnStatus; val active=status==VpnStatus.CONNECTED||status==VpnStatus.DEGRADED
    // limitedLocal marks a degraded session whose only failure is that verification stayed local.
    // Later steps show it with the normal "on" text and the primary colour rather than as
    // degraded.
    val connected=status==VpnStatus.CONNECTED&&!state.vpnFailClosed; val limitedLocal=status==VpnStatus.DEGRADED&&state.localVerificationOnly&&!state.vpnFailClosed
    // Fail-closed is shown as blocked only while no connect, verify or network wait is in
    // progress, so a retry in flight shows progress instead of the block message.
    val degraded=status==VpnStatus.DEGRADED&&!limitedLocal; val busy=status in setOf(VpnStatus.CONNECTING,VpnStatus.VERIFYING,VpnStatus.WAITING_FOR_NETWORK); val blocked=state.vpnFailClosed&&!busy
    // The two profile flags split idle, non-fail-closed states: loadingProfile while the library
    // is neither loaded nor failed, selectProfile once it has loaded with an empty server list.
    // They are never true together.
    val loadingProfile=!active&&!busy&&!state.vpnFailClosed&&!state.libraryLoaded&&!state.libraryLoadFailed; val selectProfile=!active&&!busy&&!state.vpnFailClosed&&state.libraryLoaded&&!state.libraryLoadFailed&&state.servers.isEmpty()
    // The order sets precedence: a pending Stop beats a permission prompt, which beats a pending
    // Start, then blocked and the profile states. Only then does the raw status decide. For
    // example, status CONNECTED with command Stop shows the stopping text, not the "on" text.
    val stateText=when{command==PendingVpnCommand.Stop->R.string.status_stopping;permissionRequested->R.string.status_permission;command==PendingVpnCommand.Start->R.string.status_connecting;blocked->R.string.status_blocked;loadingProfile->R.string.loading_profiles;selectProfile->R.string.first_profile_title;else->when(status){VpnStatus.DISCONNECTED->R.string.lavender_home_vpn_off;VpnStatus.CONNECTING->R.string.status_connecting;VpnStatus.VERIFYING->R.string.status_verifying;VpnStatus.WAITING_FOR_NETWORK->R.string.status_waiting_network;VpnStatus.CONNECTED->R.string.lavender_home_vpn_on;VpnStatus.DEGRADED->if(limitedLocal)R.string.lavender_home_vpn_on else R.string.status_degraded;VpnStatus.ERROR->if(state.vpnFailClosed)R.string.status_blocked else R.string.status_error}}
    // The primary button's action and label come from ConnectionControlPolicy, fed the same
    // status, fail-closed, managed-mode, command and server-availability inputs used above.
    val statusText=stringResource(stateText); val action=ConnectionControlPolicy.primary(status,state.vpnFailClosed,state.vpnSystemMode.managed,command,permissionRequested,state.servers.isNotEmpty(),state.libraryLoadFailed,state.selectedServerMissing)
    // fill is true above 1.3× font scale; at 1.5× the button spans the full width and column
    // spacing shrinks from 16dp to 12dp.
    val actionText=stringResource(action.label); val fill=LocalDensity.current.fontScale>1.3f; val colors=MaterialTheme.colorScheme
    // Keyed on vpnFailClosed and vpnSystemMode, so a change in either recreates the flag as false
    // and drops any open lockdown dialog.
    var confirmLockdown by remember(state.vpnFailClosed,state.vpnSystemMode){mutableStateOf(false)}
    // Cancelling while fail-closed asks for confirmation first
    fun activate(){ if(action==HomeVpnAction.Cancel&&state.vpnFailClosed)confirmLockdown=true else onPrimary(action) }
    // Matched by exact rawUri; null when nothing is selected or the selected URI is no longer in
    // the list.
    val selectedConfig=state.servers.firstOrNull{it.rawUri==state.selectedServerUri}
    // The connected server is found by converting each rawUri to a profile id, so it can be
    // located even when it differs from the current selection. It stays null while no profile id
    // is connected.
    val connectedConfig=remember(state.servers,state.connectedProfileId){state.connectedProfileId?.let{id->state.servers.firstOrNull{RoutePlan.profileId(it.rawUri)==id}}}
    val selectedSubscription=state.selectedSubscription; val subscriptionNames=remember(state.subscriptions){state.subscriptionDisplayNames()}
    val scopedServers=remember(state.servers,selectedSubscription){state.serversInScope()}
    // Latency source depends on state: active uses the connected server's measurement (null if
    // unmeasured); idle with a selection uses that server; otherwise the lowest measured value in
    // scope. For example, scoped latencies 120, 85 and one unmeasured give 85.
    val activeLatency=if(active)connectedConfig?.let{state.serverLatencies[it.rawUri]} else if(selectedConfig!=null)state.serverLatencies[selectedConfig.rawUri] else scopedServers.mapNotNull{state.serverLatencies[it.rawUri]}.minOrNull()
    // The connected remark is kept only while active, and it takes priority over the selected
    // server's remark.
    val connectedRemark=state.connectedServerRemark?.takeIf{active}; val shownRemark=connectedRemark?:selectedConfig?.remark
    // Without a remark, the fallback text says to choose a server (selection removed), that no
    // server exists (profile selection), or automatic.
    val serverText=shownRemark?:stringResource(if(state.selectedServerMissing)R.string.choose_server else if(selectProfile) R.string.lavender_home_no_server else R.string.automatic)
    // Falls back to an add-subscription prompt when there are no subscriptions, or to the
    // all-subscriptions label when one is available but none is selected.
    val subscriptionName=subscriptionNames[selectedSubscription?.url]; val subscriptionText=subscriptionName?:stringResource(if(state.subscriptions.isEmpty())R.string.home_add_subscription else R.string.sub_all)
    // First match wins: a removed selection; no connected remark means no hint; a different server
    // queued for next time; a connected server outside the current scope; automatic selection. The
    // out-of-scope check runs only after the library loaded without failure and a profile is
    // connected.
    val hintText=when{state.selectedServerMissing->stringResource(R.string.choose_server_after_removal);connectedRemark==null->null;selectedConfig!=null&&connectedConfig!=selectedConfig->stringResource(R.string.next_selected_server,selectedConfig.remark);state.libraryLoaded&&!state.libraryLoadFailed&&state.connectedProfileId!=null&&connectedConfig !in scopedServers->stringResource(R.string.session_only_automatic_server);state.automaticServer->stringResource(R.string.home_automatic_selection);else->null}
    // The count line only appears when there is no hint. It shows the selected server's protocol
    // in upper case, an add-source hint in profile selection, or the plural server count of the
    // current scope.
    val countText=if(hintText!=null)null else selectedConfig?.protocol?.uppercase() ?: if(selectProfile)stringResource(R.string.add_source_hint)else pluralStringResource(R.plurals.servers_count,scopedServers.size,scopedServers.size)
    var sessionMs by remember{mutableLongStateOf(0L)}
    // Restarts whenever active or the connection start time changes, which cancels the previous
    // ticking loop. The loop also ends when the screen leaves composition.
    LaunchedEffect(active,state.connectedAtElapsedMs){
        val startedAt=state.connectedAtElapsedMs
        // Elapsed-realtime keeps counting through deep sleep and ignores wall-clock changes;
        // coerceAtLeast stops a start time later than now from going negative. For example, a
        // start 65,000 ms ago gives 65000, shown as 01:05.
        if(active&&startedAt!=null){while(true){sessionMs=(SystemClock.elapsedRealtime()-startedAt).coerceAtLeast(0L);delay(1000)}} else sessionMs=0L
    }
    // Feedback priority: blocked (with a variant when excluded apps exist outside lockdown mode),
    // then error, waiting for network, verifying and degraded. Anything else shows no message.
    val feedback=when{blocked->if(state.excludedApps.isNotEmpty()&&state.vpnSystemMode!=VpnSystemMode.LOCKDOWN)R.string.reference_home_blocked_excluded_hint else R.string.reference_home_blocked_hint;status==VpnStatus.ERROR->R.string.connection_error_hint;status==VpnStatus.WAITING_FOR_NETWORK->R.string.waiting_network_hint;status==VpnStatus.VERIFYING->R.string.verifying_hint;degraded->R.string.degraded_hint;else->null}
    // A spinner-worthy connect is a pending Start, or no command with CONNECTING or VERIFYING. It
    // is suppressed while the permission prompt is up, and WAITING_FOR_NETWORK is not included.
    val connecting=!permissionRequested&&(command==PendingVpnCommand.Start||(command==null&&(status==VpnStatus.CONNECTING||status==VpnStatus.VERIFYING)))
    // Neutral outline wins for stop, permission and network waits, then error colour for
    // fail-closed or error. Degraded picks the dark limited shade when background luminance is
    // below 0.2, so dark themes get a contrasting tone.
    val accent=when{command==PendingVpnCommand.Stop||permissionRequested||status==VpnStatus.WAITING_FOR_NETWORK->colors.outline;state.vpnFailClosed||status==VpnStatus.ERROR->colors.error;degraded->if(colors.background.luminance()<0.2f)Lavender.limitedDark else Lavender.limited;connecting->Lavender.connecting;connected->colors.tertiary;limitedLocal->colors.primary;else->Lavender.off}
    // Whether the button is enabled also depends on whether an import is running.
    val enabled=action.enabled(state.importing)

    // The primary button is left out entirely while profiles are loading or the first profile
    // still has to be chosen.
    val control: @Composable ColumnScope.() -> Unit = {
        if (!loadingProfile && !selectProfile) {
            // Unlike accent, the button colour has no error or outline branch, so blocked and
            // error states fall through to the primary colour.
            val buttonColor = when {
                connected -> MaterialTheme.colorScheme.tertiary
                limitedLocal -> MaterialTheme.colorScheme.primary
                degraded -> Lavender.limited
                connecting -> Lavender.connecting
                else -> MaterialTheme.colorScheme.primary
            }
            // stateDescription carries the status text, so accessibility services read the current
            // state along with the action label.
            FilledTonalButton(
                onClick = ::activate,
                modifier = (if (fill) Modifier.fillMaxWidth() else Modifier).align(Alignment.CenterHorizontally).heightIn(min = 48.dp).semantics { stateDescription = statusText },
                enabled = enabled,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
            ) {
                // The 18dp spinner plus 8dp gap appear during a connect or an import.
                if (connecting || state.importing) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(actionText)
            }
        }
    }
    val sources: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Import pills replace the selection cards only when there are no servers and nothing
            // connected. They are hidden while profiles load, and the QR pill reuses onAdd if onQr
            // is null.
            if (state.servers.isEmpty() && connectedRemark == null) {
                if (!loadingProfile) HomeImportActions(R.string.home_add_subscription, Mark.Forward, onAdd, onQr ?: onAdd)
            } else {
                HomeSelectionCard(stringResource(R.string.lavender_home_subscription), subscriptionText, Mark.Forward, onClick = onSubscriptionPick ?: onAdd)
                // The server card hint shows the contextual hint when present, otherwise the
                // count/protocol line.
                HomeSelectionCard(stringResource(R.string.lavender_home_server), serverText, Mark.Forward, hint = hintText ?: countText, onClick = onServerPick ?: onRoutes)
            }
        }
    }
    val metrics: @Composable () -> Unit = {
        if (!selectProfile && !state.libraryLoadFailed) HomeMetrics(activeLatency?.let { "$it ms" } ?: "\u2014", if (active) formatConnectionSession(sessionMs / 1000L) else "\u2014")
    }
    val feedbackContent: @Composable () -> Unit = {
        HomeFeedback(state, feedback, blocked, onRetry, onReconnect)
        if (blocked && action == HomeVpnAction.Retry && command == null && !permissionRequested && !confirmLockdown) {
            TextButton(onClick = onOpenVpnSettings, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text(stringResource(R.string.settings_open_vpn_settings), color = colors.primary)
            }
        }
    }

    // Confirming clears the flag before calling onDisableLockdown; dismissing or cancelling only
    // clears it.
    if (confirmLockdown) {
        AlertDialog(
            onDismissRequest = { confirmLockdown = false },
            title = { Text(stringResource(R.string.release_block_title)) },
            text = { Text(stringResource(R.string.release_block_message), color = MaterialTheme.colorScheme.onSurfaceVariant) },
            confirmButton = { TextButton(onClick = { confirmLockdown = false; onDisableLockdown() }) { Text(stringResource(R.string.release_block), color = colors.error) } },
            dismissButton = { TextButton(onClick = { confirmLockdown = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Compact states use a plain title; other states get the dot-and-text status heading with the
    // accent colour.
    val connectionHeading: @Composable () -> Unit = {
        if (selectProfile || loadingProfile) Text(statusText, color = colors.onSurface, style = MaterialTheme.typography.titleMedium)
        else HomeStatus(statusText, accent)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // compact mirrors the two profile states and hides the shortcut tray below.
        val compact = selectProfile || loadingProfile
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (fill) 12.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Section order is fixed: heading, control, feedback, metrics, sources, then the tray
            // when not compact.
            connectionHeading()
            control()
            feedbackContent()
            metrics()
            sources()
            if (!compact) HomeShortcutTray(onShortcut, onOpenBot)
        }
    }
}

/**
 * Switches to an unpadded hour field from 3600 seconds: 65 gives "01:05", 3725 gives "1:02:05".
 * Locale.US keeps the digits ASCII whatever the device locale.
 */
fun formatConnectionSession(seconds:Long): String = if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60) else String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)

@Composable
internal fun HomeStatus(text:String,color:Color){
    Row(Modifier.semantics{heading();liveRegion=LiveRegionMode.Polite},verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(5.dp)){
        // An 11dp solid dot sits inside a 17dp circle whose radial gradient fades from 25% alpha
        // of the same colour to transparent.
        Box(Modifier.size(17.dp).background(Brush.radialGradient(listOf(color.copy(alpha=0.25f),Color.Transparent)),CircleShape),contentAlignment=Alignment.Center){Box(Modifier.size(11.dp).background(color,CircleShape))};Text(text=text,style=MaterialTheme.typography.titleSmall.copy(fontSize=17.sp,fontWeight=FontWeight.Bold,lineHeight=23.sp),color=MaterialTheme.colorScheme.onSurface)}
}

@Composable
internal fun HomeFeedback(state:MainViewModel.UiState,feedback:Int?,blocked:Boolean,onRetry:()->Unit,onReconnect:()->Unit){
    val colors=MaterialTheme.colorScheme
    // details is keyed on vpnError, so a new error starts collapsed; confirmReconnect is not keyed
    // and survives error changes. containedFeedback means blocked with non-blank error text, which
    // moves the details toggle beside the feedback line.
    var details by remember(state.vpnError){mutableStateOf(false)};var confirmReconnect by remember{mutableStateOf(false)};val containedFeedback=blocked&&!state.vpnError.isNullOrBlank()
    // Retry calls onRetry immediately, but the recover button only opens the confirmation dialog
    // further down.
    if (state.libraryLoadFailed) Surface(Modifier.fillMaxWidth().padding(top=14.dp),shape=RoundedCornerShape(18.dp),color=colors.errorContainer,border=BorderStroke(1.25.dp,colors.error)){Column(Modifier.fillMaxWidth().padding(22.dp,18.dp,22.dp,8.dp),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.CenterHorizontally){Icon(painterResource(R.drawable.ic_ui_error),null,Modifier.size(40.dp),colors.error);Text(stringResource(R.string.library_load_error),style=MaterialTheme.typography.titleLarge,color=colors.onErrorContainer,textAlign=TextAlign.Center);Text(stringResource(R.string.profile_load_failed_body),color=colors.error,textAlign=TextAlign.Center);FilledTonalButton(onRetry,shape=RoundedCornerShape(14.dp),contentPadding=PaddingValues(20.dp,8.dp)){Text(stringResource(R.string.library_retry))};TextButton({confirmReconnect=true}){Text(stringResource(R.string.library_recover),color=colors.error)}}
    }
    if(blocked){Spacer(Modifier.height(14.dp));Text(stringResource(R.string.reference_home_blocked_subtitle),color=colors.onSurface,textAlign=TextAlign.Center,style=MaterialTheme.typography.titleSmall.copy(fontWeight=FontWeight.SemiBold))}
    // In contained mode the text gets 32dp side padding, keeping it clear of the details icon
    // aligned at the end.
    feedback?.let{Box(Modifier.fillMaxWidth().padding(top=12.dp),contentAlignment=Alignment.Center){Text(stringResource(it),modifier=Modifier.fillMaxWidth().padding(horizontal=if(containedFeedback)32.dp else 6.dp),color = colors.onSurfaceVariant,textAlign=TextAlign.Center,style=MaterialTheme.typography.bodyMedium.copy(fontWeight=FontWeight.Medium));if(containedFeedback){val detailsLabel=stringResource(if(details)R.string.dismiss else R.string.details);IconButton({details=!details},Modifier.align(Alignment.CenterEnd).semantics{contentDescription=detailsLabel}){MarkIcon(Mark.Forward,Modifier.size(20.dp),colors.onSurfaceVariant)}}}}
    // Outside the blocked state the toggle is a separate text button. In both modes the error
    // panel shows only while details is true.
    if(!state.vpnError.isNullOrBlank()){if(!blocked)Box(Modifier.fillMaxWidth(),Alignment.Center){TextButton({details=!details}){Text(stringResource(if(details)R.string.dismiss else R.string.details))}};if(details)state.vpnError?.let{FeedbackPanel(it,true)}}
    // Confirm runs onReconnect and then closes the dialog; dismiss and cancel just close it.
    if (confirmReconnect) AlertDialog(onDismissRequest={confirmReconnect=false}, title={Text(stringResource(R.string.library_recover_title))}, text={Text(stringResource(R.string.library_recover_message), color=MaterialTheme.colorScheme.onSurfaceVariant)}, confirmButton={TextButton(onClick={onReconnect();confirmReconnect=false}){Text(stringResource(R.string.library_recover_confirm),color=colors.error)}}, dismissButton={TextButton({confirmReconnect=false}){Text(stringResource(R.string.cancel))}})
}

@Composable
internal fun HomeImportActions(label:Int,icon:Mark,onImport:()->Unit,onQr:()->Unit){
    val import=stringResource(label);val qr=stringResource(R.string.lavender_home_qr)
    if(LocalDensity.current.fontScale>1.3f)Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){HomeImportPill(import,Modifier.fillMaxWidth(),onImport,icon);HomeImportPill(qr,Modifier.fillMaxWidth(),onQr,Mark.Qr)} else Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){HomeImportPill(import,Modifier.weight(1.25f),onImport,icon);HomeImportPill(qr,Modifier.weight(1f),onQr,Mark.Qr)}
}

@Composable 
private fun HomeImportPill(text:String,modifier:Modifier,onClick:()->Unit,icon:Mark){FilledTonalButton(onClick=onClick,modifier=modifier.heightIn(min=48.dp),shape=RoundedCornerShape(14.dp),contentPadding=PaddingValues(10.dp,8.dp)){MarkIcon(icon,Modifier.size(18.dp),LocalContentColor.current);Spacer(Modifier.width(6.dp));Text(text,maxLines=1,overflow=TextOverflow.Ellipsis)}}

@Composable
internal fun HomeSelectionCard(label:String,value:String,icon:Mark,description:String?=null,hint:String?=null,onClick:()->Unit){
    val colors=MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().clickable(role=Role.Button,onClick=onClick).semantics{description?.let{stateDescription=it}}.heightIn(min=58.dp).padding(14.dp,7.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){
        Box(Modifier.size(34.dp).background(colors.secondaryContainer,RoundedCornerShape(10.dp)),Alignment.Center){MarkIcon(icon,Modifier.size(20.dp),colors.onSecondaryContainer)};Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f),Arrangement.Top,Alignment.Start){Text(label,color=colors.onSurfaceVariant,style=MaterialTheme.typography.labelSmall);Text(value,color=colors.onSurface,maxLines=2,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.titleMedium);hint?.let{Text(it,color=colors.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)}};Spacer(Modifier.width(6.dp))
        // The forward mark is rotated 90 degrees to serve as a trailing indicator.
        MarkIcon(Mark.Forward,Modifier.size(18.dp).rotate(90f),colors.primary)
    }
}

@Composable
internal fun HomeMetrics(latency:String,session:String){
    val colors=MaterialTheme.colorScheme
    val metricsModifier=Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.surfaceContainerHigh).padding(horizontal=13.dp,vertical=9.dp)
    val latencyLabel=stringResource(R.string.reference_home_latency);val sessionLabel=stringResource(R.string.tele_session);val ping=stringResource(R.string.tele_ping)
    if(LocalDensity.current.fontScale>1.3f) Column(metricsModifier,verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Metric(latencyLabel,latency,Modifier.fillMaxWidth(),ping)
        HorizontalDivider(color=colors.outlineVariant);Metric(sessionLabel,session,Modifier.fillMaxWidth(),null)
    } else Row(metricsModifier,verticalAlignment=Alignment.CenterVertically) {
        Metric(latencyLabel,latency,Modifier.weight(1f),ping)
        VerticalDivider(Modifier.height(30.dp),thickness=1.dp,color=colors.outlineVariant);Metric(sessionLabel,session,Modifier.weight(1f).padding(start=13.dp),null)
	}
}

@Composable
private fun Metric(label:String,value:String,modifier:Modifier,description:String?=null){
    val noMeasurement=stringResource(R.string.no_measure)
    val colors=MaterialTheme.colorScheme
    Column(modifier.clearAndSetSemantics{contentDescription=if(description==null)"$label: $value" else "$label: $value. $description";if(value=="—")stateDescription=noMeasurement},Arrangement.Top,Alignment.Start){Text(label,color = colors.onSurfaceVariant,style=MaterialTheme.typography.bodySmall.copy(fontSize=13.sp,fontWeight=FontWeight.Medium,lineHeight=18.sp));Text(value,color=colors.onSurface,style=MaterialTheme.typography.titleMedium.copy(fontSize=18.sp,fontWeight=FontWeight.Bold,lineHeight=23.sp,fontFeatureSettings="tnum"))}
}

@Composable
internal fun HomeShortcutTray(onShortcut:(Mark)->Unit,onOpenBot:()->Unit){
    val items=remember{listOf(Mark.WhatsApp to "WhatsApp",Mark.Telegram to "Telegram",Mark.Instagram to "Instagram",Mark.YouTube to "YouTube")}
    Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(4.dp),horizontalAlignment=Alignment.CenterHorizontally){
        BoxWithConstraints(Modifier.fillMaxWidth()){
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){
                items.forEach{(mark,name)->IconButton({onShortcut(mark)},Modifier.width(this@BoxWithConstraints.maxWidth/items.size).semantics{contentDescription=name}){MarkIcon(mark,Modifier.size(28.dp),MaterialTheme.colorScheme.primary)}}
            }
        }
        // The bot link sits below the icons with a 48dp minimum touch height.
        TextButton(onOpenBot,Modifier.heightIn(min=48.dp)){Text(stringResource(R.string.home_telegram_bot))}
    }
}
