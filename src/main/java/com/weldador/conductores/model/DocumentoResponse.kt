/*
 * Wraps an optional single DocumentoEntregaDto with an ok flag and optional msg and err texts.
 */
package com.weldador.conductores.model

data class DocumentoResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val doc: DocumentoEntregaDto? = null
)
