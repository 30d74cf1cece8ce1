package com.weldador.conductores.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.weldador.conductores.model.AppSessionStore
import com.weldador.conductores.model.OfflineActionStore
import com.weldador.conductores.model.OfflineRouteStore
import com.weldador.conductores.model.OfflineSyncManager
import com.weldador.conductores.model.PortalApiClient
import com.weldador.conductores.model.PortalRepository
import com.weldador.conductores.service.RutaTrackingService

/**
 * Worker de respaldo para vaciar el outbox cuando vuelve la red.
 * No inicia si aún hay una entrega visible: en ese caso reintenta después.
 */
class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val session = AppSessionStore(applicationContext)
        val actions = OfflineActionStore(applicationContext)
        // An empty outbox finishes without creating a session or API client.
        if (actions.count() <= 0) return Result.success()
        
        // Sin sesión válida hoy y sin acciones recuperables del propietario, no hay nada que sincronizar
        if (!session.hasValidSessionToday() && !actions.hasRecoverableOwnerActions()) {
            return Result.success()
        }
        
        // Retry waits out the backoff instead of syncing while deliveries are on screen.
        if (RutaTrackingService.isEntregasVisible()) return Result.retry()
        
        return try {
            val api = PortalApiClient(session)
            OfflineSyncManager(
                api,
                PortalRepository(api),
                actions,
                OfflineRouteStore(applicationContext)
            ).syncOnce(3)
            // Actions left after this pass mean a partial sync, so it asks to run again.
            if (actions.count() > 0) Result.retry() else Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}
