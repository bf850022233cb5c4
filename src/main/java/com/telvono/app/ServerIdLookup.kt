package com.telvono.app

import com.telvono.app.vpn.RoutePlan

/** Reference to [RoutePlan.profileId] for mapping server ids. */
internal fun serverIdLookup(routePlan: RoutePlan): (String) -> String =
    routePlan::profileId
