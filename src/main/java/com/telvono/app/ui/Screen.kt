package com.telvono.app.ui

/**
 * The app's screens, navigable from here; visible only in this file.
 */
private enum class Screen { Home, Add, Routes, Settings, AppExclusions }
