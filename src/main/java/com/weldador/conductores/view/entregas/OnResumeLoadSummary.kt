/*
 * Suspending extension that delegates summary loading to the activity's controller.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.onResumeLoadSummary() {
    controller.cargarResumen()
}
