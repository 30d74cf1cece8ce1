/*
 * Passes the chosen RutaDto unchanged to the controller's seleccionarRuta.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.RutaDto

internal suspend fun EntregasActivity.seleccionarRutaRun(ruta: RutaDto) { controller.seleccionarRuta(ruta) }
