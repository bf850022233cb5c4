package com.telvono.app.vpn

import java.io.IOException

/**
 * Failure of the egress step; the message joins the [EgressAttempt.diagnosticSummary] of every attempt.
 */
class EgressProbeFailure(attempts: List<EgressAttempt>) : IOException(attempts.joinToString("; ") { it.diagnosticSummary() }) {
    // The list is copied, so later changes to the caller's list do not change it. No attempts
    // gives an empty message.
    val attempts: List<EgressAttempt> = attempts.toList()
}
