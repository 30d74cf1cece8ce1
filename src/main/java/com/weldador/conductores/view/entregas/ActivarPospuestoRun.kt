/*
 * Forwards a postponed entry's row_hash to the controller's activarPospuesto call.
 */
package com.weldador.conductores.view.entregas

import com.weldador.conductores.model.PospuestoDto

internal suspend fun EntregasActivity.activarPospuestoRun(pospuesto: PospuestoDto) { controller.activarPospuesto(pospuesto.row_hash) }
