package com.telvono.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Backs up and resets the stored library off the main thread. */
internal suspend fun backupLibraryForRecovery(model: MainViewModel): String? =
    withContext(Dispatchers.IO) { model.repository.backupAndReset() }
