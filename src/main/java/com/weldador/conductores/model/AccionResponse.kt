/*
 * Response with an ok flag, message or error text, next document, postponed items, route and
 * summary.
 */
package com.weldador.conductores.model

data class AccionResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val next: DocumentoEntregaDto? = null,
    val pospuestos: List<PospuestoDto> = emptyList(),
    val ruta: RutaDto? = null,
    val resumen: ResumenDto? = null,
)
