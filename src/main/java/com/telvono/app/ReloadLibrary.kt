/*
 * Reloads the library snapshot from the view model's repository and returns it unchanged.
 */
package com.telvono.app

import com.telvono.app.core.storage.LibrarySnapshot

internal suspend fun reloadLibrary(model: MainViewModel): LibrarySnapshot = model.repository.reload()
