package com.telvono.app

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.LibrarySnapshot

/** Reads the saved servers from a library snapshot. */
internal suspend fun savedServers(snapshot: LibrarySnapshot): List<ServerConfig> =
    snapshot.data.servers()
