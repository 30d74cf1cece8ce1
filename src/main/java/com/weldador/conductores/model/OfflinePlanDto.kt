package com.weldador.conductores.model

/**
 * Plan offline de una ruta: documentos de entrega, pospuestos y novedad activa.
 */
data class OfflinePlanDto(
    val ruta_id:        Int                      = 0,
    val generado_en:    String                   = "",
    val documentos:     List<DocumentoEntregaDto> = emptyList(),
    val pospuestos:     List<PospuestoDto>        = emptyList(),
    val novedad_activa: NovedadRutaDto?           = null
)
