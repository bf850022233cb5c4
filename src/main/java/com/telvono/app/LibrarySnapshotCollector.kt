/*
 * Forwards every emitted library snapshot to the view model's publishLibrary, so collecting a flow
 * publishes each one.
 */
package com.telvono.app

import com.telvono.app.core.storage.LibrarySnapshot

import kotlinx.coroutines.flow.FlowCollector

private class LibrarySnapshotCollector(
    private val model: MainViewModel,
) : FlowCollector<LibrarySnapshot> {
    override suspend fun emit(value: LibrarySnapshot) {
        model.publishLibrary(value)
    }
}
