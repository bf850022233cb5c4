/*
 * Enumerates the four possible states of a subscription URL change.
 */
package com.telvono.app.core.storage

internal enum class SubscriptionUrlChange {
    CHANGED,
    UNCHANGED,
    MISSING,
    DUPLICATE,
}
