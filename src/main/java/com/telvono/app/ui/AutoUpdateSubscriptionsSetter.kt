/*
 * Wraps MainViewModel.setAutoUpdateSubscriptions as a Boolean-to-Unit function that forwards every
 * call.
 */
package com.telvono.app.ui

import com.telvono.app.MainViewModel

internal class AutoUpdateSubscriptionsSetter(receiver: MainViewModel) :
    Function1<Boolean, Unit> by receiver::setAutoUpdateSubscriptions
