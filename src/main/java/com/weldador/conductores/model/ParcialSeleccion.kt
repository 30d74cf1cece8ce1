/*
 * Groups an articulo and nombre with two Double amounts, cantidad and entregada.
 */
package com.weldador.conductores.model

data class ParcialSeleccion(
    val articulo: String,
    val nombre: String,
    val cantidad: Double,
    val entregada: Double
)
