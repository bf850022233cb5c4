package com.telvono.app

import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.net.DownloadCancellation

/** Imports the raw input with this device's subscription id. */
internal suspend fun importSubscription(
    raw: String,
    cancellation: DownloadCancellation,
    model: MainViewModel,
): SubscriptionImporter.ImportResult =
    SubscriptionImporter.import(raw, cancellation, deviceId = model.subscriptionDeviceId)
