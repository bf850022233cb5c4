/*
 * Exposes MainViewModel.refreshSubscription as a callback that takes the subscription id string.
 */
package com.telvono.app.ui

import com.telvono.app.MainViewModel

internal class RefreshSubscriptionAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(subscriptionId: String) = viewModel.refreshSubscription(subscriptionId)
}
