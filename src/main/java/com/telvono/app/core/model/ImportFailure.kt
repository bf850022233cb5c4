/*
 * Failure kinds an import can report; DownloadCancellation throws TIMEOUT when its download
 * expires.
 */
package com.telvono.app.core.model

enum class ImportFailure {
    EMPTY,
    UNSUPPORTED,
    PROVIDER_UNSUPPORTED,
    INVALID_URL,
    INSECURE_URL,
    REDIRECT,
    INSECURE_REDIRECT,
    TOO_LARGE,
    EMPTY_RESPONSE,
    DEVICE_LIMIT,
    NETWORK,
    PROXY_REQUIRED,
    TIMEOUT,
    HTTP,
}
