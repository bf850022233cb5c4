package com.telvono.app.vpn

/**
 * The egress-verification stage that failed for an endpoint. [HTTP_STATUS] and [RESPONSE_VALIDATION]
 * are distinct from [NETWORK_IO] so a status/parse failure is not reported as a connect/read failure.
 */
enum class EgressFailureStage { DNS, TLS, NETWORK_IO, HTTP_STATUS, RESPONSE_VALIDATION }
