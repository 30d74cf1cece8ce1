/*
 * Immutable value for one pospuesto row; every property has a default, so an instance can be built
 * from partial data or with no arguments.
 */
package com.weldador.conductores.model

data class PospuestoDto(
    val row_hash: String = "",
    val documento_ref: String = "",
    val orden: Int? = null,
    val cliente_id: String? = null,
    val cliente_nombre: String = "",
    val direccion: String = "",
    val motivo: String? = null,
    val observacion: String? = null,
    val marcada_at: String? = null,
    val prioridad_manual: Int = 0,
    val activado_at: String? = null,
    val activo: Boolean = false
)
