package com.telvono.app.vpn

/**
 * One egress endpoint attempt: which endpoint, which (if any) stage failed, and the HTTP
 * status/exception type where known.
 */
data class EgressAttempt(
    val endpointId: String,
    val endpointHost: String?,
    val failureStage: EgressFailureStage?,
    val httpStatus: Int? = null,
    val exceptionType: String? = null,
) {
    /** "endpoint (host): STAGE HTTP=… (ExceptionType)" — no response body, no URL/path/query, no raw IP. */
    fun diagnosticSummary(): String =
        buildString {
            append(endpointId)
            endpointHost?.let { append(" ($it)") }
            // A null failureStage means the attempt succeeded and prints as OK.
            append(": ${failureStage?.name ?: "OK"}")
            httpStatus?.let { append(" HTTP=$it") }
            // With id "e1", no host, NETWORK_IO and "SocketTimeoutException", this gives "e1:
            // NETWORK_IO (SocketTimeoutException)".
            exceptionType?.let { append(" ($it)") }
        }
}
