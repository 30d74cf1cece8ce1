/*
 * Suspends while the controller runs finalizarRuta with the given location payload.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.LocationPayload

internal suspend fun EntregasActivity.solicitarFinalizacionRutaFirst(payload: LocationPayload) {
    controller.finalizarRuta(payload)
}
