/*
 * Keeps one process-wide VPN state snapshot that is only ever replaced whole, never mutated.
 * Writers go through update, acknowledge, appendLog or transitionTo, which hold the object's lock
 * so concurrent changes cannot overwrite each other. After each replacement the new snapshot is
 * posted to the main looper for every registered listener. A new listener is instead called at
 * once with the latest snapshot, on the thread that registers it.
 */
package com.telvono.app.vpn

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.collections.takeLast

object VpnStateRepository {
    private const val MAX_LOG_LINES = 200
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<(VpnStateSnapshot) -> Unit>()

    @Volatile
    private var snapshot: VpnStateSnapshot = VpnStateSnapshot()

    fun current(): VpnStateSnapshot = snapshot

    @Synchronized
    fun update(transform: (VpnStateSnapshot) -> VpnStateSnapshot) {
        // If the transformed status is not CONNECTED, DEGRADED or VERIFYING, the server profile,
        // local-verification flag and connection time are cleared. For example, a transform that
        // sets ERROR always ends with connectedAtElapsedMs null.
        val updated = transform(snapshot)
        snapshot = if (updated.status.retainsConnectionTime()) {
            updated
        } else {
            updated.copy(
                serverProfileId = null,
                localVerificationOnly = false,
                connectedAtElapsedMs = null
            )
        }
        notifyListeners()
    }

    @Synchronized
    fun acknowledge(id: Long, command: VpnCommand, accepted: Boolean = true) {
        // An id of 0 records no acknowledgement and notifies nobody.
        if (id == 0L) return
        snapshot = snapshot.copy(commandAck = VpnCommandAck(id, command, accepted))
        notifyListeners()
    }

    @Synchronized
    fun appendLog(rawMessage: String) {
        val line = SecretRedactor.timestampedLine(rawMessage)
        // Only the newest 200 lines are kept, so appending to a full list drops the oldest line.
        val updatedLogs = (snapshot.logs + line).takeLast(MAX_LOG_LINES)
        snapshot = snapshot.copy(logs = updatedLogs)
        notifyListeners()
    }

    @Synchronized
    fun transitionTo(
        newStatus: VpnStatus,
        errorMessage: String? = null,
        failClosed: Boolean = false,
    ) {
        val sanitized = errorMessage?.let(SecretRedactor::redact)
        // Unlike update, this always clears serverProfileId and localVerificationOnly, even for
        // CONNECTED. Passing no error message clears any earlier one.
        snapshot = snapshot.copy(
            status = newStatus,
            serverProfileId = null,
            localVerificationOnly = false,
            errorMessage = sanitized,
            failClosed = failClosed,
            connectedAtElapsedMs = if (newStatus.retainsConnectionTime()) {
                snapshot.connectedAtElapsedMs
            } else {
                null
            }
        )
        notifyListeners()
    }

    private fun VpnStatus.retainsConnectionTime(): Boolean =
        this == VpnStatus.CONNECTED || this == VpnStatus.DEGRADED || this == VpnStatus.VERIFYING

    fun addListener(listener: (VpnStateSnapshot) -> Unit) {
        listeners.add(listener)
        // Immediately send the current state
        listener(snapshot)
    }

    fun removeListener(listener: (VpnStateSnapshot) -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        // Each change posts its own captured snapshot, so listeners see every intermediate state
        // in order even if later writes land before the post runs.
        val currentSnapshot = snapshot
        mainHandler.post {
            listeners.forEach { it(currentSnapshot) }
        }
    }
}
