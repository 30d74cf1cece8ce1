/*
 * Suspends while the controller reloads the summary through cargarResumen.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.permissionLauncherRun() {
    controller.cargarResumen()
}
