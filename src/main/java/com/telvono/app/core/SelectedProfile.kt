package com.telvono.app.core

/** Выбранный профиль: содержимое плюс, импортирован ли он из QR-кода. */
data class SelectedProfile(val content: String, val fromQr: Boolean)
