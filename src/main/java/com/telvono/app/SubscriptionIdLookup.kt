package com.telvono.app

/** Looks up the mapped value for a subscription id; the id must be present in the map. */
internal fun subscriptionIdLookup(subscriptionIds: Map<String, String>): (String) -> String =
    subscriptionIds::getValue
