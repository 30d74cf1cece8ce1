/*
 * Wraps a partial-delivery submission in ejecutarConUbicacionFresca. The payload that call hands
 * to the lambda goes, with motivo, obs, selected items and fotos, to openParcialDialogSend.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.EntregaFotos
import com.weldador.conductores.model.ParcialSeleccion

internal suspend fun EntregasActivity.openParcialDialogFresh(
    motivo: String,
    obs: String,
    seleccionados: List<ParcialSeleccion>,
    fotos: EntregaFotos
) {
    ejecutarConUbicacionFresca { payload ->
        openParcialDialogSend(
            motivo,
            obs,
            seleccionados,
            fotos,
            payload
        )
    }
}
