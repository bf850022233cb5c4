/*
 * Runs a profile-removal change on the IO dispatcher. If the removed selection no longer appears
 * among the stored server URIs and its profile id matches the pinned server, it clears the pin in
 * settings and in the UI state. An IOException from the change reports a library error instead.
 */
package com.telvono.app

import com.telvono.app.core.storage.StoredData
import com.telvono.app.vpn.RoutePlan
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainViewModel.removeProfiles(removedSelection: String?, change: () -> StoredData) {
    try {
        withContext(Dispatchers.IO) {
            change()
        }
    } catch (e: IOException) {
        libraryError()
        // Returning here skips the pin check, so a failed removal never clears the pin.
        return
    }
    try {
        // Drop the pin when the pinned server was among the removed profiles.
        if (removedSelection != null && removedSelection !in repository.snapshot.value.data.serverUris && settings.pinnedServerId == RoutePlan.profileId(removedSelection)) {
            settings.pinnedServerId = null
            uiState = uiState.copy(pinnedServerId = null, isPinned = false)
        }
    } catch (e: IOException) {
        libraryError()
    }
}
