/*
 * Single product line; cantidad is a Double, so fractional amounts fit, defaulting to 0.0.
 */
package com.weldador.conductores.model

data class ProductoDto(
    val articulo: String = "",
    val nombre_articulo: String = "",
    val cantidad: Double = 0.0
)
