package com.telvono.app.vpn

/**
 * The endpoint that answered, how long it took, and the egress IP it reported. [attempts] carries
 * the per-endpoint results.
 */
data class EgressProbe(
    val ip: String,
    val latencyMs: Long,
    val endpoint: String,
    val attempts: List<EgressAttempt> = emptyList(),
)
