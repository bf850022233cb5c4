/*
 * Three results of a verification: connected, degraded or error.
 */
package com.telvono.app.vpn

enum class VerificationOutcome { CONNECTED, DEGRADED, ERROR }
