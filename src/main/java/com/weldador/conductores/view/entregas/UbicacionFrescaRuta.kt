/*
 * Hands the payload from ejecutarConUbicacionFresca to controller.iniciarRuta.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.ubicacionFrescaRuta() {
    ejecutarConUbicacionFresca { payload ->
        controller.iniciarRuta(payload)
    }
}
