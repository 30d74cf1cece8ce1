/*
 * Runs the motivo-dialog submission inside ejecutarConUbicacionFresca, so openMotivoDialogSend
 * receives the LocationPayload that call supplies.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.EntregaFotos

internal suspend fun EntregasActivity.openMotivoDialogFresh(
    tipo: String,
    obs: String,
    fotos: EntregaFotos,
    motivo: String?
) {
    ejecutarConUbicacionFresca { payload ->
        openMotivoDialogSend(
            tipo,
            obs,
            fotos,
            motivo,
            payload
        )
    }
}
