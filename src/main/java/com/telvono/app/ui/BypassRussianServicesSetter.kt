/*
 * Wraps MainViewModel.setBypassRussianServices as a Boolean-to-Unit function that forwards every
 * call.
 */
package com.telvono.app.ui

import com.telvono.app.MainViewModel

internal class BypassRussianServicesSetter(receiver: MainViewModel) :
    Function1<Boolean, Unit> by receiver::setBypassRussianServices
