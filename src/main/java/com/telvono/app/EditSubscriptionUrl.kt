/*
 * Runs the repository URL change on the IO dispatcher, normalizing the new address with
 * SubscriptionImporter.subscriptionAddress and passing the original record as the expected
 * subscription. Each change outcome and each caught exception is mapped to a string resource id or
 * null, which is then handed to onResult.
 */
package com.telvono.app

import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.model.ImportFailure
import com.telvono.app.core.net.SubscriptionDownloader
import com.telvono.app.core.storage.StoredSubscription
import com.telvono.app.core.storage.SubscriptionUrlChange

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-points a subscription at a new URL and reports the outcome as an error string resource,
 * or null when the change went through or nothing changed.
 */
internal suspend fun editSubscriptionUrl(
    model: MainViewModel,
    earlierRefreshes: List<Long>,
    original: StoredSubscription,
    newUrl: String,
    onResult: (Int?) -> Unit,
) {
    val error =
        try {
            when (
                withContext(Dispatchers.IO) {
                    model.repository.changeSubscriptionUrl(
                        oldUrl = original.url,
                        newUrl = SubscriptionImporter.subscriptionAddress(newUrl),
                        expectedSubscription = original,
                    )
                }
            ) {
                SubscriptionUrlChange.MISSING -> R.string.subscription_edit_missing
                SubscriptionUrlChange.DUPLICATE -> R.string.subscription_edit_duplicate
                SubscriptionUrlChange.UNCHANGED -> null
                // Cancelling only on CHANGED leaves earlier refreshes running when the URL stayed
                // the same or the change was rejected.
                SubscriptionUrlChange.CHANGED -> {
                    // Refreshes started before the change are cancelled.
                    earlierRefreshes.forEach(model::cancelImport)
                    null
                }
            }
        } catch (exception: SubscriptionDownloader.DownloadException) {
            // Only INSECURE_URL gets its own message, and every other download problem is reported
            // as an invalid URL.
            if (exception.problem == ImportFailure.INSECURE_URL) {
                R.string.import_insecure_url
            } else {
                R.string.import_invalid_url
            }
        } catch (_: IOException) {
            // Storage failures report a profile store error, while other exception types propagate
            // and onResult is never called.
            R.string.profile_store_error
        }
    onResult(error)
}
