package com.telvono.app.core.model

/** Классификация входа: это готовые node/подписка, внешний провайдер или мусор. */
sealed class Recognition {
    /** Готовые серверы. warnings — некритичные предупреждения. */
    data class Servers(val servers: List<ServerConfig>, val warnings: List<String>) : Recognition()

    /** URL подписки. */
    data class SubscriptionUrl(val url: String) : Recognition()

    /**
     * Singleton with no payload; match it with `is` or ==.
     */
    object ProviderUnsupported : Recognition()
    object Empty : Recognition()

    /** Нераспознанный вход с причиной. */
    data class Unknown(val reason: String) : Recognition()

    /** Превышен лимит; reason — причина. */
    data class LimitExceeded(val reason: String) : Recognition()
}
