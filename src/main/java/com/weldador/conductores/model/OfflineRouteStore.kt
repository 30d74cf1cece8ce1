/*
 * Keeps one JSON cache file that maps route ids to snapshots of a server summary, an offline plan
 * and a save time, and also holds the last summary received. Each public method is synchronized on
 * the store, reads the whole state, changes a copy and writes it all back, so calls on one
 * instance never interleave. saveServerState and savePlan fill the cache, and getEffective replays
 * pending actions over a stored snapshot through OfflineRouteReducer.
 */
package com.weldador.conductores.model

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

class OfflineRouteStore(context: Context) {
    private val gson = Gson()
    private val dir = File(context.filesDir, "offline_route_cache").apply { mkdirs() }
    private val stateFile = File(dir, "routes.json")
    private val atomicState = AtomicFile(stateFile)

    data class RouteSnapshot(
        val summary: ResumenDto = ResumenDto(),
        val plan: OfflinePlanDto = OfflinePlanDto(),
        val saved_at_ms: Long = 0L
    )

    data class CacheState(
        val last_summary: ResumenDto? = null,
        val routes: Map<String, RouteSnapshot> = emptyMap()
    )

    @Synchronized
    fun saveServerState(summary: ResumenDto, plan: OfflinePlanDto? = null) {
        val current = readState()
        val routes = current.routes.toMutableMap()
        // A summary without a route, or with an id of zero or less, still becomes last_summary but
        // gets no snapshot.
        val routeId = summary.ruta?.id ?: 0
        if (routeId > 0) {
            val previous = routes[routeId.toString()]
            // Plan choice: a plan for this route wins, then the route's earlier plan, then one
            // built from the current delivery. For example, with route 7 and a plan whose ruta_id
            // is 5, the passed plan is ignored and the previous snapshot's plan is kept.
            val safePlan = when {
                plan != null && plan.ruta_id == routeId -> plan
                previous != null -> previous.plan
                summary.entrega_actual != null -> OfflinePlanDto(
                    ruta_id = routeId,
                    documentos = listOf(summary.entrega_actual),
                    pospuestos = summary.pospuestos
                )
                else -> OfflinePlanDto(ruta_id = routeId, pospuestos = summary.pospuestos)
            }
            routes[routeId.toString()] = RouteSnapshot(summary, safePlan, System.currentTimeMillis())
        }
        writeState(current.copy(last_summary = summary, routes = routes))
    }

    @Synchronized
    fun savePlan(routeId: Int, plan: OfflinePlanDto) {
        if (routeId <= 0 || plan.ruta_id != routeId) return
        val current = readState()
        val previous = current.routes[routeId.toString()]
        // With no snapshot yet, a plan is only stored if last_summary belongs to the same route;
        // otherwise nothing is written.
        val summary = previous?.summary
            ?: current.last_summary?.takeIf { it.ruta?.id == routeId }
            ?: return
        val routes = current.routes.toMutableMap()
        routes[routeId.toString()] = RouteSnapshot(summary, plan, System.currentTimeMillis())
        writeState(current.copy(routes = routes))
    }

    fun getEffective(routeId: Int, actions: List<PendingPortalAction>): ResumenDto? = synchronized(this) {
        val state = readState()
        if (routeId > 0) {
            state.routes[routeId.toString()]?.let { snapshot ->
                return@synchronized OfflineRouteReducer.apply(
                    baseSummary = snapshot.summary,
                    basePlan = snapshot.plan,
                    actions = actions.map { it.toBusinessAction() }
                )
            }
        }
        // When routeId has no snapshot, the route of the last summary is tried, and that summary
        // is returned unchanged if it has no usable id or snapshot.
        val last = state.last_summary ?: return@synchronized null
        val lastRouteId = last.ruta?.id ?: 0
        if (lastRouteId <= 0) return@synchronized last
        val snapshot = state.routes[lastRouteId.toString()] ?: return@synchronized last
        OfflineRouteReducer.apply(
            baseSummary = snapshot.summary,
            basePlan = snapshot.plan,
            actions = actions.map { it.toBusinessAction() }
        )
    }

    @Synchronized fun getSnapshot(routeId: Int): RouteSnapshot? = readState().routes[routeId.toString()]
    @Synchronized fun getLastSummary(): ResumenDto? = readState().last_summary

    private fun PendingPortalAction.toBusinessAction(): OfflineBusinessAction =
        OfflineBusinessAction(path = path, payload = payload, createdAtMs = created_at_ms)

    private fun readState(): CacheState {
        // AtomicFile may leave only its ".bak" backup after an interrupted write.
        if (!stateFile.isFile && !File(stateFile.path + ".bak").isFile) return CacheState()
        // Any read or parse failure yields an empty state, so the next write replaces the whole
        // file.
        return runCatching {
            atomicState.openRead().bufferedReader(Charsets.UTF_8).use { raw ->
                gson.fromJson(raw, CacheState::class.java) ?: CacheState()
            }
        }.getOrElse { CacheState() }
    }

    private fun writeState(state: CacheState) {
        var stream: FileOutputStream? = null
        try {
            stream = atomicState.startWrite()
            val bytes = gson.toJson(state).toByteArray(Charsets.UTF_8)
            stream.write(bytes)
            stream.flush()
            atomicState.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite drops the partial file so the last finished write stays readable, and the
            // rethrow tells callers the save did not happen.
            if (stream != null) {
                atomicState.failWrite(stream)
            }
            throw IllegalStateException("No fue posible confirmar el plan offline local de forma atómica.", error)
        }
    }
}
