/*
 * Last step of a partial delivery: the reason, observation, selected items, photos and location
 * payload go unchanged to the controller's marcarParcial.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.EntregaFotos
import com.weldador.conductores.model.LocationPayload
import com.weldador.conductores.model.ParcialSeleccion

internal suspend fun EntregasActivity.openParcialDialogSend(
    motivo: String,
    obs: String,
    seleccionados: List<ParcialSeleccion>,
    fotos: EntregaFotos,
    payload: LocationPayload
) {
    controller.marcarParcial(motivo, obs, seleccionados, fotos, payload)
}
