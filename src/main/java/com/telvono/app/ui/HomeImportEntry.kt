/*
 * Enumerates three ways an import can be started from home.
 */
package com.telvono.app.ui

enum class HomeImportEntry {
    Default,
    Clipboard,
    QrCamera,
}
