package com.weldador.conductores.model

/**
 * Novedad activa de una ruta sobre una entrega; only detalle and device_captured_at may be null.
 */
data class NovedadRutaDto(
    val ruta_id: Int = 0,
    val row_hash: String = "",
    val documento_ref: String = "",
    val codigo: String = "",
    val nombre: String = "",
    val detalle: String? = null,
    val activa: Boolean = false,
    val device_captured_at: String? = null
)
