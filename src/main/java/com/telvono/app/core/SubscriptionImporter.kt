/*
 * Turns pasted or opened text into a list of servers or a typed error. The text is first
 * classified by LinkRecognizer. An http(s) subscription link is fetched through
 * SubscriptionDownloader and its body is classified again, while any other text maps straight to a
 * result. importUrl converts a DownloadException into ImportResult.Error, whereas
 * subscriptionAddress lets it propagate to its caller.
 */
package com.telvono.app.core

import com.telvono.app.core.model.ImportFailure
import com.telvono.app.core.model.Recognition
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.net.SubscriptionDeviceId
import com.telvono.app.core.net.SubscriptionDownloader
import com.telvono.app.core.net.SubscriptionNetwork

/**
 * Конвейер импорта вставленной/открытой ссылки: распознать тип,
 * загрузить подписку через [SubscriptionDownloader], если это http(s)-ссылка, затем отдать
 * полученное содержимое обратно [LinkRecognizer] на извлечение серверов.
 */
object SubscriptionImporter {
    /**
     * Результат попытки импорта. [Servers] держит что разобралось плюс предупреждения об
     * однострочных ссылках, которые были пропущены. [sourceUrl] — исходная http(s)-ссылка
     * подписки, иначе null для прямого импорта ссылок серверов.
     */
    sealed class ImportResult {
        /**
         * sourceUrl is null for servers pasted directly; otherwise it is the url argument given to
         * importUrl.
         */
        data class Servers(
            val servers: List<ServerConfig>,
            val warnings: List<String>,
            val sourceUrl: String?,
        ) : ImportResult()

        /**
         * httpCode stays null except when the error comes from a caught DownloadException, which
         * supplies its own code.
         */
        data class Error(val problem: ImportFailure, val httpCode: Int? = null) : ImportResult()
    }

    /**
     * Only a recognized subscription URL touches the network. For example, a pasted list of server
     * links becomes Servers with sourceUrl null and makes no download.
     */
    fun import(
        raw: String,
        cancellation: DownloadCancellation? = null,
        overallTimeoutMs: Long = 45_000,
        deviceId: SubscriptionDeviceId? = null,
        network: SubscriptionNetwork = SubscriptionNetwork.publicHttps,
    ): ImportResult = when (val recognized = LinkRecognizer.recognize(raw)) {
        is Recognition.SubscriptionUrl ->
            importUrl(recognized.url, cancellation, overallTimeoutMs, deviceId, network)
        is Recognition.Servers -> ImportResult.Servers(recognized.servers, recognized.warnings, null)
        is Recognition.Empty -> ImportResult.Error(ImportFailure.EMPTY)
        is Recognition.ProviderUnsupported -> ImportResult.Error(ImportFailure.PROVIDER_UNSUPPORTED)
        is Recognition.LimitExceeded -> ImportResult.Error(ImportFailure.TOO_LARGE)
        is Recognition.Unknown -> ImportResult.Error(ImportFailure.UNSUPPORTED)
    }

    /**
     * Возвращает проверенный HTTPS-адрес подписки из [raw] или бросает
     * [SubscriptionDownloader.DownloadException] с [ImportFailure.INVALID_URL].
     */
    internal fun subscriptionAddress(raw: String): String {
        val url = (LinkRecognizer.recognize(raw) as? Recognition.SubscriptionUrl)?.url
            ?: throw SubscriptionDownloader.DownloadException(ImportFailure.INVALID_URL)
        // Nothing here catches this check, so a recognized URL that fails it also ends in an
        // exception rather than a return value.
        SubscriptionDownloader.checkHttpsSource(url)
        return url
    }

    fun importUrl(
        url: String,
        cancellation: DownloadCancellation? = null,
        overallTimeoutMs: Long = 45_000,
        deviceId: SubscriptionDeviceId? = null,
        network: SubscriptionNetwork = SubscriptionNetwork.publicHttps,
    ): ImportResult {
        val downloaded = try {
            SubscriptionDownloader.download(
                url,
                cancellation = cancellation,
                overallTimeoutMs = overallTimeoutMs,
                deviceId = deviceId,
                network = network,
            )
        } catch (e: SubscriptionDownloader.DownloadException) {
            // Only DownloadException is converted here; any other exception from the download
            // propagates to the caller.
            return ImportResult.Error(e.problem, e.httpCode)
        }
        // The body is classified only once. If it is itself a subscription URL or is empty, the
        // else branch reports UNSUPPORTED, so a chain of subscription links is never followed.
        return when (val recognized = LinkRecognizer.recognize(downloaded.content)) {
            is Recognition.Servers -> ImportResult.Servers(recognized.servers, recognized.warnings, url)
            is Recognition.ProviderUnsupported -> ImportResult.Error(ImportFailure.PROVIDER_UNSUPPORTED)
            is Recognition.LimitExceeded -> ImportResult.Error(ImportFailure.TOO_LARGE)
            else -> ImportResult.Error(ImportFailure.UNSUPPORTED)
        }
    }
}
