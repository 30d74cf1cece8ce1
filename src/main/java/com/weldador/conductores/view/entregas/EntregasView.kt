package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.ResumenDto

interface EntregasView {
    fun showLoading(show: Boolean)
    fun showError(message: String)
    fun renderResumen(resumen: ResumenDto)
    fun openLogin()
    fun showTransferReceived(message: String)
    fun canApplyLiveOrderUpdate(): Boolean
    /**
     * orden is nullable, so implementations must handle a document without a position.
     */
    fun showOrderChanged(documento: String, orden: Int?)
    fun startTrackingService(rutaId: Int)
    fun stopTrackingService()
    fun showOfflineStatus(pendingCount: Int)
    fun hideConnectionStatus()
    fun showSyncStarted(pendingCount: Int)
    /**
     * done counts toward total, the larger of the pending count at the start and now.
     */
    fun showSyncProgress(done: Int, total: Int)
    fun showSyncFinished()
    fun showSyncInterrupted(pendingCount: Int)
}
