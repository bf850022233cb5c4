/*
 * Pairs an app's package name with its display label.
 */
package com.telvono.app.ui

internal data class LauncherApp(val packageName: String, val label: String)
