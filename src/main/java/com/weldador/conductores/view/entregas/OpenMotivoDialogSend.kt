/*
 * Routes a motivo-dialog result to a controller action chosen by the tipo string, attaching the
 * location payload.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.EntregaFotos
import com.weldador.conductores.model.LocationPayload

internal suspend fun EntregasActivity.openMotivoDialogSend(
    tipo: String,
    obs: String,
    fotos: EntregaFotos,
    motivo: String?,
    payload: LocationPayload
) {
    // Only "completo" and "no" are matched, so any other tipo goes to posponer, which drops the
    // fotos. A null motivo is sent as an empty string.
    when (tipo) {
        "completo" -> controller.marcarCompleto(motivo.orEmpty(), obs, fotos, payload)
        "no" -> controller.marcarNoEntregado(motivo.orEmpty(), obs, fotos, payload)
        else -> controller.posponer(motivo.orEmpty(), obs, payload)
    }
}
