/*
 * Groups stored subscriptions by name for Kotlin Grouping operations such as eachCount, and each
 * operation takes a fresh iterator from the source.
 */
package com.telvono.app

import com.telvono.app.core.storage.StoredSubscription

private class SubscriptionNameGrouping(
    private val source: Iterable<StoredSubscription>,
) : Grouping<StoredSubscription, String> {
    override fun sourceIterator(): Iterator<StoredSubscription> = source.iterator()

    override fun keyOf(element: StoredSubscription): String = element.name
}
