/*
 * Passes control to the controller's reconnect handling, then always clears the in-progress flag.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.recuperarConectividad() {
    try {
        controller.onConnectivityRestored()
    } finally {
        // The finally block resets the flag even if the controller throws or the coroutine is
        // cancelled.
        connectivityRecoveryInProgress = false
    }
}
