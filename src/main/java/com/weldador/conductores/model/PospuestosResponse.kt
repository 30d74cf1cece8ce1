/*
 * Pairs a pospuestos list with ok, msg and err; by default ok is false and the list is empty.
 */
package com.weldador.conductores.model

data class PospuestosResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val pospuestos: List<PospuestoDto> = emptyList()
)
