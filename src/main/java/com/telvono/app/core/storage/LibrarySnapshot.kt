/*
 * Immutable view of the stored data, with its revision, load status and reset epoch.
 */
package com.telvono.app.core.storage

data class LibrarySnapshot(
    val data: StoredData = StoredData(),
    val revision: Long = 0,
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val epoch: Long = 0,
)
