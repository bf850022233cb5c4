package com.telvono.app.ui

/**
 * The app's screens, navigable from here.
 */
internal enum class Screen { Home, Add, Routes, Settings, AppExclusions }
