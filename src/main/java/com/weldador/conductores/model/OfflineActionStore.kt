/*
 * Keeps a durable, ordered queue of portal actions that still have to be sent, together with the
 * photos they carry. enqueue moves base64 photos into private files, stores the rest of the
 * payload in one JSON file, and asks OfflineSyncScheduler to run. The due* methods hand out the
 * oldest eligible actions. materializePayload puts the photos back into the payload, and
 * markFailed, markServerConfirmed and remove record the result. Each call reads the queue from
 * disk again and writes it back whole. Writes hold both the instance monitor and
 * GLOBAL_QUEUE_LOCK, so several store instances never interleave their changes.
 */
package com.weldador.conductores.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AtomicFile
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.weldador.conductores.sync.OfflineSyncScheduler
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Persistencia transaccional de acciones operativas pendientes.
 *
 * La cola se serializa en un único archivo JSON mediante [AtomicFile], de modo
 * que un corte de energía durante la escritura no corrompa todos los pendientes.
 * Las fotografías se almacenan como archivos privados aparte de la cola.
 */
class OfflineActionStore(context: Context) {
    /**
     * Only the application context is kept, whatever context is passed in, so the store never
     * holds a shorter-lived component.
     */
    val context: Context = context.applicationContext
    private val appContext = this.context
    private val gson = Gson()
    /**
     * The directories are created at construction, and the result of mkdirs is ignored.
     */
    private val rootDir = File(appContext.filesDir, "offline_actions").apply { mkdirs() }
    private val mediaDir = File(rootDir, "media").apply { mkdirs() }
    private val queueFile = File(rootDir, "queue.json")
    /**
     * AtomicFile keeps a ".bak" copy while a write is in progress, which is why allMutable also
     * checks for that file.
     */
    private val atomicQueue = AtomicFile(queueFile)
    private val prefsLegacy = appContext.getSharedPreferences("portal_conductores_offline_queue", Context.MODE_PRIVATE)
    private val sessionStore = AppSessionStore(appContext)
    private val ownerAuth = OfflineOwnerAuthStore(appContext)
    /**
     * The same list type is used for the file queue and for the legacy SharedPreferences JSON.
     */
    private val listType = object : TypeToken<List<PendingPortalAction>>() {}.type

    /**
     * Migration runs before the cleanup, so photos named by migrated actions count as referenced
     * and are not treated as orphans.
     */
    init {
        synchronized(GLOBAL_QUEUE_LOCK) {
            migrateLegacyQueueIfNeeded()
            cleanupOrphanMedia()
        }
    }

    /**
     * Returns the event id that now represents the action. That is the given id if it is already
     * queued, or the id of an earlier unconfirmed mark for the same route and reference.
     */
    @Synchronized
    fun enqueue(endpoint: String, payload: Map<String, Any?>, eventId: String = newEventId(endpoint)): String = synchronized(GLOBAL_QUEUE_LOCK) {
        val current = allMutable()
        // Re-enqueuing the same event id leaves the queue untouched.
        if (current.any { it.device_event_id == eventId }) return eventId
        val cleanPath = endpoint.trim()

        // Idempotencia de negocio: una referencia solo puede tener una única
        // acción de marcado pendiente en una misma ruta.
        val routeId = payload["ruta_id"].intValue()
        val documentoRef = payload["documento_ref"]?.toString()?.trim().orEmpty()
        // For example, a path "api/appconductor/marcar" with ruta_id 12 and documento_ref "F-1"
        // matches a pending action whose ref is "f-1", and that action's id is returned.
        val isMark = cleanPath.lowercase().endsWith("/marcar") || cleanPath.lowercase().endsWith("appconductor/marcar")
        if (routeId > 0 && documentoRef.isNotBlank() && isMark) {
            val existing = current.firstOrNull {
                !it.server_confirmed &&
                it.path.lowercase().endsWith("marcar") &&
                it.payload["ruta_id"].intValue() == routeId &&
                it.payload["documento_ref"]?.toString()?.trim()?.equals(documentoRef, ignoreCase = true) == true
            }
            if (existing != null) return existing.device_event_id
        }

        val cleanPayload = LinkedHashMap<String, Any?>(payload)
        // A Number is used as-is, and a numeric string such as "12345" is parsed. Anything else
        // falls back to the current time.
        val capturedAtMs = when (val captured = payload["device_captured_at_ms"]) {
            is Number -> captured.toLong()
            null -> System.currentTimeMillis()
            else -> captured.toString().toLongOrNull() ?: System.currentTimeMillis()
        }
        val ownerDoc = sessionStore.conductorDocumento.trim()
        // Credentials are remembered only when a driver document is known, and any failure there
        // does not block the enqueue.
        sessionStore.getStoredCredentials()?.takeIf { ownerDoc.isNotBlank() }?.let { runCatching { ownerAuth.remember(ownerDoc, it) } }
        cleanPayload["device_event_id"] = eventId
        // putIfAbsent keeps a caller-supplied value in its original type, even when that value was
        // a string parsed above.
        cleanPayload.putIfAbsent("device_captured_at_ms", capturedAtMs)
        val photos = LinkedHashMap<String, String>()
        val created = ArrayList<File>()
        // If decoding, writing a photo or saving the queue fails, the photos already written are
        // deleted. The queue on disk is unchanged because save never completed.
        try {
            extractPhoto(cleanPayload, "foto_factura_base64", eventId, "factura", photos, created)
            extractPhoto(cleanPayload, "foto_fachada_base64", eventId, "fachada", photos, created)
            current.add(
                PendingPortalAction(
                    device_event_id = eventId,
                    path = cleanPath,
                    payload = cleanPayload,
                    photo_files = photos,
                    created_at_ms = capturedAtMs,
                    next_attempt_at_ms = 0L,
                    attempts = 0,
                    owner_conductor_doc = ownerDoc
                )
            )
            save(current)
        } catch (e: Throwable) {
            created.forEach { runCatching { it.delete() } }
            throw e
        }
        // Scheduling happens only after the queue is committed, and a scheduling failure does not
        // undo the enqueue.
        runCatching { OfflineSyncScheduler.schedule(appContext) }
        return eventId
    }

    @Synchronized
    fun all(): List<PendingPortalAction> = allMutable().sortedBy { it.created_at_ms }

    @Synchronized
    fun due(nowMs: Long = System.currentTimeMillis(), limit: Int = 5): List<PendingPortalAction> {
        val list = all()
        if (list.isEmpty()) return emptyList()
        if (list.first().server_confirmed || list.first().next_attempt_at_ms > nowMs) return emptyList()
        val result = ArrayList<PendingPortalAction>()
        for (item in list) {
            if (result.size >= limit) break
            if (item.server_confirmed) break
            if (item.next_attempt_at_ms > nowMs) break
            result.add(item)
        }
        return result
    }

    /**
     * Devuelve pendientes elegibles exclusivamente para un documento Conductores.
     */
    @Synchronized
    fun dueForOwner(ownerDoc: String, nowMs: Long = System.currentTimeMillis(), limit: Int = 5): List<PendingPortalAction> {
        // Filtering by owner first means another driver's blocked actions do not hold this driver
        // back.
        val list = all().filter { it.owner_conductor_doc == ownerDoc }
        if (list.isEmpty()) return emptyList()
        if (list.first().server_confirmed || list.first().next_attempt_at_ms > nowMs) return emptyList()
        val result = ArrayList<PendingPortalAction>()
        for (item in list) {
            if (result.size >= limit) break
            if (item.server_confirmed) break
            if (item.next_attempt_at_ms > nowMs) break
            result.add(item)
        }
        return result
    }

    /**
     * Conserva el orden histórico de la cola pero limita los pendientes a una
     * sola ruta del conductor.
     */
    @Synchronized
    fun dueForOwnerRoute(
        ownerDoc: String,
        routeId: Int,
        nowMs: Long = System.currentTimeMillis(),
        limit: Int = 5
    ): List<PendingPortalAction> {
        // A non-positive route or limit returns nothing without reading the queue.
        if (routeId <= 0 || limit <= 0) return emptyList()
        val list = all().filter {
            it.owner_conductor_doc == ownerDoc && it.payload["ruta_id"].intValue() == routeId
        }
        if (list.isEmpty()) return emptyList()
        if (list.first().server_confirmed || list.first().next_attempt_at_ms > nowMs) return emptyList()
        val result = ArrayList<PendingPortalAction>()
        for (item in list) {
            if (result.size >= limit) break
            if (item.server_confirmed) break
            if (item.next_attempt_at_ms > nowMs) break
            result.add(item)
        }
        return result
    }

    /**
     * Only positive route ids are kept, and confirmed actions are still counted as pending.
     */
    @Synchronized fun routeIdsPendingForOwner(ownerDoc: String): Set<Int> =
        all().filter { it.owner_conductor_doc == ownerDoc }.mapNotNull { it.payload["ruta_id"].intValue().takeIf { id -> id > 0 } }.toSet()

    @Synchronized fun hasPendingForOwner(ownerDoc: String): Boolean =
        ownerDoc.isNotBlank() && all().any { it.owner_conductor_doc == ownerDoc }

    /**
     * True when some queued action belongs to a driver for whom credentials were stored at enqueue
     * time.
     */
    @Synchronized
    fun hasRecoverableOwnerActions(): Boolean =
        all().any { !it.owner_conductor_doc.isNullOrBlank() && ownerAuth.get(it.owner_conductor_doc) != null }

    @Synchronized fun routeIdsPending(): Set<Int> =
        all().mapNotNull { it.payload["ruta_id"].intValue().takeIf { id -> id > 0 } }.toSet()

    @Synchronized fun hasPendingForRoute(routeId: Int): Boolean =
        routeId > 0 && all().any { it.payload["ruta_id"].intValue() == routeId }

    @Synchronized
    fun markServerConfirmed(eventId: String): Unit = synchronized(GLOBAL_QUEUE_LOCK) {
        val current = allMutable()
        val index = current.indexOfFirst { it.device_event_id == eventId }
        if (index < 0) return
        // The confirmed action stays in the queue with no wait until
        // removeServerConfirmedForRoutes deletes it. Until then it blocks the due* methods.
        current[index] = current[index].copy(server_confirmed = true, next_attempt_at_ms = 0L)
        save(current)
    }

    @Synchronized
    fun removeServerConfirmedForRoutes(routeIds: Set<Int>): Int = synchronized(GLOBAL_QUEUE_LOCK) {
        if (routeIds.isEmpty()) return 0
        val all = allMutable()
        val removed = all.filter {
            it.server_confirmed && routeIds.contains(it.payload["ruta_id"].intValue())
        }
        if (removed.isEmpty()) return 0
        val removedIds = removed.map { it.device_event_id }.toSet()
        save(all.filterNot { it.device_event_id in removedIds }.toMutableList())
        removed.forEach { action ->
            action.photo_files.values.forEach { runCatching { resolveMediaFile(it).delete() } }
        }
        ownerAuth.prune(allMutable().mapNotNull { it.owner_conductor_doc }.filter(String::isNotBlank).toSet())
        removed.size
    }

    @Synchronized
    @Throws(IOException::class)
    fun materializePayload(action: PendingPortalAction): Map<String, Any?> {
        val payload = LinkedHashMap<String, Any?>(action.payload)
        action.photo_files.forEach { (field, relativePath) ->
            val file = resolveMediaFile(relativePath)
            // check throws IllegalStateException when a photo is missing or empty, so nothing
            // incomplete is sent and the action stays queued.
            check(file.isFile && file.length() > 0L) { "Falta un soporte fotográfico pendiente. La acción se conservará para evitar enviar datos incompletos." }
            payload[field] = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        }
        // The queued id always wins over any device_event_id left in the stored payload.
        payload["device_event_id"] = action.device_event_id
        return payload
    }

    @Synchronized
    fun remove(eventId: String): Unit = synchronized(GLOBAL_QUEUE_LOCK) {
        val current = allMutable()
        val victim = current.firstOrNull { it.device_event_id == eventId }
        save(current.filterNot { it.device_event_id == eventId }.toMutableList())
        victim?.photo_files?.values?.forEach { runCatching { resolveMediaFile(it).delete() } }
        // Se descartan las credenciales de conductores que ya no tienen pendientes.
        ownerAuth.prune(allMutable().mapNotNull { it.owner_conductor_doc }.filter(String::isNotBlank).toSet())
    }

    @Synchronized
    fun markFailed(eventId: String, maxBackoffMs: Long = 5 * 60_000L): Unit = synchronized(GLOBAL_QUEUE_LOCK) {
        val now = System.currentTimeMillis()
        val current = allMutable()
        val index = current.indexOfFirst { it.device_event_id == eventId }
        if (index < 0) return
        val item = current[index]
        val attempts = item.attempts + 1
        val backoff = when (attempts) {
            1 -> 30_000L
            2 -> 60_000L
            3 -> 120_000L
            else -> maxBackoffMs
        }.coerceAtMost(maxBackoffMs)
        current[index] = item.copy(attempts = attempts, next_attempt_at_ms = now + backoff)
        save(current)
        // The scheduler is asked to run again after the same delay that was just recorded.
        runCatching { OfflineSyncScheduler.schedule(appContext, backoff) }
    }

    @Synchronized
    fun count(): Int = all().size

    @Synchronized
    fun resetBackoffForPending() = synchronized(GLOBAL_QUEUE_LOCK) {
        val current = allMutable()
        var changed = false
        current.forEachIndexed { index, item ->
            if (!item.server_confirmed && item.next_attempt_at_ms > 0L) {
                current[index] = item.copy(next_attempt_at_ms = 0L)
                changed = true
            }
        }
        if (changed) save(current)
    }

    /**
     * Indica si la red activa declara acceso a internet validado por Android.
     */
    fun hasValidatedInternet(): Boolean = try {
        appContext.getSystemService(ConnectivityManager::class.java)?.let { manager ->
            val active = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(active) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false
    } catch (_: Throwable) { false }

    private fun extractPhoto(
        payload: MutableMap<String, Any?>,
        field: String,
        eventId: String,
        suffix: String,
        photos: MutableMap<String, String>,
        createdFiles: MutableList<File>
    ) {
        // A blank field is removed from the payload without creating a file.
        val raw = payload[field]?.toString()?.trim().orEmpty()
        if (raw.isBlank()) { payload.remove(field); return }
        // Keeps only the text after the first comma, which strips a "data:image/jpeg;base64,"
        // prefix. Input without a comma is used whole.
        val base64 = raw.substringAfter(',', raw)
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: Throwable) {
            throw IllegalStateException("No fue posible guardar localmente una foto de la entrega.", e)
        }
        // Decoded images under 100 bytes are rejected.
        if (bytes.size < 100) throw IllegalStateException("Una foto de la entrega quedó vacía.")
        val name = safeName("${eventId}_${suffix}.jpg")
        val target = File(mediaDir, name)
        // The photo is written to a ".tmp" file and then renamed, so the final name only ever
        // points to a complete file.
        val temp = File(mediaDir, "$name.tmp")
        temp.writeBytes(bytes)
        // Removes any leftover file with the same name so the rename can take its place.
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IllegalStateException("No fue posible confirmar una foto en el almacenamiento local.")
        }
        createdFiles.add(target)
        // Only the bare file name is stored, and resolveMediaFile places it back under mediaDir.
        photos[field] = target.name
        payload.remove(field)
    }

    /**
     * Only the last path component is kept, so the result always lies directly inside mediaDir.
     */
    private fun resolveMediaFile(relativePath: String): File = File(mediaDir, File(relativePath).name)

    private fun allMutable(): MutableList<PendingPortalAction> {
        // When neither the queue file nor its backup exists, the queue is empty. Otherwise
        // AtomicFile.openRead falls back to the backup when one is present.
        if (!queueFile.isFile && !File(queueFile.path + ".bak").isFile) return mutableListOf()
        return try {
            atomicQueue.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                (gson.fromJson<List<PendingPortalAction>?>(reader, listType).orEmpty())
                    .map { action ->
                        if (action.owner_conductor_doc == null) {
                            // Gson can leave a non-null Kotlin field as null for old entries, so a
                            // missing owner is normalized to "".
                            action.copy(owner_conductor_doc = "")
                        } else {
                            action
                        }
                    }
                    .toMutableList()
            }
        } catch (e: Throwable) {
            // A read failure is raised instead of being treated as an empty queue, so a later save
            // cannot overwrite the pending actions.
            throw IllegalStateException("La cola offline local no pudo leerse de forma segura. No se borró ningún pendiente.", e)
        }
    }

    private fun save(list: List<PendingPortalAction>) {
        var stream: java.io.FileOutputStream? = null
        try {
            stream = atomicQueue.startWrite()
            // The list is re-sorted on every write, so the file stays in capture order.
            stream.write(gson.toJson(list.sortedBy { it.created_at_ms }).toByteArray(Charsets.UTF_8))
            stream.flush()
            atomicQueue.finishWrite(stream)
        } catch (e: Throwable) {
            // failWrite discards the partial write and keeps the previous queue file.
            stream?.let { atomicQueue.failWrite(it) }
            throw IllegalStateException("No fue posible confirmar la cola offline de forma atómica.", e)
        }
    }

    private fun migrateLegacyQueueIfNeeded() {
        // Runs only when no queue file exists yet.
        if (queueFile.isFile) return
        val legacy = prefsLegacy.getString(KEY_LEGACY_QUEUE, null)?.trim().orEmpty()
        if (legacy.isBlank() || legacy == "[]") return
        runCatching {
            val migrated = gson.fromJson<List<PendingPortalAction>>(legacy, listType).orEmpty()
            // If save throws, runCatching skips the key removal, so the legacy copy is kept.
            if (migrated.isNotEmpty()) save(migrated)
            prefsLegacy.edit().remove(KEY_LEGACY_QUEUE).commit()
        }
        // Si la migración falla, la versión previa sigue íntegra en SharedPreferences.
    }

    private fun cleanupOrphanMedia() {
        val referenced = allMutable().flatMap { it.photo_files.values }.map { File(it).name }.toSet()
        // The 24-hour grace period spares photos that were just written but are not yet referenced
        // by a saved queue.
        val oldestTrusted = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
        mediaDir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < oldestTrusted && file.name !in referenced) {
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Any character outside letters, digits, ".", "_" and "-" becomes "_", so "a:b.jpg" becomes
     * "a_b.jpg".
     */
    private fun safeName(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Numbers and numeric strings are truncated, so "12.7" gives 12. Null or non-numeric values
     * give 0, which the callers treat as having no route.
     */
    private fun Any?.intValue(): Int = when (this) {
        is Number -> toInt()
        null -> 0
        else -> toString().toDoubleOrNull()?.toInt() ?: 0
    }

    companion object {
        private const val KEY_LEGACY_QUEUE = "pending_actions_json"
        private val GLOBAL_QUEUE_LOCK = Any()

        /**
         * Slashes become underscores and a blank path becomes "event". The id then gets the
         * current millisecond time and 12 hex characters of a random UUID, so "/app/marcar" gives
         * "_app_marcar_<ms>_<12 hex>".
         */
        fun newEventId(path: String): String {
            val cleanPath = path.trim().replace('/', '_').ifBlank { "event" }
            return "${cleanPath}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        }
    }
}
