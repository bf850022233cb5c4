/*
 * Enumerates two commands, Start and Stop, as a closed set.
 */
package com.telvono.app.ui

enum class PendingVpnCommand { Start, Stop }
