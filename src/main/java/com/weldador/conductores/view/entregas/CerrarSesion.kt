/*
 * Suspending extension that delegates straight to controller.cerrarSesion on the activity.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.cerrarSesion() {
    controller.cerrarSesion()
}
