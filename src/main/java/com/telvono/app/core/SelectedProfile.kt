package com.telvono.app.core

/** Выбранный профиль: содержимое плюс, импортирован ли он из QR-кода. */
internal data class SelectedProfile(val content: String, val fromQr: Boolean)
