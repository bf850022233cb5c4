/*
 * Decides engine reuse: only sing-box engines must match the requested session.
 */
package com.telvono.app.vpn

internal object EngineReusePolicy {
    fun canReuse(isSingBox: Boolean, workerSession: Int, requestedSession: Int): Boolean =
        !isSingBox || workerSession == requestedSession
}
