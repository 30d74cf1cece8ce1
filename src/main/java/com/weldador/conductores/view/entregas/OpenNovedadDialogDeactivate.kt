/*
 * Suspending extension that delegates novedad deactivation to the controller.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.openNovedadDialogDeactivate() {
    controller.desactivarNovedad()
}
