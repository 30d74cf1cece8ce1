/*
 * Carries an order's version hash, position, route state and transfer details, with every field
 * defaulting to null or false.
 */
package com.weldador.conductores.model

data class OrdenVersionDto(
    val row_hash: String? = null,
    val orden: Int? = null,
    val estado_ruta: String? = null,
    val transferida: Boolean = false,
    val transferida_a_nombre: String? = null,
    val mensaje_transferencia: String? = null,
    val transferencia_evento_id: Int? = null,
    val transferencia_evento_mensaje: String? = null,
    val transferencia_facturas: Int? = null
)
