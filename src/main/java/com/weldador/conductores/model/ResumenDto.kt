/*
 * Bundles conductor, ruta and rutas, entrega_actual, pospuestos and novedad_activa; nullable parts
 * default to null and lists to empty.
 */
package com.weldador.conductores.model

data class ResumenDto(
    val fecha: String = "",
    val conductor: ConductorDto? = null,
    val ruta: RutaDto? = null,
    val rutas: List<RutaDto> = emptyList(),
    val entrega_actual: DocumentoEntregaDto? = null,
    val pospuestos: List<PospuestoDto> = emptyList(),
    val novedad_activa: NovedadRutaDto? = null
)
