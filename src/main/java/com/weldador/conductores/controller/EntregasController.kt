/*
 * Coordinates the delivery screen by loading the route summary from the portal, merging it with
 * locally queued offline actions through the route store, and pushing the result to the view.
 * Driver actions (starting a route, marking a delivery, postponing, reactivating a postponed item,
 * incidents, finishing) share one path. Each builds a payload stamped with device time and an
 * event ID, stops if the route was transferred, then either queues it offline or posts it and
 * refetches the summary, falling back to the queue on network-like failures. The current summary
 * lives in resumenActual, which actions read and applyResumen replaces. Refreshes are serialized
 * by a mutex, and after a reconnection they drain the queue in batches while reporting progress.
 */
package com.weldador.conductores.controller

import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.DocumentoEntregaDto
import com.weldador.conductores.model.EntregaFotos
import com.weldador.conductores.model.LocationPayload
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.OfflineSyncManager
import com.weldador.conductores.model.ParcialSeleccion
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.model.ResumenDto
import com.weldador.conductores.model.RutaDto
import com.weldador.conductores.model.TrackingRepository
import com.weldador.conductores.sync.OfflineSyncScheduler
import com.weldador.conductores.view.entregas.EntregasView
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Apart from the refresh lock, its only state is the last applied summary. Every UI effect goes
 * through the view, while the stores hold the offline queue, cached route state and session values
 * such as the selected and active route IDs.
 */
class EntregasController(
    private val view: EntregasView,
    private val repository: PortalRepository,
    private val trackingRepository: TrackingRepository,
    private val sessionStore: AppSessionStore,
    private val offlineStore: OfflineActionStore,
    private val routeStore: OfflineRouteStore,
    private val offlineSyncManager: OfflineSyncManager
) {

    /**
     * Last summary shown to the driver, or null until the first one is applied. Action methods
     * throw IllegalStateException while it is null. It is replaced by applyResumen and directly by
     * actualizarOrdenSilencioso.
     */
    private var resumenActual: ResumenDto? = null
    /**
     * Serializes the four refresh entry points so two refreshes never interleave their sync loops
     * or view updates. Kotlin's Mutex is not reentrant, so code running under it must not call
     * those entry points again.
     */
    private val refreshMutex = Mutex()

    /**
     * Initial load: shows the blocking spinner and leaves the retry backoff of queued actions
     * untouched.
     */
    suspend fun cargarResumen() = refreshMutex.withLock {
        refrescarYSincronizar(showBlockingLoading = true, connectionRecovered = false)
    }

    /**
     * After connectivity returns there is no spinner, and the backoff of pending actions is reset
     * so they are retried at once.
     */
    suspend fun onConnectivityRestored() = refreshMutex.withLock {
        refrescarYSincronizar(showBlockingLoading = false, connectionRecovered = true)
    }

    /**
     * A manual sync request behaves exactly like a connectivity recovery.
     */
    suspend fun sincronizarPendientesManual() = refreshMutex.withLock {
        refrescarYSincronizar(showBlockingLoading = false, connectionRecovered = true)
    }

    /**
     * A periodic server check refreshes without a spinner and keeps the current backoff of queued
     * actions.
     */
    suspend fun onServerRecoveryCheck() = refreshMutex.withLock {
        refrescarYSincronizar(showBlockingLoading = false, connectionRecovered = false)
    }

    /**
     * Renders the freshest summary it can, from the server when validated internet exists or from
     * the local cache otherwise. It then refreshes the order plans of routes with pending actions,
     * drains the offline queue in batches, and ends with one status on the view: finished, offline
     * or interrupted.
     */
    private suspend fun refrescarYSincronizar(
        showBlockingLoading: Boolean,
        connectionRecovered: Boolean
    ) {
        if (showBlockingLoading) view.showLoading(true)

        // loadingVisible records whether the spinner is still shown, so the finally block hides it
        // once and only if needed. renderedAny lets the catch block choose between an error
        // message and a plain status banner.
        var loadingVisible = showBlockingLoading
        var renderedAny = false

        try {
            // Without validated internet, only the cached effective route can be shown. When
            // nothing is cached, the throw lands in the catch below, which shows the message as an
            // error.
            if (!offlineStore.hasValidatedInternet()) {
                renderedAny = renderCachedIfAvailable()

                if (!renderedAny) {
                    throw IllegalStateException(
                        "No hay conexión y todavía no existe una ruta guardada en este celular."
                    )
                }

                view.showOfflineStatus(offlineStore.count())
                // Returning here still runs the finally block, which hides the spinner.
                return
            }

            if (connectionRecovered) {
                // Only reconnections reset the backoff; a server recovery check keeps it.
                offlineStore.resetBackoffForPending()
            }

            val previousRoute = resumenActual?.ruta
            // Guesses which route is on screen: first the in-memory summary, then the active
            // route, then the selected route, skipping non-positive IDs. Example: no summary,
            // active 0 and selected 12 gives 12; all missing gives 0.
            val previousRouteId: Int =
                previousRoute?.id
                    ?: sessionStore.activeRouteId.takeIf { it > 0 }
                    ?: sessionStore.selectedRouteId.takeIf { it > 0 }
                    ?: 0

            // Snapshot of what was last presented to the driver for that route. It is the
            // preferred baseline for detecting a changed next destination.
            var previousSnapshot = if (previousRouteId > 0) {
                sessionStore.getOrderMonitorSnapshot(previousRouteId)
            } else {
                null
            }

            val previousEntrega = resumenActual?.entrega_actual
            val pending = offlineStore.count()

            // The sync banner appears only when actions are queued. A reconnection with an empty
            // queue clears any leftover connection banner.
            if (pending > 0) {
                view.showSyncStarted(pendingCount = pending)
            } else if (connectionRecovered) {
                view.hideConnectionStatus()
            }

            // Read before the fetch, because the fetch suspends and the selection could change
            // meanwhile.
            val selectedRouteAtStart = sessionStore.selectedRouteId

            val dto = fetchServerEffective(requestedRouteId = selectedRouteAtStart)

            val loadedRouteId = dto.ruta?.id ?: previousRouteId
            // The server may return a different route than the one guessed. Example: the guess is
            // 12 from the selection, the server answers with route 15, so the snapshot for 15 is
            // loaded instead.
            if (previousSnapshot == null || previousSnapshot.routeId != loadedRouteId) {
                previousSnapshot = if (loadedRouteId > 0) {
                    sessionStore.getOrderMonitorSnapshot(loadedRouteId)
                } else {
                    null
                }
            }

            // Compared before applying the new summary so the old destination is still known. The
            // result is kept so the second comparison after the plan refresh cannot notify twice.
            var destinationChangeNotified = notifyIfPresentedDestinationChanged(
                presented = previousSnapshot,
                fallbackBefore = previousEntrega,
                after = dto.entrega_actual
            )

            applyResumen(dto)
            renderedAny = true

            // With a queue to drain, the blocking spinner is dropped once the summary is on
            // screen, because the sync loop below can take a while.
            if (loadingVisible && pending > 0) {
                view.showLoading(false)
                loadingVisible = false
            }

            // No route has pending actions, so there is nothing to sync. The banner is hidden only
            // if the count read earlier was also zero.
            if (offlineStore.routeIdsPending().isEmpty()) {
                if (pending == 0) {
                    view.hideConnectionStatus()
                }
                return
            }

            // The displayed route is added to the refresh set even when this driver has nothing
            // queued for it, so its plan is current before actions are replayed.
            val priorityRouteId = dto.ruta?.id ?: 0
            val plansRefreshed = offlineSyncManager.refreshPriorityPlansOnly(
                offlineStore.routeIdsPendingForOwner(sessionStore.conductorDocumento)
                    .toMutableSet()
                    .apply {
                        if (priorityRouteId > 0) {
                            add(priorityRouteId)
                        }
                    }
            )

            // This throw reaches the catch with renderedAny already true, so the driver sees an
            // interrupted or offline status, not an error screen.
            if (!plansRefreshed) {
                throw IllegalStateException(
                    "La conexión regresó, pero todavía no fue posible validar el orden actual de la ruta."
                )
            }

            // Re-reads the displayed route with queued actions laid over the refreshed plan and
            // shows that version instead of the raw server summary.
            if (priorityRouteId > 0) {
                val effective = routeStore.getEffective(priorityRouteId, offlineStore.all())
                if (effective != null) {
                    if (!destinationChangeNotified) {
                        destinationChangeNotified = notifyIfPresentedDestinationChanged(
                            presented = previousSnapshot,
                            fallbackBefore = previousEntrega,
                            after = effective.entrega_actual
                        )
                    }
                    applyResumen(effective)
                }
            }

            // The progress denominator is the larger of the starting and current counts, so
            // actions queued during this refresh still fit. Example: total 12, then 7 left after a
            // batch, gives done 5 of 12.
            val total = pending.coerceAtLeast(offlineStore.count())
            var previousPending = offlineStore.count()
            // Caps the loop at 100 batches even if every batch makes progress.
            var attempts = 0

            // Sincroniza por lotes mientras haya avance y conexión validada.
            while (previousPending > 0 && offlineStore.hasValidatedInternet() && attempts < 100) {
                // Up to five actions per batch. The plans were already refreshed above, so the
                // manager is told not to refresh them again.
                val processed = offlineSyncManager.syncOnce(maxActions = 5, priorityAlreadyRefreshed = true)
                val currentPending = offlineStore.count()
                // coerceIn keeps done between 0 and total if the queue grows past the starting
                // total.
                val done = (total - currentPending).coerceIn(0, total)

                view.showSyncProgress(done = done, total = total)

                if (currentPending <= 0) {
                    break
                }

                // A batch that processed nothing and left the count unchanged means the queue is
                // stuck, so the loop stops instead of spending all 100 attempts.
                if (processed <= 0 && currentPending >= previousPending) {
                    break
                }

                previousPending = currentPending
                attempts += 1
            }

            // Final refetch so the screen reflects what the server accepted. Any failure is
            // ignored, and the status below is still computed.
            runCatching {
                applyResumen(fetchServerEffective(requestedRouteId = sessionStore.selectedRouteId))
            }

            val remaining = offlineStore.count()

            // Exactly one closing status is shown: finished when the queue is empty, offline when
            // internet was lost mid-sync, otherwise interrupted with the count left.
            when {
                remaining == 0 -> {
                    view.showSyncProgress(done = total, total = total)
                    view.showSyncFinished()
                }
                !offlineStore.hasValidatedInternet() -> view.showOfflineStatus(pendingCount = remaining)
                else -> view.showSyncInterrupted(pendingCount = remaining)
            }
        } catch (throwable: Throwable) {
            // On failure, fall back to the cache if nothing reached the screen yet.
            if (!renderedAny) {
                renderedAny = renderCachedIfAvailable()
            }
            val pendingNow = offlineStore.count()

            // Online failures show an error only when nothing could be rendered. Otherwise the
            // pending count banner is enough.
            if (offlineStore.hasValidatedInternet()) {
                if (pendingNow > 0) {
                    view.showSyncInterrupted(pendingCount = pendingNow)
                }

                if (!renderedAny) {
                    view.showError(throwable.message ?: "No fue posible cargar la información.")
                }
            } else {
                if (renderedAny) {
                    view.showOfflineStatus(pendingCount = pendingNow)
                } else {
                    view.showError(
                        throwable.message ?: "No fue posible cargar la información."
                    )
                }
            }
        } finally {
            // Runs on every exit, including the early returns in the try block.
            if (loadingVisible) view.showLoading(false)
        }
    }

    /**
     * Starts the current route and launches the tracking service. It throws before touching the
     * spinner when no route is loaded.
     */
    suspend fun iniciarRuta(location: LocationPayload) {
        val resumen = resumenActual
        val ruta = resumen?.ruta
            ?: throw IllegalStateException("No hay ruta asignada para hoy.")

        // The same event ID goes into the payload whether it is posted now or queued, so both
        // copies carry one device_event_id.
        val eventId = OfflineActionStore.newEventId("appconductor/iniciar")
        val payload = withDeviceMeta(
            mapOf(
                "fecha" to resumenActual?.fecha,
                "ruta_id" to ruta.id,
                "ruta_fecha" to ruta.fecha,
                "lat" to location.lat,
                "lng" to location.lng,
                "precision_m" to location.precision_m,
                "velocidad_m_s" to location.velocidad_m_s,
                "rumbo_grados" to location.rumbo_grados,
                "device_event_id" to eventId
            )
        )

        view.showLoading(true)

        // Queues when offline, and also when this driver already has queued actions, so the new
        // action cannot reach the server ahead of older ones.
        if (!offlineStore.hasValidatedInternet() || offlineStore.hasPendingForOwner(sessionStore.conductorDocumento)) {
            offlineStore.enqueue(
                endpoint = "appconductor/iniciar",
                payload = payload,
                eventId = eventId
            )

            renderCachedIfAvailable(ruta.id)
            // Optimistic local state: the route is stored as started and tracking begins even
            // though the server has not seen the start yet.
            sessionStore.saveActiveRoute(ruta.copy(estado = "iniciada"))
            view.startTrackingService(ruta.id)

            view.showLoading(false)
            actualizarIndicadorCola()
            return
        }

        try {
            // Online path: post the start, reload the effective summary and start tracking on the
            // route the server reports.
            repository.iniciar(payload)

            val dto = fetchServerEffective(requestedRouteId = ruta.id)
            applyResumen(dto)

            val activeRouteId = dto.ruta?.id ?: ruta.id
            view.startTrackingService(activeRouteId)

            // The start location is sent as a tracking event; a failure there does not undo the
            // start.
            emitirTrackingBestEffort(
                rutaId = activeRouteId,
                location = location,
                eventType = "inicio_ruta"
            )
        } catch (throwable: Throwable) {
            // Network-like failures are treated like being offline and queued. Any other failure
            // is a real rejection and is only shown.
            if (OfflineSyncManager.isNetworkLike(throwable)) {
                offlineStore.enqueue(
                    endpoint = "appconductor/iniciar",
                    payload = payload,
                    eventId = eventId
                )

                renderCachedIfAvailable(ruta.id)
                sessionStore.saveActiveRoute(ruta.copy(estado = "iniciada"))
                view.startTrackingService(ruta.id)

                actualizarIndicadorCola()
            } else {
                view.showError(throwable.message ?: "No fue posible iniciar la ruta.")
            }
        } finally {
            view.showLoading(false)
        }
    }

    /**
     * Marks the current delivery as complete. It throws when no summary or no current delivery is
     * loaded, before any spinner appears.
     */
    suspend fun marcarCompleto(
        motivo: String,
        observacion: String,
        fotos: EntregaFotos,
        location: LocationPayload
    ) {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val entrega = resumen.entrega_actual ?: throw IllegalStateException("No hay entrega actual.")

        ejecutarAccionEntrega(
            endpoint = "appconductor/marcar",
            payload = payloadEntrega(
                resumen = resumen,
                rowHash = entrega.row_hash,
                documentoRef = entrega.documento,
                estado = "COMPLETO",
                motivo = motivo,
                observacion = observacion,
                parciales = null,
                fotos = fotos,
                location = location
            ),
            trackingLocation = location
        )
    }

    /**
     * Same flow as marcarCompleto, but with state NO_ENTREGADO.
     */
    suspend fun marcarNoEntregado(
        motivo: String,
        observacion: String,
        fotos: EntregaFotos,
        location: LocationPayload
    ) {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val entrega = resumen.entrega_actual ?: throw IllegalStateException("No hay entrega actual.")

        ejecutarAccionEntrega(
            endpoint = "appconductor/marcar",
            payload = payloadEntrega(
                resumen = resumen,
                rowHash = entrega.row_hash,
                documentoRef = entrega.documento,
                estado = "NO_ENTREGADO",
                motivo = motivo,
                observacion = observacion,
                parciales = null,
                fotos = fotos,
                location = location
            ),
            trackingLocation = location
        )
    }

    /**
     * Same flow with state PARCIAL. The partial item selection is passed through and is included
     * only when not null.
     */
    suspend fun marcarParcial(
        motivo: String,
        observacion: String,
        parciales: List<ParcialSeleccion>?,
        fotos: EntregaFotos,
        location: LocationPayload
    ) {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val entrega = resumen.entrega_actual ?: throw IllegalStateException("No hay entrega actual.")

        ejecutarAccionEntrega(
            endpoint = "appconductor/marcar",
            payload = payloadEntrega(
                resumen = resumen,
                rowHash = entrega.row_hash,
                documentoRef = entrega.documento,
                estado = "PARCIAL",
                motivo = motivo,
                observacion = observacion,
                parciales = parciales,
                fotos = fotos,
                location = location
            ),
            trackingLocation = location
        )
    }

    /**
     * Builds the delivery payload in insertion order. Without a route, ruta_id is 0 and ruta_fecha
     * falls back to the summary date; in that case ejecutarAccionEntrega skips the transfer check
     * and tracking.
     */
    private fun payloadEntrega(
        resumen: ResumenDto,
        rowHash: String,
        documentoRef: String,
        estado: String,
        motivo: String,
        observacion: String,
        parciales: List<ParcialSeleccion>?,
        fotos: EntregaFotos,
        location: LocationPayload
    ): Map<String, Any?> {
        val payload = linkedMapOf<String, Any?>(
            "ruta_id" to (resumen.ruta?.id ?: 0),
            "ruta_fecha" to (resumen.ruta?.fecha ?: resumen.fecha),
            "row_hash" to rowHash,
            "documento_ref" to documentoRef,
            "estado" to estado,
            "motivo" to motivo,
            "observacion" to observacion,
            "lat" to location.lat,
            "lng" to location.lng
        )

        if (parciales != null) {
            payload["parciales"] = parciales
        }

        // Photos are attached only when present and not blank, so an untaken photo adds no key at
        // all.
        if (!fotos.fotoFacturaBase64.isNullOrBlank()) {
            payload["foto_factura_base64"] = fotos.fotoFacturaBase64
        }

        if (!fotos.fotoFachadaBase64.isNullOrBlank()) {
            payload["foto_fachada_base64"] = fotos.fotoFachadaBase64
        }

        // Stamps the capture time here. The later stamp in ejecutarAccionEntrega keeps this value.
        return withDeviceMeta(payload)
    }

    /**
     * Turns on an incident for the current delivery. It needs a loaded summary, a route and a
     * current delivery, and throws otherwise.
     */
    suspend fun activarNovedad(
        codigo: String,
        nombre: String,
        detalle: String?
    ) {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val ruta = resumen.ruta ?: throw IllegalStateException("No hay ruta activa.")
        val entrega = resumen.entrega_actual
            ?: throw IllegalStateException(
                "No hay una entrega actual para registrar la novedad."
            )

        val payload = mapOf(
            "ruta_id" to ruta.id,
            "ruta_fecha" to (ruta.fecha.ifBlank { resumen.fecha }),
            "row_hash" to entrega.row_hash,
            "documento_ref" to entrega.documento,
            "activa" to true,
            "codigo" to codigo,
            "nombre" to nombre,
            "detalle" to detalle
        )

        ejecutarAccionNovedad(payload)
    }

    /**
     * Turns off the active incident. It does not require a current delivery, and when no incident
     * is active it sends empty strings for the hash and document.
     */
    suspend fun desactivarNovedad() {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val ruta = resumen.ruta ?: throw IllegalStateException("No hay ruta activa.")
        val novedad = resumen.novedad_activa

        val payload = mapOf(
            "ruta_id" to ruta.id,
            "ruta_fecha" to (ruta.fecha.ifBlank { resumen.fecha }),
            "row_hash" to (novedad?.row_hash ?: ""),
            "documento_ref" to (novedad?.documento_ref ?: ""),
            "activa" to false
        )

        ejecutarAccionNovedad(payload)
    }

    /**
     * Postpones the current delivery through the same queue-or-post path as delivery marks. The
     * location is also sent as a tracking event after a confirmed post.
     */
    suspend fun posponer(
        motivo: String,
        observacion: String,
        location: LocationPayload
    ) {
        val resumen = resumenActual ?: throw IllegalStateException("No hay datos cargados.")
        val entrega = resumen.entrega_actual ?: throw IllegalStateException("No hay entrega actual.")

        val payload = withDeviceMeta(
            mapOf(
                "ruta_id" to (resumen.ruta?.id ?: 0),
                "ruta_fecha" to (resumen.ruta?.fecha ?: resumen.fecha),
                "row_hash" to entrega.row_hash,
                "documento_ref" to entrega.documento,
                "motivo" to motivo,
                "observacion" to observacion,
                "lat" to location.lat,
                "lng" to location.lng
            )
        )

        ejecutarAccionEntrega(
            endpoint = "appconductor/posponer",
            payload = payload,
            trackingLocation = location
        )
    }

    /**
     * Puts a postponed item back into the route. The document reference is found by comparing
     * trimmed hashes among the postponed items, and it is an empty string when no item matches.
     */
    suspend fun activarPospuesto(rowHash: String) {
        val ruta = resumenActual?.ruta ?: throw IllegalStateException("No hay ruta activa.")
        val routeId = ruta.id
        val eventId = OfflineActionStore.newEventId("appconductor/activarPospuesto")
        val documentoRef = resumenActual?.pospuestos?.firstOrNull {
            it.row_hash.trim() == rowHash.trim()
        }?.documento_ref ?: ""

        // The event ID is reused by the online post in activarPospuestoOnline, which rebuilds the
        // same fields.
        val payload = withDeviceMeta(
            mapOf(
                "ruta_id" to routeId,
                "ruta_fecha" to (resumenActual?.ruta?.fecha ?: resumenActual?.fecha),
                "row_hash" to rowHash,
                "documento_ref" to documentoRef,
                "device_event_id" to eventId
            )
        )

        view.showLoading(true)

        // A transferred route stops the action here; that check has already shown the error and
        // stopped tracking.
        if (detenerSiRutaFueTransferida(routeId)) {
            view.showLoading(false)
            return
        }

        // Queues on the same rule as the other actions: no validated internet, or earlier actions
        // still queued for this driver.
        if (!offlineStore.hasValidatedInternet() ||
            offlineStore.hasPendingForOwner(sessionStore.conductorDocumento)
        ) {
            offlineStore.enqueue(
                endpoint = "appconductor/activarPospuesto",
                payload = payload,
                eventId = eventId
            )

            renderCachedIfAvailable(routeId)
            view.showLoading(false)
            actualizarIndicadorCola()
            return
        }

        try {
            activarPospuestoOnline(
                routeId = routeId,
                rowHash = rowHash,
                documentoRef = documentoRef,
                eventId = eventId
            )

            // After a confirmed activation the effective summary is reloaded so the item shows up
            // in the route.
            val dto = fetchServerEffective(requestedRouteId = routeId)
            applyResumen(dto)
        } catch (throwable: Throwable) {
            if (OfflineSyncManager.isNetworkLike(throwable)) {
                offlineStore.enqueue(
                    endpoint = "appconductor/activarPospuesto",
                    payload = payload,
                    eventId = eventId
                )

                renderCachedIfAvailable(routeId)
                actualizarIndicadorCola()
            } else {
                view.showError(throwable.message ?: "No fue posible activar el pospuesto.")
            }
        } finally {
            view.showLoading(false)
        }
    }

    /**
     * Finishes the route. In every path except a rejected post, the selected and active route are
     * cleared and tracking stops.
     */
    suspend fun finalizarRuta(location: LocationPayload) {
        val resumen = resumenActual
        val ruta = resumen?.ruta
            ?: throw IllegalStateException("No hay ruta activa.")
        val routeId = ruta.id
        val eventId = OfflineActionStore.newEventId("appconductor/finalizar")
        val payload = withDeviceMeta(
            mapOf(
                "ruta_id" to routeId,
                "ruta_fecha" to (resumenActual?.ruta?.fecha ?: resumenActual?.fecha),
                "lat" to location.lat,
                "lng" to location.lng,
                "precision_m" to location.precision_m,
                "velocidad_m_s" to location.velocidad_m_s,
                "rumbo_grados" to location.rumbo_grados,
                "device_event_id" to eventId
            )
        )

        view.showLoading(true)

        if (detenerSiRutaFueTransferida(routeId)) {
            view.showLoading(false)
            return
        }

        // When queued, local state is still cleared right away, so the driver leaves the route
        // while the finish waits in the queue.
        if (!offlineStore.hasValidatedInternet() || offlineStore.hasPendingForOwner(sessionStore.conductorDocumento)) {
            offlineStore.enqueue(
                endpoint = "appconductor/finalizar",
                payload = payload,
                eventId = eventId
            )

            renderCachedIfAvailable(routeId)
            sessionStore.clearSelectedRoute()
            sessionStore.clearRoute()
            view.stopTrackingService()

            view.showLoading(false)
            actualizarIndicadorCola()
            return
        }

        try {
            repository.finalizar(payload)
            // The end location is sent only after the server accepted the finish.
            emitirTrackingBestEffort(
                rutaId = routeId,
                location = location,
                eventType = "fin_ruta"
            )

            sessionStore.clearSelectedRoute()
            sessionStore.clearRoute()
            view.stopTrackingService()

            // Route ID 0 is requested because the selection was just cleared. A failure here is
            // ignored because the finish already succeeded.
            runCatching {
                val dto = fetchServerEffective(requestedRouteId = 0)
                applyResumen(dto)
            }
        } catch (throwable: Throwable) {
            if (OfflineSyncManager.isNetworkLike(throwable)) {
                offlineStore.enqueue(
                    endpoint = "appconductor/finalizar",
                    payload = payload,
                    eventId = eventId
                )

                renderCachedIfAvailable(routeId)
                sessionStore.clearSelectedRoute()
                sessionStore.clearRoute()
                view.stopTrackingService()

                actualizarIndicadorCola()
            } else {
                view.showError(throwable.message ?: "No fue posible finalizar la ruta.")
            }
        } finally {
            view.showLoading(false)
        }
    }

    /**
     * Quietly checks the server's order version for a started route and re-renders only when the
     * next stop changed or transferred items arrived. It returns null when the check does not
     * apply, true when handled or already current, and false when the plan refresh or any call
     * fails.
     */
    suspend fun actualizarOrdenSilencioso(): Boolean? {
        val resumen = resumenActual ?: return null
        val ruta = resumen.ruta ?: return null

        // Only started routes with a positive ID are watched.
        if (ruta.id <= 0 || ruta.estado != "iniciada") {
            return null
        }

        // Si la vista no admite cambios en vivo, no se consulta la versión del servidor.
        if (!view.canApplyLiveOrderUpdate()) {
            return null
        }

        return try {
            val version = repository.ordenVersion(ruta.id)

            // Route handed to another driver: show the best summary available, stop tracking and
            // report it. The refetch is best effort.
            if (version.transferida) {
                runCatching { fetchServerEffective(requestedRouteId = ruta.id) }.getOrNull()?.let { applyResumen(it) }
                view.stopTrackingService()
                view.showError(
                    version.mensaje_transferencia
                        ?: "Esta ruta fue transferida a otro conductor y ya no admite más gestiones."
                )
                return true
            }

            // A transfer event is new only when the server ID is positive and above the stored
            // one. Example: server 7 and stored 5 saves 7 and yields a message; server 5 and
            // stored 5 yields none.
            val serverTransferEventId = version.transferencia_evento_id ?: 0
            val localTransferEventId = sessionStore.getTransferEventId(ruta.id)

            val hasNewTransferEvent =
                serverTransferEventId > 0 && serverTransferEventId > localTransferEventId

            val transferMessage = if (hasNewTransferEvent) {
                sessionStore.saveTransferEventId(ruta.id, serverTransferEventId)
                version.transferencia_evento_mensaje
                    ?.takeIf { it.isNotBlank() }
                    ?: "Recibiste facturas transferidas. Se agregaron al final de tu ruta actual."
            } else {
                null
            }

            // Importante: no sobrescribir cambios locales pendientes con una versión vieja.
            if (offlineStore.hasPendingForRoute(ruta.id)) {
                // With queued actions, the server version alone is not trusted. The plan is
                // refreshed and queued actions are laid over it; a failed refresh returns false.
                val entregaAntes = resumen.entrega_actual
                val refreshed = offlineSyncManager.refreshPriorityPlansOnly(setOf(ruta.id))
                if (!refreshed) {
                    return false
                }

                // No effective state for the route means there is nothing to re-render, which
                // counts as handled.
                val effective = routeStore.getEffective(ruta.id, offlineStore.all())
                    ?: return true

                resumenActual = effective
                sessionStore.saveActiveRoute(effective.ruta)

                // Checked again because the refresh suspended and the view may no longer accept
                // live updates.
                if (view.canApplyLiveOrderUpdate()) {
                    view.renderResumen(effective)
                    notifyIfNextDestinationChanged(entregaAntes, effective.entrega_actual)
                    if (transferMessage != null) {
                        view.showTransferReceived(transferMessage)
                    }
                }

                return true
            }

            // Blank hashes become null, so a blank local hash and a blank remote hash compare as
            // equal.
            val currentEffectiveHash = resumen.entrega_actual?.row_hash?.takeIf { it.isNotBlank() }
            val currentOrden = resumen.entrega_actual?.orden
            val remoteHash = version.row_hash?.takeIf { it.isNotBlank() }

            // Transferred items always force a plan reload, even if the next stop is unchanged.
            // The fallback takes the first plan document as the current delivery.
            if (transferMessage != null) {
                val plan = repository.planOffline(ruta.id)
                routeStore.saveServerState(resumen, plan)
                val effective = routeStore.getEffective(ruta.id, offlineStore.all())
                    ?: resumen.copy(entrega_actual = plan.documentos.firstOrNull())

                resumenActual = effective
                view.renderResumen(effective)
                view.showTransferReceived(transferMessage)
                return true
            }

            // Unchanged hash and order means no plan fetch is needed.
            if ((remoteHash == currentEffectiveHash && version.orden == currentOrden) ||
                !view.canApplyLiveOrderUpdate()
            ) {
                return true
            }

            // The order changed, so the new plan is saved, re-rendered, and a changed next stop is
            // announced.
            val plan = repository.planOffline(ruta.id)
            routeStore.saveServerState(resumen, plan)
            val effective = routeStore.getEffective(ruta.id, offlineStore.all())
                ?: resumen.copy(entrega_actual = plan.documentos.firstOrNull())

            resumenActual = effective
            view.renderResumen(effective)
            notifyIfNextDestinationChanged(resumen.entrega_actual, effective.entrega_actual)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Ignores non-positive IDs. Otherwise it stores the selection and runs the full locked
     * refresh, which reads that selection.
     */
    suspend fun seleccionarRuta(ruta: RutaDto) {
        if (ruta.id <= 0) return
        sessionStore.saveSelectedRouteId(ruta.id)
        cargarResumen()
    }

    suspend fun cerrarSesion() {
        // Counted before clearAll, because the decision to schedule background sync depends on it.
        val pendientes = offlineStore.count()
        view.showLoading(true)

        // Logout is best effort; local session data is cleared even if the portal call fails.
        runCatching { repository.logout() }

        sessionStore.clearAll()
        view.stopTrackingService()

        // Con acciones pendientes, deja programada la sincronización en segundo plano.
        if (pendientes > 0) {
            runCatching {
                OfflineSyncScheduler.schedule(offlineStore.context)
            }
        }

        view.openLogin()
    }

    /**
     * Returns true only when the server confirms the route was transferred; it then shows the best
     * summary available, stops tracking and reports the transfer. Offline, a non-positive ID or a
     * failed check returns false, and the caller carries on.
     */
    private suspend fun detenerSiRutaFueTransferida(rutaId: Int): Boolean {
        if (rutaId <= 0 || !offlineStore.hasValidatedInternet()) return false

        return try {
            val version = repository.ordenVersion(rutaId)

            if (!version.transferida) {
                false
            } else {
                val transferResumen = runCatching {
                    fetchServerEffective(requestedRouteId = rutaId)
                }.getOrNull()

                if (transferResumen != null) {
                    applyResumen(transferResumen)
                }

                view.stopTrackingService()
                view.showError(
                    version.mensaje_transferencia
                        ?: "Esta ruta fue transferida a otro conductor y ya no admite más gestiones."
                )
                true
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Posts or queues an incident change. The payload copy gets the capture time and a new event
     * ID, and a valid route is required before the spinner is shown.
     */
    private suspend fun ejecutarAccionNovedad(payload: Map<String, Any?>) {
        val eventId = OfflineActionStore.newEventId("appconductor/novedad")
        val queuedPayload = LinkedHashMap<String, Any?>().apply {
            putAll(withDeviceMeta(payload))
            put("device_event_id", eventId)
        }

        // ruta_id may be stored as a number or as text, so it is normalized here.
        val routeId = numberToInt(queuedPayload["ruta_id"])

        if (routeId <= 0) {
            throw IllegalStateException("No hay una ruta válida para registrar la novedad.")
        }

        view.showLoading(true)

        if (detenerSiRutaFueTransferida(routeId)) {
            view.showLoading(false)
            return
        }

        if (!offlineStore.hasValidatedInternet() || offlineStore.hasPendingForOwner(sessionStore.conductorDocumento)) {
            // The inner try reports a failed local save as an error. The outer finally hides the
            // spinner either way.
            try {
                try {
                    offlineStore.enqueue(
                        endpoint = "appconductor/novedad",
                        payload = queuedPayload,
                        eventId = eventId
                    )
                    renderCachedIfAvailable(routeId)
                    actualizarIndicadorCola()
                } catch (throwable: Throwable) {
                    view.showError(
                        throwable.message ?: "No fue posible guardar la novedad localmente."
                    )
                }
            } finally {
                view.showLoading(false)
            }

            return
        }

        try {
            val response = repository.postCritical(
                endpoint = "appconductor/novedad",
                payload = queuedPayload
            )

            // A portal response that is not ok is a rejection. It is raised as a non-network
            // error, so it is shown and not queued.
            if (!response.ok) {
                throw IllegalStateException(
                    response.msg
                        ?: response.err
                        ?: "El portal no confirmó la novedad."
                )
            }

            val dto = fetchServerEffective(requestedRouteId = routeId)
            applyResumen(dto)
        } catch (throwable: Throwable) {
            if (OfflineSyncManager.isNetworkLike(throwable)) {
                try {
                    offlineStore.enqueue(
                        endpoint = "appconductor/novedad",
                        payload = queuedPayload,
                        eventId = eventId
                    )
                    renderCachedIfAvailable(routeId)
                    actualizarIndicadorCola()
                } catch (localThrowable: Throwable) {
                    view.showError(
                        localThrowable.message
                            ?: "No fue posible guardar la novedad localmente."
                    )
                }
            } else {
                view.showError(
                    throwable.message
                        ?: "No fue posible actualizar la novedad."
                )
            }
        } finally {
            view.showLoading(false)
        }
    }

    /**
     * Shared path for delivery marks and postponements: stamp, transfer check, queue or post, then
     * track and refresh. A route ID of 0 skips the transfer check and tracking.
     */
    private suspend fun ejecutarAccionEntrega(
        endpoint: String,
        payload: Map<String, Any?>,
        trackingLocation: LocationPayload?
    ) {
        // Cada acción lleva un ID de evento propio para identificarla en la cola y en el servidor.
        val eventId = OfflineActionStore.newEventId(endpoint)
        val queuedPayload = LinkedHashMap<String, Any?>().apply {
            putAll(withDeviceMeta(payload))
            put("device_event_id", eventId)
        }

        // Normalized because ruta_id may arrive as any number type or as text.
        val routeId = numberToInt(queuedPayload["ruta_id"])

        view.showLoading(true)

        if (detenerSiRutaFueTransferida(routeId)) {
            view.showLoading(false)
            return
        }

        if (!offlineStore.hasValidatedInternet() || offlineStore.hasPendingForOwner(sessionStore.conductorDocumento)) {
            // The nested try reports a failed enqueue as an error telling the driver not to
            // continue. The finally hides the spinner either way.
            try {
                try {
                    offlineStore.enqueue(
                        endpoint = endpoint,
                        payload = queuedPayload,
                        eventId = eventId
                    )
                    renderCachedIfAvailable(routeId)
                    actualizarIndicadorCola()
                } catch (throwable: Throwable) {
                    view.showError(
                        throwable.message
                            ?: "No fue posible guardar la entrega localmente. No continúes hasta reintentar."
                    )
                }
            } finally {
                view.showLoading(false)
            }

            return
        }

        try {
            val response = repository.postCritical(
                endpoint = endpoint,
                payload = queuedPayload
            )

            if (!response.ok) {
                // Rechazo del portal: se muestra el error en vez de guardarlo como pendiente.
                throw IllegalStateException(
                    response.msg ?: response.err ?: "El portal no confirmó la entrega."
                )
            }

            // Ubicación automática solo cuando la acción se confirmó en el servidor.
            if (routeId > 0 && trackingLocation != null) {
                emitirTrackingBestEffort(
                    rutaId = routeId,
                    location = trackingLocation,
                    eventType = "entrega"
                )
            }

            // The refetch runs only after a confirmed post. A failure here lands in the catch
            // below, and a network-like one queues the action again.
            val dto = fetchServerEffective(requestedRouteId = routeId)
            applyResumen(dto)
        } catch (throwable: Throwable) {
            if (OfflineSyncManager.isNetworkLike(throwable)) {
                // Sin confirmación por fallo de red: se guarda en la cola local.
                try {
                    offlineStore.enqueue(
                        endpoint = endpoint,
                        payload = queuedPayload,
                        eventId = eventId
                    )
                    renderCachedIfAvailable(routeId)
                    actualizarIndicadorCola()
                } catch (localThrowable: Throwable) {
                    view.showError(
                        localThrowable.message
                            ?: "No fue posible guardar la entrega localmente. No continúes hasta reintentar."
                    )
                }
            } else {
                view.showError(throwable.message ?: "No fue posible guardar la entrega.")
            }
        } finally {
            view.showLoading(false)
        }
    }

    /**
     * Posts the activation with the given event ID and turns a response that is not ok into an
     * IllegalStateException carrying the server's message.
     */
    private suspend fun activarPospuestoOnline(
        routeId: Int,
        rowHash: String,
        documentoRef: String,
        eventId: String
    ) {
        val response = repository.postCritical(
            endpoint = "appconductor/activarPospuesto",
            payload = withDeviceMeta(
                mapOf(
                    "ruta_id" to routeId,
                    "ruta_fecha" to (resumenActual?.ruta?.fecha ?: resumenActual?.fecha),
                    "row_hash" to rowHash,
                    "documento_ref" to documentoRef,
                    "device_event_id" to eventId
                )
            )
        )

        if (!response.ok) {
            throw IllegalStateException(
                response.msg ?: response.err ?: "No fue posible activar el pospuesto."
            )
        }
    }

    /**
     * Fetches the server summary, stores it with the route's offline plan, and returns it with
     * queued actions laid over it. Without a route, the state is saved with no plan and the raw
     * summary is returned.
     */
    private suspend fun fetchServerEffective(requestedRouteId: Int): ResumenDto {
        val dto = repository.resumen(requestedRouteId)
        val routeId = dto.ruta?.id ?: 0

        if (routeId <= 0) {
            routeStore.saveServerState(dto, null)
            return dto
        }

        val plan = repository.planOffline(routeId)
        routeStore.saveServerState(dto, plan)

        // Falls back to the raw summary when the store cannot build an effective version.
        return routeStore.getEffective(routeId, offlineStore.all()) ?: dto
    }

    /**
     * The default route ID is read from the session at each call. It returns whether a cached
     * effective summary existed and was applied.
     */
    private fun renderCachedIfAvailable(
        routeId: Int = sessionStore.selectedRouteId
    ): Boolean {
        val cached = routeStore.getEffective(
            routeId = routeId,
            actions = offlineStore.all()
        )

        if (cached == null) {
            return false
        }

        applyResumen(cached)
        return true
    }

    /**
     * Makes a summary current: stores it in memory and in the session, renders it, and keeps the
     * tracking service in line with the route state. Other states leave tracking as it is.
     */
    private fun applyResumen(resumen: ResumenDto) {
        resumenActual = resumen
        sessionStore.saveActiveRoute(resumen.ruta)
        view.renderResumen(resumen)

        val estado = resumen.ruta?.estado.orEmpty()

        when (estado) {
            "iniciada" -> view.startTrackingService(resumen.ruta?.id ?: 0)
            "finalizada" -> view.stopTrackingService()
        }
    }

    /**
     * Announces a changed next stop only when both stops exist. A stop appearing or disappearing
     * is silent.
     */
    private fun notifyIfNextDestinationChanged(
        before: DocumentoEntregaDto?,
        after: DocumentoEntregaDto?
    ) {
        if (!sameDestination(before, after)) {
            if (before != null && after != null) {
                view.showOrderChanged(after.documento, after.orden)
            }
        }
    }

    /**
     * Prefers the snapshot of what the driver last saw and falls back to the previous delivery. It
     * returns whether a change was announced, and returns false when there is no next stop.
     */
    private fun notifyIfPresentedDestinationChanged(
        presented: AppSessionStore.OrderMonitorSnapshot?,
        fallbackBefore: DocumentoEntregaDto?,
        after: DocumentoEntregaDto?
    ): Boolean {
        val afterItem = after ?: return false
        val afterHash = afterItem.row_hash.trim()
        val presentedRowHash = presented?.rowHash?.trim().orEmpty()

        // Example: snapshot hash A1 and new hash B2 counts as changed. A blank snapshot hash falls
        // back to comparing with the previous delivery.
        val changed = when {
            // Con ambos hashes se compara el destino del snapshot con el nuevo;
            // si no, se compara con la entrega anterior.
            presentedRowHash.isNotBlank() && afterHash.isNotBlank() -> presentedRowHash != afterHash
            fallbackBefore != null -> !sameDestination(fallbackBefore, after)
            else -> false
        }

        if (changed) {
            view.showOrderChanged(afterItem.documento, afterItem.orden)
        }

        return changed
    }

    /**
     * Two nulls match and a single null does not. Hashes decide when both are non-blank; otherwise
     * documents are compared trimmed and ignoring case, so hashes blank and X with documents f-10
     * and F-10 count as the same destination.
     */
    private fun sameDestination(
        before: DocumentoEntregaDto?,
        after: DocumentoEntregaDto?
    ): Boolean {
        if (before == null || after == null) {
            return before == null && after == null
        }

        val beforeHash = before.row_hash.trim()
        val afterHash = after.row_hash.trim()

        return if (beforeHash.isNotBlank() && afterHash.isNotBlank()) {
            beforeHash == afterHash
        } else {
            before.documento.trim().equals(after.documento.trim(), ignoreCase = true)
        }
    }

    /**
     * Sets the banner from the queue alone: hidden when empty, interrupted when online, offline
     * otherwise.
     */
    private fun actualizarIndicadorCola() {
        val pending = offlineStore.count()

        when {
            pending <= 0 -> view.hideConnectionStatus()
            offlineStore.hasValidatedInternet() -> view.showSyncInterrupted(
                pendingCount = pending
            )
            else -> view.showOfflineStatus(pendingCount = pending)
        }
    }

    /**
     * Adds the capture time only once. A payload that already carries it is returned unchanged, so
     * passing it through again keeps the original time.
     */
    private fun withDeviceMeta(payload: Map<String, Any?>): Map<String, Any?> {
        if (payload.containsKey("device_captured_at_ms")) return payload

        return payload.toMutableMap().apply {
            put("device_captured_at_ms", System.currentTimeMillis())
        }
    }

    /**
     * Numbers are truncated. Text is parsed as a double and truncated, so 12.9 becomes 12, while
     * null or unparseable values give 0, which callers treat as no route.
     */
    private fun numberToInt(value: Any?): Int {
        return when (value) {
            is Number -> value.toInt()
            else -> value?.toString()?.toDoubleOrNull()?.toInt() ?: 0
        }
    }

    /**
     * Sends one tracking point and swallows any failure, so tracking can never fail the action it
     * follows. It skips routes without a positive ID and drivers with a blank document.
     */
    private suspend fun emitirTrackingBestEffort(
        rutaId: Int,
        location: LocationPayload,
        eventType: String
    ) {
        val documento = sessionStore.conductorDocumento.trim()

        if (rutaId <= 0 || documento.isBlank()) {
            return
        }

        runCatching {
            trackingRepository.registrarUbicacion(
                rutaId = rutaId,
                conductorDocumento = documento,
                location = location,
                eventType = eventType
            )
        }
    }
}
