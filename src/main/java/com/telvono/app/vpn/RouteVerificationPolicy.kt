/*
 * Without expectedAttemptId, the id check compares the report with itself, so only a positive id
 * and zero protect failures count; accept also needs full verification.
 */
package com.telvono.app.vpn

object RouteVerificationPolicy {
    fun acceptLocalOnly(report: VerificationReport, expectedAttemptId: Long = report.protectAttemptId): Boolean =
        expectedAttemptId > 0L && report.protectAttemptId == expectedAttemptId && report.protectFailedCount == 0

    fun accept(report: VerificationReport, expectedAttemptId: Long = report.protectAttemptId): Boolean =
        acceptLocalOnly(report, expectedAttemptId) && report.isFullyVerified
}
