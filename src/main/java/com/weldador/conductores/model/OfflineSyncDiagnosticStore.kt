/*
 * Keeps a JSON list of sync diagnostics for pending offline portal actions in an AtomicFile under
 * the app's files directory. `record` turns an action into an entry, drops duplicates, appends it
 * and then asks OfflineDiagnosticScheduler to schedule work. `all` and `pendingOwners` only read
 * the list, and `removeAcknowledged` deletes entries by log id. Every read and rewrite runs under
 * the companion LOCK, which is shared by all instances in the process, so concurrent stores cannot
 * lose each other's entries.
 */
package com.weldador.conductores.model

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.weldador.conductores.sync.OfflineDiagnosticScheduler
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class OfflineSyncDiagnosticStore(context: Context) {
    private val appContext = context.applicationContext
    private val atomicFile = AtomicFile(File(appContext.filesDir, "offline_sync_diagnostics.json"))
    private val gson = Gson()
    private val listType = object : TypeToken<MutableList<SyncDiagnostic>>() {}.type

    fun record(action: PendingPortalAction, result: String, category: String, attempts: Int = action.attempts) {
        val ownerDoc = action.owner_conductor_doc.trim()
        // A Number is truncated (5.0 gives 5), a string is parsed as a double and then truncated
        // ("12.7" gives 12), and null or non-numeric text gives 0.
        val rutaId = action.payload["ruta_id"].let { value ->
            when (value) {
                is Number -> value.toInt()
                null -> 0
                else -> value.toString().toDoubleOrNull()?.toInt() ?: 0
            }
        }
        // Actions without an owner or a positive route are dropped silently, so stored entries
        // always have a non-blank owner.
        if (ownerDoc.isBlank() || rutaId <= 0) return

        val entry = SyncDiagnostic(
            log_id = UUID.randomUUID().toString(),
            owner_conductor_doc = ownerDoc,
            ruta_id = rutaId,
            documento_ref = action.payload["documento_ref"]?.toString()?.trim().orEmpty().take(100),
            device_event_id = action.device_event_id.take(120),
            accion = action.path.substringAfterLast('/').take(40),
            resultado = result.take(24),
            categoria = category.take(32),
            intentos = attempts.coerceAtLeast(0),
            capturada_en_ms = action.created_at_ms,
            registrado_en_ms = System.currentTimeMillis(),
            version_app = "4.0.25"
        )
        synchronized(LOCK) {
            val logs = read()
            // Omite el mismo evento con igual resultado y categoría registrado en los últimos 10 minutos.
            val duplicate = result != RESULT_RECUPERADO && logs.any { current ->
                current.device_event_id == entry.device_event_id &&
                    current.resultado == entry.resultado &&
                    current.categoria == entry.categoria &&
                    (entry.registrado_en_ms - current.registrado_en_ms) in 0..600_000L
            }
            // RECUPERADO results skip this check and are always appended; an older entry stamped
            // later than now gives a negative difference and does not count.
            if (duplicate) return
            logs += entry
            save(logs)
        }
        // Scheduling runs after the lock is released, and its failures are swallowed so they never
        // reach the caller.
        runCatching { OfflineDiagnosticScheduler.schedule(appContext) }
    }

    fun all(): List<SyncDiagnostic> = synchronized(LOCK) { read().toList() }

    fun pendingOwners(): Set<String> = synchronized(LOCK) {
        read().map { it.owner_conductor_doc }.filter { it.isNotBlank() }.toSet()
    }

    fun removeAcknowledged(ids: Collection<String>) {
        if (ids.isEmpty()) return
        synchronized(LOCK) {
            val before = read()
            val retained = before.filterNot { it.log_id in ids }.toMutableList()
            // The file is rewritten only when at least one id matched.
            if (retained.size != before.size) save(retained)
        }
    }

    private fun read(): MutableList<SyncDiagnostic> {
        // An interrupted AtomicFile write can leave only the .bak backup, which openRead restores,
        // so either file means data exists.
        if (!atomicFile.baseFile.exists() && !File(atomicFile.baseFile.path + ".bak").exists()) return mutableListOf()
        return try {
            atomicFile.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                gson.fromJson<MutableList<SyncDiagnostic>>(reader, listType) ?: mutableListOf()
            }
        } catch (e: Exception) {
            // Throwing instead of returning an empty list keeps callers from overwriting stored
            // entries with a truncated list.
            throw IllegalStateException("No se pudo leer el registro offline. No se eliminaron los eventos.", e)
        }
    }

    private fun save(logs: List<SyncDiagnostic>) {
        var stream: FileOutputStream? = null
        try {
            stream = atomicFile.startWrite()
            // The whole list is serialized and rewritten on every save.
            stream.write(gson.toJson(logs).toByteArray(Charsets.UTF_8))
            stream.flush()
            atomicFile.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial output and keeps the previous file intact before the
            // error is rethrown.
            stream?.let(atomicFile::failWrite)
            throw e
        }
    }

    companion object {
        const val RESULT_RECUPERADO = "RECUPERADO"
        const val RESULT_FALLIDO = "FALLIDO"
        private val LOCK = Any()
    }
}
