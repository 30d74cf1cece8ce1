/*
 * Sends stored diagnostic events to the server, grouped by owner document and route, and deletes
 * the events the server acknowledges. Each group gets a session from a fresh login with saved
 * owner credentials, or otherwise from the current app session if it is valid today and belongs to
 * that owner. After the groups are processed, it prunes saved credentials to owners that still
 * have pending work. It returns retry only while a group that was sent, or whose login failed,
 * still has stored events.
 */
package com.weldador.conductores.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflineOwnerAuthStore
import com.weldador.conductores.model.OfflineSyncDiagnosticStore
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.SyncDiagnostic
import java.util.concurrent.atomic.AtomicBoolean

class OfflineDiagnosticWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * This flag is shared by every worker instance in the process, so an overlapping run
         * returns retry at once instead of waiting.
         */
        private val RUNNING = AtomicBoolean(false)
    }

    override suspend fun doWork(): Result {
        if (!RUNNING.compareAndSet(false, true)) return Result.retry()
        return try {
            runSync()
        } catch (_: Exception) {
            Result.retry()
        } finally {
            RUNNING.set(false)
        }
    }

    private fun runSync(): Result {
        val diagnostics = OfflineSyncDiagnosticStore(applicationContext)
        val pending: List<SyncDiagnostic> = diagnostics.all()
        if (pending.isEmpty()) return Result.success()

        val sessionStore = AppSessionStore(applicationContext)
        val authStore = OfflineOwnerAuthStore(applicationContext)
        val client = PortalApiClient(sessionStore)
        val gson = Gson()
        val retryGroups = mutableSetOf<Pair<String, Int>>()
        val grouped = pending.groupBy { diagnostic ->
            diagnostic.owner_conductor_doc to diagnostic.ruta_id
        }

        grouped.forEach { (ownerPair, events) ->
            val owner = ownerPair.first
            val routeId = ownerPair.second
            // Groups with a blank owner or a route id of zero or less stay stored, and they never
            // cause a retry.
            if (owner.isBlank() || routeId <= 0) return@forEach
            val sessionId = try {
                val auth = authStore.get(owner)
                if (auth != null) {
                    val response = client.loginOfflineOwner(auth)
                    // A login that answers for a different conductor drops the group without a
                    // retry.
                    if (response.conductor?.documento?.trim() != owner) return@forEach
                    response.session_id ?: ""
                } else if (sessionStore.hasValidSessionToday() && sessionStore.conductorDocumento.trim() == owner) {
                    sessionStore.sessionId
                } else return@forEach
            } catch (_: Exception) {
                // Only a thrown exception marks the group for retry; a missing session simply
                // skips it.
                retryGroups += ownerPair
                return@forEach
            }
            if (sessionId.isBlank()) return@forEach
            // The group is marked before sending, so any of its events still stored afterwards
            // make the run retry.
            retryGroups += ownerPair

            // Events are sent in batches of at most 15, so 32 events go out as three posts of 15,
            // 15 and 2.
            events.chunked(15).forEach { batch ->
                // A failed batch is skipped; the remaining batches are still sent.
                try {
                    val payload = mapOf("eventos" to batch.map { event ->
                        mapOf(
                            "log_id" to event.log_id,
                            "ruta_id" to event.ruta_id,
                            "documento_ref" to event.documento_ref,
                            "device_event_id" to event.device_event_id,
                            "accion" to event.accion,
                            "resultado" to event.resultado,
                            "categoria" to event.categoria,
                            "intentos" to event.intentos,
                            "capturada_en_ms" to event.capturada_en_ms,
                            "registrado_en_ms" to event.registrado_en_ms,
                            "version_app" to event.version_app
                        )
                    })
                    val raw = client.postAsOfflineOwner("appconductor/diagnosticoSync", payload, sessionId)
                    val ack = gson.fromJson(raw, Ack::class.java)
                    if (ack != null && ack.ok && ack.aceptados.isNotEmpty()) {
                        // Only the ids in aceptados are deleted, so events the server leaves out
                        // stay stored and are sent again later.
                        diagnostics.removeAcknowledged(ack.aceptados)
                    }
                } catch (_: Exception) {
                }
            }
        }

        // Failures while pruning stored owner credentials do not affect the result.
        runCatching {
            val activeOwners = OfflineActionStore(applicationContext).all()
                .map { it.owner_conductor_doc }
                .filter { it.isNotBlank() }
                .toSet()
            val diagnosticOwners = diagnostics.pendingOwners()
            // Saved credentials are kept only for owners with pending offline actions or pending
            // diagnostics.
            authStore.prune(activeOwners + diagnosticOwners)
        }
        // Retries while a group that was sent, or whose login failed, still has stored events.
        // Groups skipped above wait for the periodic run.
        return if (diagnostics.all().none { (it.owner_conductor_doc to it.ruta_id) in retryGroups }) Result.success() else Result.retry()
    }

    /**
     * Every field has a default, so a reply that lacks them reads as not ok and deletes nothing.
     */
    private data class Ack(val ok: Boolean = false, val aceptados: List<String> = emptyList())
}
