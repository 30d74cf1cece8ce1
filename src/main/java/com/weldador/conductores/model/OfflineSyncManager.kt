/*
 * Sends queued offline portal actions to the server, grouped by the driver who owns each action
 * and then by route. For each owner it first picks a session: a fresh login with that owner's
 * stored credentials, or the current app session. It uses that session to re-fetch and verify each
 * route's offline plan before any action for that route is sent or cleared. Actions are posted one
 * at a time, in queue order, with fixed pauses between requests. A process-wide flag keeps two
 * sync passes from running at the same time.
 */
package com.weldador.conductores.model

import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class OfflineSyncManager(
    private val api: PortalApiClient,
    private val repository: PortalRepository,
    private val store: OfflineActionStore,
    private val routeStore: OfflineRouteStore,
) {
    private val gson = Gson()
    private val sessionStore = AppSessionStore(store.context)
    private val ownerAuth = OfflineOwnerAuthStore(store.context)
    private val diagnostics = OfflineSyncDiagnosticStore(store.context)

    /**
     * Returns true at once for an empty set. Otherwise it skips non-positive IDs and stores each
     * route's plan in ascending ID order. The first exception stops the loop and yields false, and
     * plans already saved are kept.
     */
    suspend fun refreshPriorityPlansOnly(routeIds: Set<Int> = store.routeIdsPending()): Boolean = withContext(Dispatchers.IO) {
        if (routeIds.isEmpty()) return@withContext true
        runCatching {
            routeIds.filter { it > 0 }.sorted().forEach { routeId ->
                val plan = repository.planOffline(routeId)
                routeStore.savePlan(routeId, plan)
                delay(120L)
            }
        }.isSuccess
    }

    suspend fun syncOnce(maxActions: Int = 5, priorityAlreadyRefreshed: Boolean = false): Int = withContext(Dispatchers.IO) {
        // The flag lives in the companion object, so it is shared by every instance. A call that
        // overlaps another returns 0 without touching the queue, and the finally block clears the
        // flag even when the pass throws.
        if (!GLOBAL_RUNNING.compareAndSet(false, true)) return@withContext 0
        try {
        var sent = 0
        val actions = store.all()
        val activeDoc = sessionStore.conductorDocumento.trim()
        val activeSession = sessionStore.hasValidSessionToday()
        // Owners are handled in the order they first appear in the queue.
        val ownerDocs = actions.map { it.owner_conductor_doc }.distinct()

        for (ownerDoc in ownerDocs) {
            if (sent >= maxActions) break
            val isActiveOwner = activeSession && ownerDoc == activeDoc
            // An action with no owner document can only be sent with the current session, and only
            // if that session is valid today.
            val ownerSessionId = if (ownerDoc.isBlank()) {
                if (!activeSession) continue
                sessionStore.sessionId.takeIf { it.isNotBlank() } ?: continue
            } else {
                // With no stored credentials, the owner is skipped unless it is the logged-in
                // driver, who then uses the current session.
                val stored = ownerAuth.get(ownerDoc) ?: if (isActiveOwner) null else continue
                if (stored != null) {
                    try {
                        val login = api.loginOfflineOwner(stored)
                        val serverDoc = login.conductor?.documento?.trim()
                        // The login must return the same document as the queued owner; otherwise
                        // the whole owner is skipped.
                        if (serverDoc != ownerDoc) continue
                        login.session_id ?: continue
                    } catch (_: Throwable) {
                        // Sin red el portal no puede emitir una nueva sesión. Mantener la
                        // sesión vigente evita el bloqueo duro; su verificación por ruta
                        // decide si conserva o descarta operaciones sin trasladarlas.
                        if (!isActiveOwner) continue
                        sessionStore.sessionId.takeIf { it.isNotBlank() } ?: continue
                    }
                } else {
                    sessionStore.sessionId.takeIf { it.isNotBlank() } ?: continue
                }
            }
            // Route IDs of zero or less are dropped, so actions without a usable `ruta_id` are
            // never sent here.
            val ownerRoutes = actions
                .asSequence()
                .filter { it.owner_conductor_doc == ownerDoc }
                .map { routeIdOf(it) }
                .filter { it > 0 }
                .distinct()
                .toList()

            for (routeId in ownerRoutes) {
                if (sent >= maxActions) break
                // Un traspaso nunca se concluye solo por llegar. Verificar siempre el plan
                // contra el conductor propietario antes de enviar o limpiar pendientes.
                val verified = runCatching {
                    val plan = ownerPlan(routeId, ownerSessionId)
                    // Mantener vigente el mismo snapshot para el conductor actual ya
                    // verificado. Un caché que no concuerde no cruza este límite.
                    if (isActiveOwner) routeStore.savePlan(routeId, plan)
                    delay(120L)
                }.isSuccess
                // A failed verification leaves the route's queue untouched until a later pass.
                if (!verified) continue
                store.removeServerConfirmedForRoutes(setOf(routeId))
                // The limit is the remaining budget: with maxActions 5 and 3 already sent, at most
                // 2 are taken.
                val routeActions = store.dueForOwnerRoute(ownerDoc, routeId, limit = maxActions - sent)

                var routeSyncSucceeded = false
                for (action in routeActions) {
                    try {
                        val payload = store.materializePayload(action)
                        val raw = api.postAsOfflineOwner(action.path, payload, ownerSessionId)
                        validateOk(raw)
                        // The action is only marked here. It is removed after the route plan is
                        // re-fetched, or at the start of the next verified pass.
                        store.markServerConfirmed(action.device_event_id)
                        if (action.attempts > 0) {
                            // Only retried actions are logged as recovered, and attempts + 1
                            // counts this send. A diagnostics failure cannot undo the
                            // confirmation.
                            runCatching { diagnostics.record(action, OfflineSyncDiagnosticStore.RESULT_RECUPERADO, "reintento", action.attempts + 1) }
                        }
                        sent += 1
                        routeSyncSucceeded = true
                        delay(900L)
                    } catch (error: Throwable) {
                        // No enviar colas fuera de orden.
                        store.markFailed(action.device_event_id)
                        // The category depends on isNetworkLike, so a portal rejection whose
                        // message mentions a connection or network is logged as "red".
                        val category = if (isNetworkLike(error)) "red" else "rechazo_portal"
                        runCatching { diagnostics.record(action, OfflineSyncDiagnosticStore.RESULT_FALLIDO, category, action.attempts + 1) }
                        // The route's remaining actions wait for the next pass, and the loop moves
                        // on to the owner's next route.
                        break
                    }
                }

                if (!routeSyncSucceeded) continue

                // Reconciliar esta misma ruta después de cada cambio de estado, pero sin saltar el pacing entre peticiones.
                runCatching {
                    val plan = ownerPlan(routeId, ownerSessionId)
                    if (isActiveOwner) routeStore.savePlan(routeId, plan)
                    store.removeServerConfirmedForRoutes(setOf(routeId))
                }
                delay(150L)
            }
        }
        sent
        } finally {
            GLOBAL_RUNNING.set(false)
        }
    }

    /**
     * Throws when the response is not ok or its plan is for another route. A missing plan also
     * fails this check, because null never equals routeId.
     */
    private fun ownerPlan(routeId: Int, sessionId: String): OfflinePlanDto {
        val raw = api.getAsOfflineOwner("appconductor/planOffline", mapOf("ruta_id" to routeId.toString()), sessionId)
        val response = gson.fromJson(raw, OfflinePlanResponse::class.java)
        if (!response.ok || response.plan?.ruta_id != routeId) {
            throw IllegalStateException("La ruta no fue verificada con su conductor original.")
        }
        return response.plan ?: throw IllegalStateException("Respuesta sin plan de ruta.")
    }

    /**
     * A reply that cannot be parsed or has ok false throws IllegalStateException. The message is
     * taken from msg, then err, then a default text.
     */
    private fun validateOk(raw: String) {
        val parsed = runCatching { gson.fromJson(raw, SimpleResponse::class.java) }.getOrNull()
        if (parsed == null || !parsed.ok) {
            val message = parsed?.msg ?: parsed?.err ?: "El portal no confirmó la sincronización."
            error(message)
        }
    }

    /**
     * Numbers are truncated and text is parsed as a double, so "12.7" gives 12. A null or
     * non-numeric value gives 0.
     */
    private fun routeIdOf(action: PendingPortalAction): Int {
        return when (val value = action.payload["ruta_id"]) {
            is Number -> value.toInt()
            else -> value?.toString()?.toDoubleOrNull()?.toInt() ?: 0
        }
    }

    companion object {
        private val GLOBAL_RUNNING = AtomicBoolean(false)

        /**
         * Matches any IOException, or any message containing one of these substrings in any case;
         * for example, "Connection reset" counts as a network error.
         */
        fun isNetworkLike(e: Throwable): Boolean {
            if (e is IOException) return true
            val text = (e.message ?: "").lowercase(Locale.ROOT)
            return text.contains("timeout") ||
                text.contains("timed out") ||
                text.contains("failed to connect") ||
                text.contains("unable to resolve") ||
                text.contains("connection") ||
                text.contains("network") ||
                text.contains("socket")
        }

    }
}
