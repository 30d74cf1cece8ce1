/*
 * Describes one delivery document by its row_hash, client, address, optional estado, motivo and
 * observacion, and its ProductoDto items.
 */
package com.weldador.conductores.model

data class DocumentoEntregaDto(
    val row_hash: String = "",
    val documento: String = "",
    val orden: Int? = null,
    val cliente_id: String? = null,
    val cliente: String = "",
    val direccion: String = "",
    val estado: String? = null,
    val motivo: String? = null,
    val observacion: String? = null,
    val prioridad_manual: Int = 0,
    val intentos: Int = 0,
    val items: List<ProductoDto> = emptyList()
)
