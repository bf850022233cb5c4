/*
 * Wraps a ServerStore so that each store access runs under one lock and each result is pushed into
 * a StateFlow of LibrarySnapshot values. Two counters let callers detect stale work. A per-source
 * version is bumped whenever a change touches that subscription URL, and an epoch is bumped on
 * reset. merge checks caller expectations against both and returns null without writing when they
 * differ. Any IOException publishes a failed snapshot that keeps the last data and is then
 * rethrown.
 */
package com.telvono.app.core.storage

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LibraryRepository(private val store: ServerStore) : SubscriptionCatalog {
    companion object {
        @Volatile private var instance: LibraryRepository? = null
        /**
         * Double-checked creation gives one shared instance per process, and applicationContext
         * keeps it from holding a shorter-lived Context.
         */
        fun get(context: Context): LibraryRepository = instance ?: synchronized(this) {
            instance ?: LibraryRepository(
                ServerStore(
                    File(context.applicationContext.filesDir, "telvono-store.json"),
                    AndroidProfileCipher(),
                )
            ).also { instance = it }
        }
    }

    private val mutationLock = Any()
    /**
     * Change counter for each subscription URL; an absent entry reads as 0, and only
     * backupAndReset clears the map.
     */
    private val sourceVersions = mutableMapOf<String, Long>()
    /**
     * Raised only by backupAndReset and copied into each published snapshot.
     */
    private var epoch = 0L
    private val mutableSnapshot = MutableStateFlow(LibrarySnapshot())
    val snapshot: StateFlow<LibrarySnapshot> =
        mutableSnapshot.asStateFlow()

    fun currentEpoch(): Long = synchronized(mutationLock) { epoch }
    fun sourceVersion(url: String): Long = synchronized(mutationLock) { sourceVersions[url] ?: 0L }

    override fun load(): StoredData = synchronized(mutationLock) {
        try {
            store.load().also { publishLocked(it) }
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    /**
     * Never throws for I/O, because a failed load has already published a loadFailed snapshot,
     * which is what gets returned.
     */
    fun reload(): LibrarySnapshot {
        try {
            load()
        } catch (_: IOException) {
            // Snapshot already carries the failed state.
        }
        return snapshot.value
    }

    fun merge(
        uris: List<String>,
        source: String?,
        name: String,
        now: Long,
        expectedSourceVersion: Long?,
        expectedEpoch: Long,
        preserveExistingServers: Boolean = false,
        requireExistingSource: Boolean = false,
    ): StoredData? { return synchronized(mutationLock) {
            // Stale-caller guard: if sourceVersion("u") was 3 when the caller read it and a
            // replace has since made it 4, nothing is written and null comes back. A null source
            // or a null expectation skips the version check.
            if (epoch != expectedEpoch) return null
            if (source != null && expectedSourceVersion != null && (sourceVersions[source] ?: 0L) != expectedSourceVersion) return null
            // Rereads the store so that a merge aimed at a subscription that no longer exists
            // returns null instead of writing.
            if (requireExistingSource) {
                if (source == null) return null
                val current = try {
                    store.load()
                } catch (error: IOException) {
                    publishErrorLocked()
                    throw error
                }
                if (current.subscriptions.none { it.url == source }) return null
            }
            try {
                store.merge(uris, source, name, now, preserveExistingServers).also {
                    if (source != null) markSourceChangedLocked(source)
                    publishLocked(it)
                }
            } catch (error: IOException) {
                publishErrorLocked()
                throw error
            }
    } }

    override fun replaceSubscriptionServers(
        expected: StoredSubscription,
        uris: List<String>,
        now: Long,
    ): StoredData? = synchronized(mutationLock) {
        try {
            // Null from the store means expected no longer matches, so no version is bumped and
            // nothing is published.
            store.replaceSubscriptionServers(expected, uris, now)?.also {
                markSourceChangedLocked(expected.url)
                publishLocked(it)
            }
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    internal fun changeSubscriptionUrl(
        oldUrl: String,
        newUrl: String,
        expectedSubscription: StoredSubscription? = null,
    ): SubscriptionUrlChange = synchronized(mutationLock) {
        try {
            val (result, data) = store.changeSubscriptionUrl(oldUrl, newUrl, expectedSubscription)
            // Both URLs are bumped so pending work keyed by either one fails its version check;
            // any other result publishes nothing.
            if (result == SubscriptionUrlChange.CHANGED) {
                markSourceChangedLocked(oldUrl)
                markSourceChangedLocked(newUrl)
                publishLocked(data)
            }
            result
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    fun removeSubscription(url: String): StoredData = synchronized(mutationLock) {
        try {
            // Loaded first so that the version is bumped only when the removal actually changed
            // the data.
            val previous = store.load()
            val result = store.removeSubscription(url)
            if (result != previous) markSourceChangedLocked(url)
            publishLocked(result)
            result
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    fun removeManualServer(uri: String): StoredData = synchronized(mutationLock) {
        try {
            store.removeManualServer(uri).also { publishLocked(it) }
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    fun backupAndReset(): String? = synchronized(mutationLock) {
        try {
            // The epoch bump, version reset and empty snapshot happen even when no backup name is
            // returned.
            store.backupAndReset()?.name.also {
                epoch += 1
                sourceVersions.clear()
                publishLocked(StoredData())
            }
        } catch (error: IOException) {
            publishErrorLocked()
            throw error
        }
    }

    private fun markSourceChangedLocked(url: String) {
        sourceVersions[url] = (sourceVersions[url] ?: 0L) + 1L
    }

    private fun publishLocked(data: StoredData, failed: Boolean = false) {
        val current = mutableSnapshot.value
        // Skips publishing when nothing observable changed; otherwise revision grows by one, so 5
        // becomes 6.
        if (current.loaded && current.data == data && current.loadFailed == failed && current.epoch == epoch) return
        mutableSnapshot.value = LibrarySnapshot(data, current.revision + 1, true, failed, epoch)
    }

    private fun publishErrorLocked() {
        val current = mutableSnapshot.value
        // Keeps the last data but always raises revision, so repeated failures still produce a new
        // value.
        mutableSnapshot.value = current.copy(revision = current.revision + 1, loaded = true, loadFailed = true, epoch = epoch)
    }
}
