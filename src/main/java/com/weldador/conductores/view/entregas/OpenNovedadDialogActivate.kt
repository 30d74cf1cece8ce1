/*
 * Forwards both values of a novedad pair, in order, plus detalle text to activarNovedad.
 */
package com.weldador.conductores.view.entregas

internal suspend fun EntregasActivity.openNovedadDialogActivate(
    item: Pair<String, String>,
    detalle: String
) {
    controller.activarNovedad(item.first, item.second, detalle)
}
