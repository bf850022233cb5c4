/*
 * Distinguishes the two home-screen pickers: subscriptions and servers.
 */
package com.telvono.app.ui

internal enum class HomePicker { Subscription, Server }
