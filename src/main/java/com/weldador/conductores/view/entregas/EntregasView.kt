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
    fun showOfflineStatus(pendingActions: Int)
    fun hideConnectionStatus()
    fun showSyncStarted(totalActions: Int)
    /**
     * completedActions counts toward the totalActions passed to showSyncStarted.
     */
    fun showSyncProgress(completedActions: Int, totalActions: Int)
    fun showSyncFinished()
    fun showSyncInterrupted(pendingActions: Int)
}
