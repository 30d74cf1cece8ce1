/*
 * Awaits the given suspending callback; any exception it throws reaches the caller.
 */
package com.weldador.conductores.view.entregas

internal suspend fun runConfirmAction(onConfirm: suspend () -> Unit) {
    onConfirm()
}
