package com.telvono.app.vpn

/**
 * The setting that points TunnelVerifier's probes and XrayCoreBridge's bootstrap DNS somewhere
 * other than the public hosts the code names: the system property `telvono.probe.endpoints`, with
 * space-separated entries, URLs for the egress probe and `host:port` for the UDP DNS probe (the
 * first one also serves as bootstrap DNS). Unset, each caller keeps its own defaults.
 */
internal object ProbeEndpoints {
    private fun entries(): List<String>? =
        System.getProperty("telvono.probe.endpoints")?.split(' ')?.filter(String::isNotBlank)

    fun egressUrls(): List<String>? = entries()?.filter { "://" in it }

    fun dnsServers(): List<String>? = entries()?.filterNot { "://" in it }
}
