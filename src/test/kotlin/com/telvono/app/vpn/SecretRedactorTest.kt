/*
 * Checks SecretRedactor.redact on log lines, and the time prefix that timestampedLine adds.
 */
package com.telvono.app.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SecretRedactorTest {
    @Test
    fun redactsIdsTokensAndAddressesButLeavesOtherTextAsItIs() {
        // The time and the version contain digits, dots and colons but are not addresses, so the
        // whole line must come back unchanged.
        val plain = "sing-box: TUN ready, MTU=1500 at 12:30:45 (v1.12.0)"
        assertEquals(plain, SecretRedactor.redact(plain))
        val line = SecretRedactor.redact(
            "user 123e4567-e89b-12d3-a456-426614174000 sent Bearer abc.DEF-123 to 203.0.113.7:443 and [2001:db8::1]:443")
        assertFalse(line, Regex("123e4567|abc\\.DEF|203\\.0|2001:db8").containsMatchIn(line))
        assertTrue(line, line.startsWith("user [REDACTED_UUID] sent Bearer [REDACTED] to [IP:"))
        // Each address, IPv4 or bracketed IPv6, becomes [IP: followed by twelve hex digits] with
        // :443 kept, so two matches are expected.
        assertEquals(line, 2, Regex("\\[IP:[0-9a-f]{12}]:443").findAll(line).count())
        assertTrue(Regex("\\[\\d\\d:\\d\\d:\\d\\d] ok").matches(SecretRedactor.timestampedLine("ok")))
    }
}
