/*
 * Stores subscriptions and manually added server URIs as one versioned JSON document, which passes
 * through a ProfileCipher on every read and write. Each operation holds a lock shared by all
 * instances. It reloads the file, builds a changed copy of StoredData and writes the whole
 * document back, so updates in one process never interleave. Writes go to a synced temporary file
 * that is then moved over the target. Version 1 documents are read into the version 2 shape and
 * rewritten on the next write.
 */
package com.telvono.app.core.storage

import com.telvono.app.vpn.RoutePlan
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class ServerStore(
    private val file: File,
    private val cipher: ProfileCipher = PlaintextProfileCipher,
) : SubscriptionCatalog {
    /**
     * A missing file yields empty data. A wrong JSON type or missing key throws ClassCastException
     * or NoSuchElementException, which the catch below turns into IOException.
     */
    override fun load(): StoredData = synchronized(lock) {
        if (!file.exists()) return StoredData()
        val raw = file.readBytes()
        val decrypted = cipher.decrypt(raw)
        val data = try {
            val source = decrypted.toString(Charsets.UTF_8)
            val root = (Json.parse(source) as Json.Value.Obj).fields
            val version = (root.getValue("version") as Json.Value.Num).value
            // JSON numbers arrive as doubles, so the version is compared as 1.0 or 2.0.
            if (version != 1.0 && version != 2.0) throw IOException("Unsupported profile store version")
            val subscriptions = (root.getValue("subscriptions") as Json.Value.Arr).items.map { item ->
                val fields = (item as Json.Value.Obj).fields
                StoredSubscription(
                    url = (fields.getValue("url") as Json.Value.Str).value,
                    name = (fields.getValue("name") as Json.Value.Str).value,
                    addedAtMs = (fields.getValue("addedAtMs") as Json.Value.Num).value.toLong(),
                    updatedAtMs = (fields.getValue("updatedAtMs") as Json.Value.Num).value.toLong(),
                    // Version 1 stores kept all server URIs at the top level.
                    serverUris = if (version == 1.0) emptyList() else fields.strings("serverUris"),
                    routeId = (fields["routeId"] as Json.Value.Str?)?.value ?: RoutePlan.profileId(
                        (fields.getValue("url") as Json.Value.Str).value,
                    ),
                    linkRevision = (fields["linkRevision"] as Json.Value.Num?)?.value?.toLong() ?: 0L,
                )
            }
            // In version 1 the top-level serverUris become the manual list.
            StoredData(subscriptions, root.strings(if (version == 1.0) "serverUris" else "manualUris"))
        } catch (failure: RuntimeException) {
            throw IOException("Unreadable profile store", failure)
        }
        // Runs after parsing succeeds, so the bytes are re-encoded in the current cipher format
        // and version 2 layout. The nested write is allowed because synchronized is reentrant.
        if (cipher.requiresUpgrade(raw)) write(data)
        return data
    }

    /**
     * A null source merges into the manual list, keeping the first occurrence of each URI: [a,b]
     * plus [b,c] gives [a,b,c]. A non-null source creates or replaces that subscription's server
     * list. Empty uris throw IllegalArgumentException.
     */
    fun merge(
        uris: List<String>,
        source: String?,
        name: String,
        now: Long,
        preserveExistingServers: Boolean = false,
    ): StoredData = synchronized(lock) {
        require(uris.isNotEmpty())
        val current = load()
        val next = if (source == null) {
            current.copy(manualUris = (current.manualUris + uris).distinct())
        } else {
            val subscriptions = current.subscriptions.toMutableList()
            val index = subscriptions.indexOfFirst { it.url == source }
            if (index < 0) {
                // A new subscription gets equal added and updated times and a random routeId.
                subscriptions += StoredSubscription(source, name, now, now, uris.distinct(), UUID.randomUUID().toString())
            } else {
                val previous = subscriptions[index]
                // Throws before anything is written, so the stored servers are kept.
                if (preserveExistingServers && omitsStoredServers(previous.serverUris, uris)) {
                    throw PartialSubscriptionUpdateException()
                }
                // Only the timestamp and servers change. The name argument is ignored for an
                // existing subscription.
                subscriptions[index] = previous.copy(updatedAtMs = now, serverUris = uris.distinct())
            }
            current.copy(subscriptions = subscriptions)
        }
        write(next)
        next
    }

    /**
     * Acts as a compare-and-set: indexOf uses data-class equality, so if any field changed since
     * the caller read expected, nothing is written and null is returned.
     */
    override fun replaceSubscriptionServers(
        expected: StoredSubscription,
        uris: List<String>,
        now: Long,
    ): StoredData? = synchronized(lock) {
        require(uris.isNotEmpty())
        val current = load()
        val index = current.subscriptions.indexOf(expected)
        if (index < 0) return@synchronized null

        val subscriptions = current.subscriptions.toMutableList()
        subscriptions[index] = subscriptions[index].copy(updatedAtMs = now, serverUris = uris.distinct())
        val next = current.copy(subscriptions = subscriptions)
        write(next)
        next
    }

    /**
     * Checks run in this order: URL missing, then caller's view outdated (also MISSING), then
     * no-op, then target URL taken, then the change. Only the last one writes.
     */
    internal fun changeSubscriptionUrl(
        oldUrl: String,
        newUrl: String,
        expectedSubscription: StoredSubscription? = null,
    ): Pair<SubscriptionUrlChange, StoredData> = synchronized(lock) {
        val current = load()
        val subscriptions = current.subscriptions.toMutableList()
        val index = subscriptions.indexOfFirst { it.url == oldUrl }
        if (index < 0) return@synchronized SubscriptionUrlChange.MISSING to current
        val subscription = subscriptions[index]
        if (expectedSubscription != null && (
            expectedSubscription.url != oldUrl ||
                expectedSubscription.routeId != subscription.routeId ||
                expectedSubscription.linkRevision != subscription.linkRevision
            )
        ) {
            return@synchronized SubscriptionUrlChange.MISSING to current
        }
        if (oldUrl == newUrl) return@synchronized SubscriptionUrlChange.UNCHANGED to current
        if (subscriptions.any { it.url == newUrl }) {
            return@synchronized SubscriptionUrlChange.DUPLICATE to current
        }
        // Raising linkRevision (3 becomes 4) makes any earlier-read expectedSubscription fail the
        // check above.
        subscriptions[index] = subscription.copy(url = newUrl, linkRevision = subscription.linkRevision + 1)
        val next = current.copy(subscriptions = subscriptions)
        write(next)
        SubscriptionUrlChange.CHANGED to next
    }

    /**
     * Rewrites the file even when no subscription has this URL.
     */
    fun removeSubscription(url: String): StoredData = synchronized(lock) {
        val current = load()
        val next = current.copy(subscriptions = current.subscriptions.filterNot { it.url == url })
        write(next)
        next
    }

    fun removeManualServer(uri: String): StoredData = synchronized(lock) {
        val current = load()
        // List minus removes only the first matching entry.
        val next = current.copy(manualUris = current.manualUris - uri)
        write(next)
        next
    }

    /**
     * Copies the raw bytes without parsing, so an unreadable store is kept. It then always writes
     * an empty store, and returns null when there was no file to back up.
     */
    fun backupAndReset(): File? = synchronized(lock) {
        val backup = if (file.exists()) {
            val raw = file.readBytes()
            // Bytes the cipher reports as needing an upgrade are encrypted before backup.
            val stable = if (cipher.requiresUpgrade(raw)) cipher.encrypt(raw) else raw
            val parent = file.absoluteFile.parentFile ?: throw IOException("Missing profile directory")
            File(parent, "${file.name}.recovery-${System.currentTimeMillis()}.bak").also { destination ->
                val temporary = File.createTempFile(".recovery-", ".tmp", parent)
                try {
                    FileOutputStream(temporary).use { output ->
                        output.write(stable)
                        output.fd.sync()
                    }
                    Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move this finds nothing to delete. After a failure it
                    // removes the partial temporary file.
                    temporary.delete()
                }
            }
        } else {
            null
        }
        write(StoredData())
        backup
    }

    /**
     * Always writes version 2, including routeId and linkRevision, so files loaded from version 1
     * are converted here.
     */
    private fun write(data: StoredData) {
        val root = Json.Value.Obj(
            linkedMapOf(
                "version" to Json.Value.Num(2.0),
                "subscriptions" to Json.Value.Arr(
                    data.subscriptions.map { subscription ->
                        Json.Value.Obj(
                            linkedMapOf(
                                "url" to Json.Value.Str(subscription.url),
                                "routeId" to Json.Value.Str(subscription.routeId),
                                "linkRevision" to Json.Value.Num(subscription.linkRevision.toDouble()),
                                "name" to Json.Value.Str(subscription.name),
                                "addedAtMs" to Json.Value.Num(subscription.addedAtMs.toDouble()),
                                "updatedAtMs" to Json.Value.Num(subscription.updatedAtMs.toDouble()),
                                "serverUris" to subscription.serverUris.stringArray(),
                            ),
                        )
                    },
                ),
                "manualUris" to data.manualUris.stringArray(),
            ),
        )
        val parent = file.absoluteFile.parentFile ?: throw IOException("Missing profile directory")
        // Creates a missing directory so a first write can succeed.
        Files.createDirectories(parent.toPath())
        val temporary = File.createTempFile(".profiles-", ".tmp", parent)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(cipher.encrypt(Json.write(root).toByteArray(Charsets.UTF_8)))
                // Flushes the content to disk before the move, so the target never exposes a
                // partly written file.
                output.fd.sync()
            }
            // REPLACE_EXISTING lets the new document replace the old one in a single move.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            temporary.delete()
        }
    }

    /**
     * A missing key or a non-string item throws, and load wraps that in IOException.
     */
    private fun Map<String, Json.Value>.strings(key: String): List<String> =
        (getValue(key) as Json.Value.Arr).items.map { (it as Json.Value.Str).value }

    private fun List<String>.stringArray(): Json.Value.Arr = Json.Value.Arr(map(Json.Value::Str))

    private companion object {
        // Held in the companion, so the lock is shared by every ServerStore, even across different
        // files.
        val lock = Any()
    }
}
