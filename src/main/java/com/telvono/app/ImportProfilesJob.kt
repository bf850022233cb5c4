/*
 * Imports a subscription or shared text and reports the result as an import operation for
 * requestId. It first resolves the source URL and its version, then fetches on the IO dispatcher
 * and merges the servers. Each outcome sets one status: SUCCEEDED, SUPERSEDED, FAILED or
 * CANCELLED. Whatever happens, the finally block removes requestId from importCancellations and
 * importJobs.
 */
package com.telvono.app

import android.app.Application
import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.storage.PartialSubscriptionUpdateException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import a subscription or share content and record the outcome as an import operation. */
internal suspend fun importProfilesJob(
    refresh: Boolean,
    raw: String,
    refreshVersion: Long?,
    model: MainViewModel,
    requestId: Long,
    cancellation: DownloadCancellation,
    expectedEpoch: Long,
) {
    try {
        // On a refresh, raw is already the source URL; otherwise sourceUrlOf parses it on the
        // Default dispatcher and may return null.
        val sourceUrl = if (refresh) raw else withContext(Dispatchers.Default) { sourceUrlOf(raw) }
        // A given refreshVersion wins; otherwise the version comes from the repository, and stays
        // null when there is no source URL.
        val version = refreshVersion ?: sourceUrl?.let { model.repository.sourceVersion(it) }
        when (val result = withContext(Dispatchers.IO) { importSubscription(raw, cancellation, model) }) {
            is SubscriptionImporter.ImportResult.Error ->
                model.updateImportOperation(
                    MainViewModel.ImportOperation(
                        requestId,
                        MainViewModel.ImportStatus.FAILED,
                        model.importErrorMessage(result),
                    ),
                )
            is SubscriptionImporter.ImportResult.Servers -> {
                val stored = withContext(Dispatchers.IO) {
                    mergeImportedServers(model, result, version, expectedEpoch, refresh)
                }
                // A null result from the merge counts as SUPERSEDED, not as a failure.
                if (stored == null) {
                    model.updateImportOperation(
                        MainViewModel.ImportOperation(
                            requestId,
                            MainViewModel.ImportStatus.SUPERSEDED,
                            model.getApplication<Application>().getString(R.string.import_superseded),
                        ),
                    )
                } else {
                    val application = model.getApplication<Application>()
                    // With 12 servers and 2 warnings, the message is imported_servers(12), a
                    // space, then warnings_note(2); with no warnings, nothing is added.
                    val message = application.getString(R.string.imported_servers, result.servers.size) +
                        if (result.warnings.isEmpty()) "" else " " + application.getString(R.string.warnings_note, result.warnings.size)
                    model.updateImportOperation(
                        MainViewModel.ImportOperation(
                            requestId,
                            MainViewModel.ImportStatus.SUCCEEDED,
                            message,
                        ),
                    )
                }
            }
        }
    } catch (cancelled: CancellationException) {
        model.updateImportOperation(
            MainViewModel.ImportOperation(requestId, MainViewModel.ImportStatus.CANCELLED),
        )
        // The cancellation is rethrown after recording CANCELLED, so coroutine cancellation still
        // reaches the caller instead of being swallowed.
        throw cancelled
    } catch (failure: PartialSubscriptionUpdateException) {
        model.updateImportOperation(
            MainViewModel.ImportOperation(
                requestId,
                MainViewModel.ImportStatus.FAILED,
                model.getApplication<Application>().getString(R.string.import_partial_preserved),
            ),
        )
    } catch (failure: IOException) {
        model.updateImportOperation(
            MainViewModel.ImportOperation(
                requestId,
                MainViewModel.ImportStatus.FAILED,
                model.getApplication<Application>().getString(R.string.profile_store_error),
            ),
        )
    } finally {
        // This runs on success, failure and cancellation alike, so no finished request keeps an
        // entry in either map.
        model.importCancellations.remove(requestId)
        model.importJobs.remove(requestId)
    }
}
