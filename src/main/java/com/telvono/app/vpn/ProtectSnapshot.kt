/*
 * Protect statistics for one attempt, flattened to and rebuilt from a LongArray in one fixed field
 * order.
 */
package com.telvono.app.vpn

data class ProtectSnapshot(
    val attemptId: Long,
    val sequence: Long,
    val protectedSocketsCount: Int,
    val protectFailedCount: Int,
    val uniqueProtectedFdCount: Int
) {
    fun toLongArray(): LongArray = longArrayOf(
        attemptId,
        sequence,
        protectedSocketsCount.toLong(),
        protectFailedCount.toLong(),
        uniqueProtectedFdCount.toLong()
    )

    companion object {
        fun fromLongArray(values: LongArray): ProtectSnapshot {
            // Extra elements are ignored. The three counters must fit 0..Int.MAX_VALUE, so -1 or
            // 2^31 at index 2 throws IllegalArgumentException, while attemptId and sequence are
            // not checked.
            require(values.size >= 5) { "Invalid protect statistics" }
            return ProtectSnapshot(
                values[0],
                values[1],
                checkedInt(values[2]),
                checkedInt(values[3]),
                checkedInt(values[4])
            )
        }

        private fun checkedInt(value: Long): Int {
            require(value in 0..Int.MAX_VALUE.toLong()) { "Invalid protect counter" }
            return value.toInt()
        }
    }
}
