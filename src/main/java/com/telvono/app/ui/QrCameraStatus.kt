package com.telvono.app.ui

/**
 * Camera states while scanning a QR code.
 */
internal enum class QrCameraStatus { Opening, Ready, Unavailable }
