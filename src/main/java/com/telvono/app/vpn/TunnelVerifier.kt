/*
 * Checks that traffic really leaves through the tunnel by asking public HTTPS services for the
 * exit IP and by sending a raw UDP DNS query. The HTTPS probe walks its endpoint list until one
 * returns a valid IP, and the UDP probe walks its resolver list until one gives a parseable A
 * answer. runFullTunnelVerification runs the two probes in sequence, then reads the protect()
 * counters and passes everything to buildVerificationReport. That function needs no network, so it
 * can be fed prepared Result values. The DNS packet builder, parser and IP validators are shared
 * helpers.
 */
package com.telvono.app.vpn

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.random.Random

/**
 * Проверка egress-туннеля: убедиться, что трафик фактически выходит через туннель.
 *
 * 1. **HTTPS egress probe** — `api.ipify.org`/`icanhazip.com`/`ifconfig.me`
 *    возвращают IP узла выхода. Совпадение с IP физической сети до подключения
 *    отклоняет верификацию.
 * 2. **UDP DNS-probe** (RFC 1035, запись `A`) — настоящая UDP-дейтаграмма до
 *    публичных DNS (`1.1.1.1`, `8.8.8.8`). HTTPS probe идёт по TCP и ничего не
 *    доказывает про UDP.
 * 3. **protect()-диагностика** — счётчики из [ProtectSnapshot] попадают в отчёт
 *    как предупреждения, а не как доказательство утечки.
 */
object TunnelVerifier {

    /** Публичные HTTPS endpoint'ы, возвращающие в теле только IP клиента (plain text). */
    private val EGRESS_CHECK_URLS get() = ProbeEndpoints.egressUrls() ?: listOf(
        "https://api.ipify.org",
        "https://icanhazip.com",
        "https://ifconfig.me/ip",
    )

    /** Публичные DNS-резолверы для UDP probe. */
    private val UDP_DNS_SERVERS get() = ProbeEndpoints.dnsServers() ?: listOf("1.1.1.1", "8.8.8.8")

    /**
     * HTTPS GET по TCP к endpoint'ам [EGRESS_CHECK_URLS] по очереди, с общим
     * дедлайном. Возвращает IP выхода первого endpoint'а, давшего валидный ответ.
     */
    fun probePublicIpTcp(
        timeoutMs: Int = 6000,
        cancellation: ProbeCancellation? = null,
        openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
    ): Result<EgressProbe> = ProbeDeadline.run(
        timeoutMs.toLong() * 2,
        cancellation,
    ) { attempt ->
        probePublicIpTcp(
            timeoutMs = timeoutMs,
            endpoints = EGRESS_CHECK_URLS,
            cancellation = attempt,
            openConnection = openConnection,
        )
    }

    /**
     * Endpoints are tried strictly in order, and the loop returns on the first endpoint that
     * yields an IP. The public overload passes a budget of twice the per-connection timeout to
     * ProbeDeadline (6000 ms gives 12000 ms).
     */
    internal fun probePublicIpTcp(
        timeoutMs: Int,
        endpoints: List<String>,
        cancellation: ProbeCancellation? = null,
        openConnection: (URL) -> HttpURLConnection,
    ): Result<EgressProbe> {
        // Collects one entry per endpoint tried, including the successful one, so the report can
        // show what happened before success.
        val attempts = mutableListOf<EgressAttempt>()
        endpoints.forEachIndexed { index, endpoint ->
            cancellation?.checkActive()
            val started = System.nanoTime()
            var host: String? = null
            var statusCode: Int? = null
            var ip: String? = null
            var stage: EgressFailureStage? = null
            var exceptionClass: String? = null
            try {
                val url = URL(endpoint)
                // Only a real hostname is recorded; a literal-IP endpoint or a blank host leaves
                // host null.
                host = url.host.takeIf { it.isNotBlank() && !isValidIpAddress(it) }
                val connection = openConnection(url).apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    useCaches = false
                    instanceFollowRedirects = true
                    // Sends an empty User-Agent header.
                    setRequestProperty("User-Agent", "")
                    setRequestProperty("Connection", "close")
                }
                try {
                    // Registers disconnect with the cancellation handle so a blocking responseCode
                    // or read can be cut off. The finally block detaches it before the next
                    // endpoint registers its own.
                    cancellation?.attach(connection::disconnect)
                    val code = connection.responseCode
                    statusCode = code
                    if (code in 200..299) {
                        // Тело читается не дальше 80 байт; заполненный целиком буфер считается невалидным ответом.
                        val body = connection.inputStream.buffered().use { stream ->
                            val buffer = ByteArray(80)
                            var total = 0
                            while (total < 80) {
                                val read = stream.read(buffer, total, 80 - total)
                                if (read < 0) break
                                total += read
                            }
                            if (total == 80) "" else String(buffer, 0, total, Charsets.US_ASCII).trim()
                        }
                        if (isValidIpAddress(body)) {
                            // The body is already a checked IP literal, so getByName only parses
                            // it. The call normalizes its text form, and brackets are stripped
                            // first for IPv6.
                            ip = InetAddress.getByName(body.removeSurrounding("[", "]")).hostAddress
                        } else {
                            stage = EgressFailureStage.RESPONSE_VALIDATION
                        }
                    } else {
                        stage = EgressFailureStage.HTTP_STATUS
                    }
                } finally {
                    cancellation?.detach()
                    connection.disconnect()
                }
            } catch (error: Exception) {
                // Cancellation is rechecked before classifying, so an error caused by an abort is
                // not recorded as an ordinary endpoint failure.
                cancellation?.checkActive()
                ip = null
                // Timeouts here are not singled out, so a SocketTimeoutException falls into
                // NETWORK_IO unless its cause chain has a DNS or TLS error.
                stage = classifyEgressFailure(error)
                exceptionClass = error.javaClass.simpleName
            }
            // endpointId is 1-based, so the first URL is "egress-1", whatever its host.
            attempts += EgressAttempt(
                endpointId = "egress-${index + 1}",
                endpointHost = host,
                failureStage = stage,
                httpStatus = statusCode,
                exceptionType = exceptionClass,
            )
            val egress = ip
            if (egress != null) {
                // The latency covers only the winning endpoint's own request, not the time spent
                // on endpoints that failed before it.
                return Result.success(
                    EgressProbe(
                        ip = egress,
                        latencyMs = (System.nanoTime() - started) / 1_000_000,
                        endpoint = endpoint,
                        attempts = attempts.toList(),
                    ),
                )
            }
        }
        return Result.failure(EgressProbeFailure(attempts))
    }

    /**
     * Классифицирует ошибку egress-запроса по цепочке причин (не глубже 16 уровней):
     * `UnknownHostException` — DNS, `SSLException` — TLS, иначе — сетевой ввод-вывод.
     */
    private fun classifyEgressFailure(error: Throwable): EgressFailureStage = when {
        // The chain includes the error itself and is cut at 16 links. DNS is checked before TLS,
        // so a chain holding both is classified as DNS.
        generateSequence(error) { it.cause }.take(16).any { it is UnknownHostException } -> EgressFailureStage.DNS
        generateSequence(error) { it.cause }.take(16).any { it is SSLException } -> EgressFailureStage.TLS
        else -> EgressFailureStage.NETWORK_IO
    }

    /**
     * Builds the summary from stage names and exception class names only. Exception messages are
     * never included.
     */
    private fun safeFailureSummary(error: Throwable?): String = when (error) {
        is EgressProbeFailure -> error.attempts.joinToString("; ") { it.diagnosticSummary() }
            .ifBlank { "Нет результатов egress-попыток" }
        null -> "Причина не установлена"
        else -> buildString {
            val stage = when {
                // Only the top-level exception is tested for a timeout. IllegalArgumentException
                // covers the parser's require failures and NumberFormatException from a bad port
                // suffix.
                error is SocketTimeoutException -> "TIMEOUT"
                error is IllegalArgumentException -> "RESPONSE_VALIDATION"
                else -> classifyEgressFailure(error).name
            }
            append(stage)
            append(" (")
            append(error.javaClass.simpleName)
            append(")")
        }
    }

    /**
     * UDP DNS-probe: настоящий RFC 1035-запрос записи `A` до [UDP_DNS_SERVERS].
     * Возвращает [UdpProbe] при первом удачном ответе либо — если все серверы не
     * дали валидного ответа — последнюю ошибку.
     */
    fun probeUdpDns(
        domain: String = "example.com",
        timeoutMs: Int = 5000,
        cancellation: ProbeCancellation? = null,
    ): Result<UdpProbe> {
        var lastError: Throwable? = null
        for (server in UDP_DNS_SERVERS) {
            cancellation?.checkActive()
            val started = System.currentTimeMillis()
            // The ID is drawn from 1..65534 and must be echoed by the resolver, or the parser
            // rejects the reply.
            val id = Random.nextInt(1, 0xFFFF)
            val query = buildDnsAQueryPacket(id, domain)
            try {
                // Each server gets a fresh socket, which use closes even on the early success
                // return.
                DatagramSocket().use { socket ->
                    cancellation?.attach(socket::close)
                    socket.soTimeout = timeoutMs
                    val serverAddr = InetAddress.getByName(server.substringBefore(':'))
                    // A server entry may carry a ":port" suffix. Without one, the default is 53.
                    val port = server.substringAfter(':', "53").toInt()
                    // Connecting the socket limits receive to datagrams from this resolver.
                    socket.connect(serverAddr, port)
                    socket.send(DatagramPacket(query, query.size, serverAddr, port))
                    // A 512-byte buffer is used. A longer datagram is cut to the buffer size, and
                    // the parser may then reject it.
                    val buf = ByteArray(512)
                    val recv = DatagramPacket(buf, buf.size)
                    socket.receive(recv)
                    val response = buf.copyOfRange(0, recv.length)
                    val addresses = parseDnsAResponsePacket(id, response)
                    // An answer with no A/IN record of length 4 moves on to the next server
                    // without touching lastError. If every server does this, the fallback
                    // IllegalStateException is returned.
                    if (addresses.isNotEmpty()) {
                        return Result.success(
                            UdpProbe(
                                addresses = addresses,
                                latencyMs = System.currentTimeMillis() - started,
                                server = server,
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                cancellation?.checkActive()
                // Only the most recent server's error is kept.
                lastError = e
            } finally {
                // Also runs on the success path, so the cancellation handle never points at a
                // closed socket after return.
                cancellation?.detach()
            }
        }
        return Result.failure(lastError ?: IllegalStateException("UDP DNS через туннель не получил валидного ответа"))
    }

    /**
     * Последовательно запускает HTTPS egress probe и UDP DNS probe и собирает отчёт.
     * Провал одного из методов при успехе другого попадает в предупреждения отчёта.
     */
    internal fun runFullTunnelVerification(
        preVpnIp: String?,
        protectSnapshotProvider: () -> ProtectSnapshot,
        cancellation: ProbeCancellation? = null,
        log: (String) -> Unit,
    ): VerificationReport {
        log("VERIFYING: HTTPS egress probe через текущую маршрутизацию...")
        // A 4000 ms per-connection timeout gives an 8000 ms deadline through the public overload.
        val egressResult = probePublicIpTcp(timeoutMs = 4000, cancellation = cancellation)
        val egressProbe = egressResult.getOrNull()
        // Attempts come from either the success value or an EgressProbeFailure. Any other failure
        // type logs no per-attempt lines.
        val observedAttempts = egressProbe?.attempts
            ?: (egressResult.exceptionOrNull() as? EgressProbeFailure)?.attempts
            ?: emptyList()
        observedAttempts.forEach { attempt ->
            log("VERIFYING: HTTPS ${attempt.diagnosticSummary()}")
        }
        if (egressProbe != null) {
            log("VERIFYING: HTTPS egress probe завершён (${egressProbe.latencyMs}")
        } else {
            log("ERROR: HTTPS egress probe не завершён: ${safeFailureSummary(egressResult.exceptionOrNull())}")
        }

        log("VERIFYING: UDP DNS (RFC 1035) через туннель...")
        // Each resolver gets 2500 ms, so two resolvers can block for about 5 s in total.
        val udpResult = probeUdpDns("example.com", 2500, cancellation)
        val udpProbe = udpResult.getOrNull()
        if (udpProbe != null) {
            log("VERIFYING: UDP DNS probe получил валидный ответ (${udpProbe.latencyMs}")
        } else {
            log("ERROR: UDP DNS probe не завершён: ${safeFailureSummary(udpResult.exceptionOrNull())}")
        }
        // The snapshot is read only after both probes finish.
        val protectSnapshot = protectSnapshotProvider()
        val report = buildVerificationReport(
            preVpnIp = preVpnIp,
            tcpResult = egressResult,
            udpResult = udpResult,
            protectedCount = protectSnapshot.protectedSocketsCount,
            failedCount = protectSnapshot.protectFailedCount,
            uniqueFdCount = protectSnapshot.uniqueProtectedFdCount,
            protectAttemptId = protectSnapshot.attemptId,
            protectSequence = protectSnapshot.sequence,
        )
        report.failureReason?.let { log("ERROR: Верификация отклонена: $it") }
        return report
    }

    /** Чистая сборка отчёта — без сетевых вызовов. */
    internal fun buildVerificationReport(
        preVpnIp: String?,
        tcpResult: Result<EgressProbe>,
        udpResult: Result<UdpProbe>,
        protectedCount: Int,
        failedCount: Int,
        uniqueFdCount: Int = 0,
        protectAttemptId: Long = 0L,
        protectSequence: Long = 0L,
    ): VerificationReport {
        val tcp = tcpResult.getOrNull()
        val udp = udpResult.getOrNull()
        val tcpOk = tcp != null
        val udpOk = udp != null
        val tunnelEgressIp = tcp?.ip

        // Предупреждения, в том числе диагностика protect(), не влияют на failureReason.
        val warnings = buildList {
            // An unknown baseline is only a warning. It also disables the IP-equality check below,
            // so it alone never sets failureReason.
            if (preVpnIp.isNullOrBlank()) {
                add("Физический baseline egress IP неизвестен — CONNECTED невозможен")
            }
            if (tcpOk && !udpOk) {
                add("UDP DNS probe не завершён: ${safeFailureSummary(udpResult.exceptionOrNull())}")
            }
            if (!tcpOk && udpOk) {
                add("HTTPS egress probe не завершён: ${safeFailureSummary(tcpResult.exceptionOrNull())}")
            }
            // Both counters at zero means protect() was never called. This is reported as
            // diagnostic only.
            if (protectedCount == 0 && failedCount == 0) {
                add("protect() ни разу не вызван (диагностика; не доказательство утечки)")
            }
            if (failedCount > 0) {
                add("protect() вернул false $failedCount раз (диагностика: возможна петля на части сокетов)")
            }
            if (!tcpOk && !udpOk) {
                add("HTTPS и UDP DNS probes не завершены; причина сбоя туннеля не установлена")
            }
        }

        val failureReason = when {
            !tcpOk && !udpOk -> "HTTPS egress probe: ${safeFailureSummary(tcpResult.exceptionOrNull())}; " +
                "UDP DNS probe: ${safeFailureSummary(udpResult.exceptionOrNull())}"
            tcpOk && !preVpnIp.isNullOrBlank() && tunnelEgressIp == preVpnIp ->
                "Смена egress IP относительно физического baseline не подтверждена"
            else -> null
        }

        // Arguments are positional, so their order must match the VerificationReport constructor.
        // A latency of -1 marks a probe that produced no value.
        return VerificationReport(
            tcpOk,
            udpOk,
            preVpnIp,
            tunnelEgressIp,
            udp?.addresses ?: emptyList(),
            tcp?.latencyMs ?: -1L,
            udp?.latencyMs ?: -1L,
            protectedCount,
            failedCount,
            failureReason,
            tcp?.endpoint,
            udp?.server,
            uniqueFdCount,
            warnings,
            protectAttemptId,
            protectSequence,
        )
    }

    // ──────────────────────────────────────────────────────────────────
    // RFC 1035 DNS-пакет — без внешних зависимостей.
    // ──────────────────────────────────────────────────────────────────

    /**
     * Строит UDP DNS-запрос записи `A`: 12-байтный заголовок + Question (QTYPE=A,
     * QCLASS=IN). RD=1 — попросить рекурсивный резолв.
     */
    fun buildDnsAQueryPacket(transactionId: Int, domain: String): ByteArray {
        val baos = ByteArrayOutputStream()
        val out = DataOutputStream(baos)
        // Only the low 16 bits of the ID are written, matching the mask the parser applies.
        out.writeShort(transactionId and 0xFFFF)
        // 0x0100 sets only RD in a standard query. The next four shorts are QDCOUNT=1 and zero
        // answer, authority and additional counts.
        out.writeShort(0x0100)
        out.writeShort(1)
        out.writeShort(0)
        out.writeShort(0)
        out.writeShort(0)

        // Leading and trailing dots are dropped, so "example.com." and "example.com" encode the
        // same way. "example.com" gives 7 "example" 3 "com" 0, and the packet is 12+13+4 = 29
        // bytes. An empty domain yields one empty label and fails the require.
        for (label in domain.trim('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            require(bytes.isNotEmpty() && bytes.size <= 63) { "Некорректная метка домена: $label" }
            out.writeByte(bytes.size)
            out.write(bytes)
        }
        // The zero-length root label ends QNAME. It is followed by QTYPE=1 (A) and QCLASS=1 (IN).
        out.writeByte(0)
        out.writeShort(1)
        out.writeShort(1)
        out.flush()
        return baos.toByteArray()
    }

    /**
     * Разбирает DNS-ответ: проверяет Transaction ID, QR-бит, RCODE и возвращает все
     * записи типа `A` класса `IN` из секции Answer. Бросает [IllegalArgumentException]
     * при любой структурной ошибке пакета.
     */
    fun parseDnsAResponsePacket(expectedTxId: Int, packet: ByteArray): List<String> {
        require(packet.size >= 12) { "DNS-пакет слишком короткий (${packet.size}" }

        fun u16(offset: Int): Int =
            ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

        val txId = u16(0)
        // The expected ID is masked the same way the builder masks it.
        require(txId == expectedTxId and 0xFFFF) {
            "Несовпадение DNS Transaction ID: ожидался $expectedTxId, получен $txId"
        }

        val flags = u16(2)
        require((flags and 0x8000) != 0) { "Пакет не является DNS-ответом (QR=0)" }
        // RCODE is the low four bits of the flags. Any non-zero value, such as 3 for NXDOMAIN, is
        // rejected before the counts are read.
        val rCode = flags and 0x0F
        require(rCode == 0) { "DNS сервер вернул код ошибки RCODE=$rCode" }

        val qdCount = u16(4)
        val anCount = u16(6)
        require(anCount > 0) { "DNS-ответ не содержит записей в секции Answer (ANCOUNT=0)" }

        var pos = 12
        // Each question is a name followed by 4 bytes of QTYPE and QCLASS.
        repeat(qdCount) {
            pos = skipDnsName(packet, pos) + 4
            require(pos <= packet.size) { "Повреждённая секция Question в DNS-пакете" }
        }

        val result = mutableListOf<String>()
        repeat(anCount) {
            pos = skipDnsName(packet, pos)
            // The fixed part of a resource record is 10 bytes: TYPE 2, CLASS 2, TTL 4 and RDLENGTH
            // 2, so RDLENGTH sits at pos+8.
            require(pos + 10 <= packet.size) { "Повреждённый заголовок Resource Record в DNS-пакете" }
            val type = u16(pos)
            val klass = u16(pos + 2)
            val rdLength = u16(pos + 8)
            pos += 10
            require(pos + rdLength <= packet.size) { "Выход за границы пакета при чтении RDATA" }
            // Only A/IN records with 4-byte RDATA are collected. Records such as CNAME are skipped
            // by their RDLENGTH.
            if (type == 1 && klass == 1 && rdLength == 4) {
                result += "${packet[pos].toInt() and 0xFF}.${packet[pos + 1].toInt() and 0xFF}.${packet[pos + 2].toInt() and 0xFF}.${packet[pos + 3].toInt() and 0xFF}"
            }
            pos += rdLength
        }
        return result
    }

    /**
     * Пропускает одно доменное имя DNS (последовательность label'ов или сжатый
     * указатель `0xC0`) и возвращает смещение следующего байта после него.
     */
    private fun skipDnsName(packet: ByteArray, startOffset: Int): Int {
        var offset = startOffset
        while (offset < packet.size) {
            val len = packet[offset].toInt() and 0xFF
            when {
                // A zero byte ends an uncompressed name, and the next field starts right after it.
                len == 0 -> return offset + 1
                (len and 0xC0) == 0xC0 -> {
                    require(offset + 1 < packet.size) { "Неполный сжатый указатель имени в DNS" }
                    return offset + 2
                }
                else -> offset += 1 + len
            }
        }
        throw IllegalArgumentException("Некорректное DNS-имя без завершающего нуля")
    }

    // ──────────────────────────────────────────────────────────────────
    // Строгая валидация IP — externally returned egress IP сохраняется только если по-настоящему валиден.
    // ──────────────────────────────────────────────────────────────────

    fun isValidIpAddress(candidate: String): Boolean {
        // Only this entry point trims. The IPv4 and IPv6 checks get the text as is.
        val text = candidate.trim()
        return isValidIpv4(text) || isValidIpv6(text)
    }

    fun isValidIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it in '0'..'9' } &&
                part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }

    // Structural IPv6 validation: at most one `::`, hex groups of up to four digits,
    // an optional trailing IPv4 part counted as two groups.
    fun isValidIpv6(value: String): Boolean {
        // A bracketed literal such as "[::1]" is checked without its brackets.
        val text = value.removeSurrounding("[", "]")
        if (text.isEmpty() || !text.contains(':')) return false

        val compressionIndex = text.indexOf("::")
        // The second search starts one past the first match, so ":::" is rejected as two
        // overlapping "::".
        if (compressionIndex >= 0 && text.indexOf("::", compressionIndex + 1) >= 0) return false

        val left = if (compressionIndex >= 0) text.substring(0, compressionIndex) else text
        // For "2001:db8::1", left is "2001:db8" and right is "1", giving three groups. For "::",
        // both are empty and no groups remain.
        val right = if (compressionIndex >= 0) text.substring(compressionIndex + 2) else ""
        val groups = buildList {
            if (left.isNotEmpty()) addAll(left.split(':'))
            if (compressionIndex >= 0 && right.isNotEmpty()) addAll(right.split(':'))
        }

        // An empty group comes from a single leading or trailing colon, as in ":1:2:3:4:5:6:7".
        if (groups.any { it.isEmpty() }) return false
        val endsWithIpv4 = groups.lastOrNull()?.contains('.') == true
        val hextets = if (endsWithIpv4) groups.dropLast(1) else groups
        // Only the last group may hold a dotted IPv4 part. A dot elsewhere fails the hex check
        // below.
        if (endsWithIpv4 && !isValidIpv4(groups.last())) return false

        if (hextets.any { part -> part.length !in 1..4 || part.any { it !in "0123456789abcdefABCDEF" } }) return false
        val explicitGroupCount = hextets.size + if (endsWithIpv4) 2 else 0
        return if (compressionIndex >= 0) explicitGroupCount < 8 else explicitGroupCount == 8
    }
}
