package com.telvono.app.core.model

/**
 * Распаршенный серверный конфиг.
 */
data class ServerConfig(
    val protocol: String,
    val remark: String,
    val host: String,
    val port: Int,
    val userId: String?,
    val params: Map<String, String>,
    val rawUri: String,
)
