package com.telvono.app.ui

/**
 * Camera states while scanning a QR code; visible only in this file.
 */
private enum class QrCameraStatus { Opening, Ready, Unavailable }
