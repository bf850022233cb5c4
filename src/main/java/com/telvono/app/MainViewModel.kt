/*
 * Holds one Compose-observed UiState for a VPN client and routes user actions to profile storage,
 * import jobs, latency probes and the VPN service. Library snapshots from the repository pass
 * through publishLibrary, which parses servers, reconciles the stored server and subscription pins
 * and prunes stale latencies. VPN state arrives through a listener and is copied into the same
 * state. Each import or refresh is a numbered request with a Job and a DownloadCancellation held
 * in maps, and its progress is folded into size-bounded operation maps. Coroutines launched here
 * run on a main-thread supervisor scope, and onCleared unregisters the listener and cancels
 * outstanding work.
 */
package com.telvono.app

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.telvono.app.background.SubscriptionUpdateScheduler
import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.SubscriptionRefresher
import com.telvono.app.core.model.ImportFailure
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.net.SubscriptionDeviceId
import com.telvono.app.core.probe.RouteLatencyScan
import com.telvono.app.core.storage.LibraryRepository
import com.telvono.app.core.storage.LibrarySnapshot
import com.telvono.app.core.storage.StoredData
import com.telvono.app.core.storage.StoredSubscription
import com.telvono.app.vpn.TelvonoVpnService
import com.telvono.app.vpn.RoutePlan
import com.telvono.app.vpn.VpnCommandAck
import com.telvono.app.vpn.VpnStateRepository
import com.telvono.app.vpn.VpnStateSnapshot
import com.telvono.app.vpn.VpnStatus
import com.telvono.app.vpn.VpnSystemMode
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Immutable snapshot of everything the screen shows; every change replaces it through copy so
     * Compose observes a new value, and the derived members below are recomputed from the lists on
     * each access.
     */
    data class UiState(
        val servers: List<ServerConfig> = emptyList(),
        val subscriptions: List<StoredSubscription> = emptyList(),
        val importing: Boolean = false,
        val importOperations: Map<Long, ImportOperation> = emptyMap(),
        val refreshOperations: Map<String, ImportOperation> = emptyMap(),
        val libraryLoaded: Boolean = false,
        val libraryLoadFailed: Boolean = false,
        val libraryRevision: Long = 0,
        /** Proxy URIs added by hand. */
        val manualUris: Set<String> = emptySet(),
        /** Last transient message to surface to the user. */
        val lastMessage: String? = null,
        val vpnStatus: VpnStatus = VpnStatus.DISCONNECTED,
        /** Last connection error shown to the user, if any. */
        val vpnError: String? = null,
        /** True while the VPN fails closed. */
        val vpnFailClosed: Boolean = false,
        val vpnSystemMode: VpnSystemMode = VpnSystemMode.MANUAL,
        val vpnCommandAck: VpnCommandAck? = null,
        /** Name of the server carrying the active tunnel. */
        val connectedServerRemark: String? = null,
        val connectedProfileId: String? = null,
        val localVerificationOnly: Boolean = false,
        val connectedAtElapsedMs: Long? = null,
        /** Raw URI of the explicitly selected server, null = fastest automatic route. */
        val selectedServerUri: String? = null,
        val selectedServerMissing: Boolean = false,
        /** URL of the explicitly selected subscription, null = the whole profile set. */
        val selectedSubscriptionUrl: String? = null,
        val autoConnect: Boolean = false,
        val autoUpdateSubscriptions: Boolean = true,
        val bypassRussianServices: Boolean = true,
        val networkDiagnosticsConsent: Boolean = false,
        /** Packages excluded from the VPN tunnel. */
        val excludedApps: Set<String> = emptySet(),
        /** Measured latency per server URI. */
        val serverLatencies: Map<String, Long?> = emptyMap(),
        val probing: Boolean = false,
        val pinnedServerId: String? = null,
        val isPinned: Boolean = false
    ) {
        // Automatic routing needs both no explicit server and no pending "pick a replacement"
        // flag, so a removed or unresolved pin blocks the fallback to the fastest route.
        internal val automaticServer: Boolean get() = selectedServerUri == null && !selectedServerMissing
        // Null when nothing is selected or when the selected URI is no longer among the parsed
        // servers.
        internal val selectedServer: ServerConfig?
            get() = servers.firstOrNull { it.rawUri == selectedServerUri }
        internal val selectedSubscription: StoredSubscription?
            get() = subscriptions.firstOrNull { it.url == selectedSubscriptionUrl }

        // Labels each subscription URL: a name that occurs once stays bare, and repeated names get
        // a 1-based ordinal in list order, so names [A, B, A] become "A (1)", "B", "A (2)".
        internal fun subscriptionDisplayNames(): Map<String, String> {
            val instances = subscriptions.groupingBy { it.name }.eachCount()
            val seen = mutableMapOf<String, Int>()
            return subscriptions.associate { subscription ->
                subscription.url to if (instances.getValue(subscription.name) == 1) subscription.name else {
                    val ordinal = (seen[subscription.name] ?: 0) + 1
                    seen[subscription.name] = ordinal
                    "${subscription.name} ($ordinal)"
                }
            }
        }

        /** Servers the selected subscription scope may connect to. */
        internal fun serversInScope(): List<ServerConfig> = selectedSubscription?.serverUris
            ?.toHashSet()
            ?.let { uris -> servers.filter { it.rawUri in uris } }
            ?: servers

        // Tells whether removing a subscription (id is its URL) or a manual server (id is its raw
        // URI) would take away a profile the live or fail-closed tunnel depends on. Only profiles
        // that no other subscription or manual entry still provides count. Such a profile matters
        // if it is the selected server or the connected profile, or, when neither is known, if it
        // lies in the selected subscription's scope, or in any scope when no subscription is
        // selected.
        internal fun removalAffectsConnection(id: String, subscription: Boolean): Boolean {
            // With the tunnel down or in error and not failing closed, no removal can disturb a
            // connection.
            if (!vpnFailClosed && vpnStatus in setOf(VpnStatus.DISCONNECTED, VpnStatus.ERROR)) return false
            // Removing the selected subscription always counts, even when all of its servers also
            // exist elsewhere.
            if (subscription && selectedSubscriptionUrl == id) return true
            val selectedProfile = selectedServerUri
            val selectedScope = selectedSubscription?.serverUris
            val removedProfiles = if (subscription) {
                subscriptions.firstOrNull { it.url == id }?.serverUris.orEmpty()
            } else {
                listOf(id)
            }
            // URIs still reachable after the removal; a manual URI X that also appears in some
            // subscription stays here, so removing manual X is then not blocked on X's account.
            val survivors = buildSet {
                subscriptions.forEach { candidate ->
                    if (!subscription || candidate.url != id) addAll(candidate.serverUris)
                }
                // A manual removal drops only that one URI from the manual set; a subscription
                // removal keeps every manual URI.
                addAll(if (subscription) manualUris else manualUris - id)
            }
            return removedProfiles.any { server ->
                server !in survivors && (
                    server == selectedProfile ||
                        RoutePlan.profileId(server) == connectedProfileId ||
                        connectedProfileId == null &&
                        selectedProfile == null &&
                        (selectedScope == null || server in selectedScope)
                )
            }
        }
    }

    /**
     * updateImportOperation treats every status other than RUNNING as terminal.
     */
    enum class ImportStatus { RUNNING, SUCCEEDED, FAILED, SUPERSEDED, CANCELLED }

    /**
     * One tracked request; message carries user-facing text for finished operations.
     */
    data class ImportOperation(
        val requestId: Long,
        val status: ImportStatus,
        val message: String? = null
    )

    internal val repository = LibraryRepository.get(app)
    internal val settings = SettingsStore(app)
    /**
     * Resolved on first access rather than during construction.
     */
    internal val subscriptionDeviceId by lazy { SubscriptionDeviceId.fromContext(app) }
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; cancelled as a whole in
     * onCleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Compared with each snapshot revision so a repeated revision is skipped; -1 lets the first
     * differing snapshot through.
     */
    private var publishedLibraryRevision = -1L
    /**
     * Seeded from the wall clock times 1000, so a new instance starts above what an earlier one
     * reached unless that one issued at least 1000 IDs per elapsed millisecond; nextVpnCommandId
     * increments by one.
     */
    private var vpnCommandSequence = System.currentTimeMillis() * 1_000
    /**
     * Pre-incremented, so the first request ID is 1.
     */
    private var nextImportRequestId = 0L
    /**
     * Keyed by request ID and filled in importProfiles; cancelImport looks jobs up here.
     */
    internal val importJobs = mutableMapOf<Long, Job>()
    /**
     * Same keys as importJobs; onCleared cancels every token still held.
     */
    internal val importCancellations = mutableMapOf<Long, DownloadCancellation>()
    /**
     * Set only while maybeAutoUpdateSubscriptions is running, so setAutoUpdateSubscriptions and
     * onCleared can stop that download.
     */
    private var autoRefreshCancellation: DownloadCancellation? = null
    internal var probeJob: Job? = null
    /**
     * Lets takeStartupConnect answer at most once per instance.
     */
    private var startupConnectHandled = false
    /**
     * Request ID to subscription URL, for refresh requests only; updateImportOperation mirrors
     * these into refreshOperations and drops the entry once the request ends.
     */
    private val refreshRequests = mutableMapOf<Long, String>()

    /**
     * Overwrites only VPN fields, leaving library, selection and import state as they are.
     */
    private val vpnListener: (VpnStateSnapshot) -> Unit = { snapshot ->
        uiState = uiState.copy(
            vpnStatus = snapshot.status,
            vpnError = snapshot.errorMessage,
            vpnFailClosed = snapshot.failClosed,
            vpnSystemMode = snapshot.systemMode,
            vpnCommandAck = snapshot.commandAck,
            connectedServerRemark = snapshot.serverRemark,
            connectedProfileId = snapshot.serverProfileId,
            localVerificationOnly = snapshot.localVerificationOnly,
            connectedAtElapsedMs = snapshot.connectedAtElapsedMs
        )
    }

    /**
     * Writes outside this class are limited to the module by the internal setter.
     */
    var uiState by mutableStateOf(UiState())
        internal set

    /**
     * Settings are loaded into state before the collectors start, so the first published snapshot
     * already sees stored preferences.
     */
    init {
        uiState = UiState(
            autoConnect = settings.autoConnect,
            autoUpdateSubscriptions = settings.autoUpdateSubscriptions,
            bypassRussianServices = settings.bypassRussianServices,
            networkDiagnosticsConsent = settings.networkDiagnosticsConsent,
            excludedApps = settings.vpnExcludedApps
        )
        // Brings the background schedule in line with the stored preference on every construction.
        SubscriptionUpdateScheduler.sync(app, settings.autoUpdateSubscriptions)
        // Registered before any coroutine starts, so VPN state changes from this point are
        // reflected.
        VpnStateRepository.addListener(vpnListener)
        scope.launch {
            // Each emitted snapshot is published in turn on the main thread; publishLibrary itself
            // skips repeated revisions.
            repository.snapshot.collect(::publishLibrary)
        }
        scope.launch {
            // The auto-update only runs after this reload finishes, so it works against the loaded
            // library.
            withContext(Dispatchers.IO) { reloadLibrary(this@MainViewModel) }
            maybeAutoUpdateSubscriptions()
        }
    }

    /**
     * Token cancellation and scope cancellation both happen here, so downloads and coroutines stop
     * together once the screen no longer owns this instance.
     */
    override fun onCleared() {
        VpnStateRepository.removeListener(vpnListener)
        importCancellations.values.forEach(DownloadCancellation::cancel)
        autoRefreshCancellation?.cancel()
        scope.cancel()
    }

    /**
     * Turns a repository snapshot into state: parses servers off the main thread, resolves
     * subscription then server selection against the stored pins, updates the stored pins, prunes
     * latencies, then writes one new UiState.
     */
    internal suspend fun publishLibrary(snapshot: LibrarySnapshot) {
        if (snapshot.revision == publishedLibraryRevision) return
        val parsedServers = withContext(Dispatchers.Default) { RoutePlan.servers(snapshot) }
        // Only a loaded, non-failed snapshot is treated as authoritative for selection; otherwise
        // the policy is told the data may be incomplete.
        val sourceAvailable = snapshot.loaded && !snapshot.loadFailed
        val serverPin = settings.pinnedServerId
        val subscriptionPin = settings.pinnedSubscriptionId
        // Candidates are subscription URLs while the stored pin is a route ID, hence this
        // URL-to-route-ID map for the lookup.
        val subscriptionIds = snapshot.data.subscriptions.associate { it.url to it.routeId }
        val subscriptionSelection = LibrarySelectionPolicy.select(
            candidates = subscriptionIds.keys.toList(),
            pinnedId = subscriptionPin,
            previous = uiState.selectedSubscriptionUrl,
            authoritative = sourceAvailable,
            id = subscriptionIdLookup(subscriptionIds)
        )
        // When the subscription pin could not be found, null is passed instead of it when building
        // the server candidates.
        val serverSelection = LibrarySelectionPolicy.select(
            candidates = RoutePlan.installed(snapshot.data, subscriptionPin.takeUnless { subscriptionSelection.missingPin }),
            pinnedId = serverPin,
            previous = uiState.selectedServerUri,
            authoritative = sourceAvailable,
            id = serverIdLookup(RoutePlan)
        )
        // True only for a loaded, non-failed library with no manual servers and no subscriptions.
        val librarySelectionAuthoritative = sourceAvailable &&
            snapshot.data.serverUris.isEmpty() &&
            snapshot.data.subscriptions.isEmpty()
        // An empty library clears both pins; otherwise a subscription pin that could not be found
        // is dropped while the server pin is kept.
        if (librarySelectionAuthoritative && serverPin != null) settings.saveRouteSelection(null, null)
        else if (subscriptionSelection.missingPin) settings.saveRouteSelection(serverPin, null)
        val previous = uiState
        // When the server list changes, a running probe is cancelled and only latencies for
        // surviving URIs are kept: measurements for A and B with a new list A, C keep only A.
        val serverLatencies = if (parsedServers != previous.servers) {
            cancelProbe()
            val liveUris = parsedServers.mapTo(hashSetOf(), ServerConfig::rawUri)
            previous.serverLatencies.filterKeys(liveUris::contains)
        } else {
            previous.serverLatencies
        }
        // Re-read because cancelProbe may just have written probing = false, which a copy of the
        // earlier value would undo.
        val current = uiState
        uiState = current.copy(
            servers = parsedServers,
            subscriptions = snapshot.data.subscriptions,
            libraryLoaded = snapshot.loaded,
            libraryLoadFailed = snapshot.loadFailed,
            libraryRevision = snapshot.revision,
            manualUris = snapshot.data.manualUris.toSet(),
            selectedServerUri = serverSelection.selected,
            selectedServerMissing = if (sourceAvailable) {
                // A missing server pin is flagged only for a usable, non-empty library; an
                // unloaded or failed snapshot carries the previous flag forward.
                serverSelection.missingPin && !librarySelectionAuthoritative
            } else {
                current.selectedServerMissing
            },
            selectedSubscriptionUrl = subscriptionSelection.selected,
            serverLatencies = serverLatencies
        )
        // Recorded after the state write, so the next equal revision is ignored.
        publishedLibraryRevision = snapshot.revision
    }

    /**
     * Returns the request ID so the caller can follow the request in importOperations or cancel
     * it.
     */
    fun importText(raw: String): Long = importProfiles(raw, refresh = false)

    fun refreshSubscription(url: String) {
        importProfiles(url, refresh = true)
    }

    /**
     * Collects the IDs of refresh requests still tracked for the original URL before launching,
     * and passes them along with the edit.
     */
    fun editSubscriptionUrl(
        original: StoredSubscription,
        newUrl: String,
        onResult: (Int?) -> Unit
    ) {
        val requestIds = refreshRequests.filterValues { it == original.url }.keys.toList()
        scope.launch {
            com.telvono.app.editSubscriptionUrl(this@MainViewModel, requestIds, original, newUrl, onResult)
        }
    }

    /**
     * Registers a request synchronously and returns its ID at once; the work itself runs in
     * importProfilesJob on the scope.
     */
    private fun importProfiles(raw: String, refresh: Boolean): Long {
        val requestId = ++nextImportRequestId
        // Repository epoch and, for refreshes, the source version are captured at request time,
        // before the job starts, and handed to the job.
        val expectedEpoch = repository.currentEpoch()
        val expectedVersion = if (refresh) repository.sourceVersion(raw) else null
        val cancellation = DownloadCancellation().also { importCancellations[requestId] = it }
        // Registered before the RUNNING update so that first update already lands in
        // refreshOperations.
        if (refresh) refreshRequests[requestId] = raw
        updateImportOperation(ImportOperation(requestId, ImportStatus.RUNNING))
        val job = scope.launch {
            importProfilesJob(refresh, raw, expectedVersion, this@MainViewModel, requestId, cancellation, expectedEpoch)
        }.also { it.invokeOnCompletion { cancellation.cancel() } }
        importJobs[requestId] = job
        return requestId
    }

    /**
     * Merges one operation into state and recomputes the importing flag and the user message.
     */
    internal fun updateImportOperation(operation: ImportOperation) {
        val current = uiState
        // Keeps the 32 highest request IDs; a 33rd request pushes out request 1.
        val operations = (current.importOperations + (operation.requestId to operation))
            .entries.sortedBy { it.key }.takeLast(32).associate { it.toPair() }
        val sourceUrl = refreshRequests[operation.requestId]
        // Keyed by URL; replacing an existing key keeps its original position, so the trim drops
        // the URLs that were inserted earliest.
        val refreshOperations = if (sourceUrl == null) current.refreshOperations else {
            (current.refreshOperations + (sourceUrl to operation))
                .entries.toList().takeLast(32).associate { it.toPair() }
        }
        // Messages are surfaced only for finished refreshes that were not cancelled; plain text
        // imports never set lastMessage here.
        val terminal = operation.status != ImportStatus.RUNNING
        val message = operation.message.takeIf {
            terminal && sourceUrl != null && operation.status != ImportStatus.CANCELLED
        }
        // A null message keeps whatever message was already showing.
        uiState = current.copy(
            importing = operations.values.any { it.status == ImportStatus.RUNNING },
            importOperations = operations,
            refreshOperations = refreshOperations,
            lastMessage = message ?: current.lastMessage
        )
        // Removed after the lookup above, so this final update was still mirrored into
        // refreshOperations.
        if (terminal && sourceUrl != null) refreshRequests.remove(operation.requestId)
    }

    /**
     * Cancels both the download token and the job; an unknown or finished ID does nothing.
     */
    fun cancelImport(requestId: Long) {
        importCancellations[requestId]?.cancel()
        importJobs[requestId]?.cancel()
    }

    /**
     * The when covers each ImportFailure; the HTTP code, or 0 when absent, is passed as a format
     * argument that strings without a placeholder ignore.
     */
    internal fun importErrorMessage(error: SubscriptionImporter.ImportResult.Error): String {
        val id = when (error.problem) {
            ImportFailure.EMPTY -> R.string.import_empty
            ImportFailure.UNSUPPORTED -> R.string.import_unsupported
            ImportFailure.PROVIDER_UNSUPPORTED -> R.string.import_provider_unsupported
            ImportFailure.INVALID_URL -> R.string.import_invalid_url
            ImportFailure.INSECURE_URL -> R.string.import_insecure_url
            ImportFailure.REDIRECT -> R.string.import_redirect
            ImportFailure.INSECURE_REDIRECT -> R.string.import_insecure_redirect
            ImportFailure.TOO_LARGE -> R.string.import_too_large
            ImportFailure.EMPTY_RESPONSE -> R.string.import_empty_response
            ImportFailure.DEVICE_LIMIT -> R.string.import_device_limit
            ImportFailure.NETWORK -> R.string.import_network
            ImportFailure.PROXY_REQUIRED -> R.string.import_proxy_required
            ImportFailure.TIMEOUT -> R.string.import_timeout
            ImportFailure.HTTP -> R.string.import_http
        }
        return getApplication<Application>().getString(id, error.httpCode ?: 0)
    }

    fun removeSubscription(url: String) {
        removeProfiles(url, subscription = true) { repository.removeSubscription(url) }
    }

    fun removeManualServer(uri: String) {
        removeProfiles(uri, subscription = false) { repository.removeManualServer(uri) }
    }

    /**
     * Refuses with a message when the removal would disturb the connection; otherwise writes
     * storage on IO.
     */
    private fun removeProfiles(id: String, subscription: Boolean, change: () -> StoredData) {
        if (uiState.removalAffectsConnection(id, subscription)) {
            showMessage(getApplication<Application>().getString(R.string.profile_in_use))
            return
        }
        // Decided before the write whether the explicit server is among the removed profiles,
        // because the snapshot published after the write no longer lists them.
        val currentProfile = uiState.selectedServerUri
        val selectedProfile = currentProfile?.takeIf { selected ->
            if (subscription) {
                selected in uiState.subscriptions.firstOrNull { it.url == id }?.serverUris.orEmpty()
            } else {
                selected == id
            }
        }
        scope.launch {
            try {
                // On an IOException the store error is shown and the selection is left unchanged.
                withContext(Dispatchers.IO) { change() }
            } catch (_: IOException) {
                libraryError()
                return@launch
            }
            // The removed profile was the explicit choice; ask for a new one.
            if (selectedProfile != null && uiState.selectedServerUri == selectedProfile) {
                uiState = uiState.copy(selectedServerUri = null, selectedServerMissing = true)
            }
        }
    }

    fun retryLibrary() {
        scope.launch { withContext(Dispatchers.IO) { reloadLibrary(this@MainViewModel) } }
    }

    /**
     * Shows the backup-specific message when backupLibraryForRecovery returns a value, the plain
     * reset message when it returns null, and the store error on an IOException.
     */
    fun recoverLibraryAfterConfirmation() {
        scope.launch {
            try {
                val backup = backupLibraryForRecovery(this@MainViewModel)
                showMessage(
                    backup?.let {
                        getApplication<Application>().getString(R.string.library_reset_backup, it)
                    } ?: getApplication<Application>().getString(R.string.library_reset_done)
                )
            } catch (_: IOException) {
                libraryError()
            }
        }
    }

    fun dismissMessage() {
        uiState = uiState.copy(lastMessage = null)
    }

    fun showMessage(message: String) {
        uiState = uiState.copy(lastMessage = message)
    }

    fun setAutoConnect(enabled: Boolean) {
        settings.autoConnect = enabled
        uiState = uiState.copy(autoConnect = enabled)
    }

    /**
     * Turning the option off also stops an auto-refresh that is already downloading.
     */
    fun setAutoUpdateSubscriptions(enabled: Boolean) {
        settings.autoUpdateSubscriptions = enabled
        if (!enabled) autoRefreshCancellation?.cancel()
        SubscriptionUpdateScheduler.sync(getApplication<Application>(), enabled)
        uiState = uiState.copy(autoUpdateSubscriptions = enabled)
    }

    fun setBypassRussianServices(enabled: Boolean) {
        settings.bypassRussianServices = enabled
        uiState = uiState.copy(bypassRussianServices = enabled)
    }

    /**
     * Returns false and leaves the choice marker untouched when the value does not change; any
     * real change records that a choice was made.
     */
    fun setNetworkDiagnosticsConsent(enabled: Boolean): Boolean {
        if (enabled == uiState.networkDiagnosticsConsent) return false
        settings.networkDiagnosticsChoiceMade = true
        settings.networkDiagnosticsConsent = enabled
        uiState = uiState.copy(networkDiagnosticsConsent = enabled)
        return true
    }

    /**
     * The updated set is persisted before state changes so both hold the same packages.
     */
    fun setAppExcluded(packageName: String, excluded: Boolean) {
        val updated = if (excluded) uiState.excludedApps + packageName
            else uiState.excludedApps - packageName
        settings.vpnExcludedApps = updated
        uiState = uiState.copy(excludedApps = updated)
    }

    fun clearExcludedApps() {
        settings.vpnExcludedApps = emptySet()
        uiState = uiState.copy(excludedApps = emptySet())
    }

    /**
     * Does nothing while a probe runs or when no in-scope server is supported by RouteLatencyScan.
     */
    fun probeServersInScope() {
        if (uiState.probing) return
        val servers = uiState.serversInScope()
        if (servers.none(RouteLatencyScan::supports)) return
        uiState = uiState.copy(probing = true)
        // The explicit receiver calls the overload on the CoroutineScope that takes the server
        // snapshot, not this no-argument member.
        probeJob = scope.launch { this.probeServersInScope(servers, this@MainViewModel) }
    }

    /**
     * Safe to call with no probe running; probing is reset only if it was set.
     */
    fun cancelProbe() {
        probeJob?.cancel()
        probeJob = null
        if (uiState.probing) uiState = uiState.copy(probing = false)
    }

    /**
     * Returns false without consuming the one chance until the library is loaded without failure
     * and has servers; after that the first call decides and later calls return false.
     */
    fun takeStartupConnect(): Boolean {
        val state = uiState
        if (startupConnectHandled || state.servers.isEmpty() ||
            !state.libraryLoaded || state.libraryLoadFailed
        ) return false
        startupConnectHandled = true
        return state.autoConnect && !state.selectedServerMissing &&
            state.vpnStatus == VpnStatus.DISCONNECTED
    }

    /**
     * null selects automatic routing. Selecting the same value again returns false unless a
     * removal left the selection missing, in which case it clears the flag. A URI outside the
     * current scope is rejected; the server pin is saved as a profile ID beside the existing
     * subscription pin.
     */
    fun selectServer(uri: String?): Boolean {
        if (!uiState.selectedServerMissing && uiState.selectedServerUri == uri) return false
        if (uri != null) {
            val scope = uiState.serversInScope()
            if (scope.isEmpty() || uri !in scope.mapTo(hashSetOf(), ServerConfig::rawUri)) return false
        }
        settings.saveRouteSelection(uri?.let(RoutePlan::profileId), settings.pinnedSubscriptionId)
        uiState = uiState.copy(selectedServerUri = uri, selectedServerMissing = false)
        return true
    }

    /**
     * An unknown URL returns false from selectSubscription through the inline let. A change
     * cancels any probe, clears the server pin and resets the server choice to automatic.
     */
    fun selectSubscription(url: String?): Boolean {
        if (uiState.selectedSubscriptionUrl == url) return false
        val routeId = url?.let { selected ->
            uiState.subscriptions.firstOrNull { it.url == selected }?.routeId ?: return false
        }
        cancelProbe()
        settings.saveRouteSelection(null, routeId)
        uiState = uiState.copy(
            selectedSubscriptionUrl = url,
            selectedServerUri = null,
            selectedServerMissing = false
        )
        return true
    }

    fun nextVpnCommandId(): Long = ++vpnCommandSequence

    /**
     * Checks run in order: library failure, no servers, a pending replacement choice, empty scope.
     * Returning true means the start intent was delivered, not that the tunnel is up.
     */
    fun connect(commandId: Long = 0): Boolean {
        val application = getApplication<Application>()
        if (uiState.libraryLoadFailed) {
            libraryError()
            return false
        }
        if (uiState.servers.isEmpty()) {
            showMessage(application.getString(R.string.need_server))
            return false
        }
        if (uiState.selectedServerMissing) {
            showMessage(application.getString(R.string.choose_server_after_removal))
            return false
        }
        val servers = uiState.serversInScope()
        if (servers.isEmpty()) {
            showMessage(application.getString(R.string.vpn_no_routes))
            return false
        }
        // Picks the lowest measured latency in scope, skipping null and unmeasured entries: A =
        // 120, B = null, C = 80 gives C; with no measurements no extra is added.
        val fastest = servers
            .mapNotNull { server -> uiState.serverLatencies[server.rawUri]?.let { server.rawUri to it } }
            .minByOrNull { it.second }
            ?.first
        val intent = Intent(application, TelvonoVpnService::class.java)
            .setAction(TelvonoVpnService.ACTION_START)
            .putExtra(TelvonoVpnService.EXTRA_COMMAND_ID, commandId)
        if (fastest != null) intent.putExtra(TelvonoVpnService.EXTRA_FASTEST_ID, RoutePlan.profileId(fastest))
        try {
            // Start failures from either exception are reported as a denied start and return
            // false.
            application.startForegroundService(intent)
            return true
        } catch (_: IllegalStateException) {
            showMessage(application.getString(R.string.vpn_start_denied))
        } catch (_: SecurityException) {
            showMessage(application.getString(R.string.vpn_start_denied))
        }
        return false
    }

    /**
     * The stop command goes through startService rather than startForegroundService; start
     * failures are reported as a denied stop and return false.
     */
    fun disconnect(commandId: Long = 0): Boolean {
        val application = getApplication<Application>()
        val intent = Intent(application, TelvonoVpnService::class.java)
            .setAction(TelvonoVpnService.ACTION_STOP)
            .putExtra(TelvonoVpnService.EXTRA_COMMAND_ID, commandId)
        try {
            application.startService(intent)
            return true
        } catch (_: IllegalStateException) {
            showMessage(application.getString(R.string.vpn_stop_denied))
        } catch (_: SecurityException) {
            showMessage(application.getString(R.string.vpn_stop_denied))
        }
        return false
    }

    /**
     * Refreshes stale subscriptions once at startup when enabled, and reports how many were
     * refreshed.
     */
    private suspend fun maybeAutoUpdateSubscriptions() {
        if (!settings.autoUpdateSubscriptions) return
        val cancellation = DownloadCancellation()
        autoRefreshCancellation = cancellation
        // Completion of the calling coroutine, for example through scope cancellation in
        // onCleared, cancels the download token.
        val cancelOnViewModelClear = coroutineContext[Job]?.invokeOnCompletion { cancellation.cancel() }
        try {
            val result = withContext(Dispatchers.IO) {
                SubscriptionRefresher(repository, subscriptionDeviceId = subscriptionDeviceId).refreshStale(cancellation = cancellation)
            }
            // No message when nothing was refreshed.
            if (result.refreshed > 0) {
                uiState = uiState.copy(
                    lastMessage = getApplication<Application>().getString(
                        R.string.auto_update_refreshed,
                        result.refreshed
                    )
                )
            }
        } catch (_: IOException) {
            libraryError()
        } finally {
            // The handler is disposed and the field cleared only if it still holds this token, so
            // a newer token is never dropped.
            cancelOnViewModelClear?.dispose()
            if (autoRefreshCancellation === cancellation) autoRefreshCancellation = null
        }
    }

    /**
     * Shared message for storage read and write failures.
     */
    internal fun libraryError() {
        showMessage(getApplication<Application>().getString(R.string.profile_store_error))
    }

    /** Uses the subscription host, falling back to the first server's remark. */
    internal fun subscriptionName(url: String, result: SubscriptionImporter.ImportResult.Servers): String =
        runCatching { URI(url).host }.getOrNull()
            ?: result.servers.first().remark
}
