/*
 * Holds two optional Base64 image strings, factura and fachada, both null by default.
 */
package com.weldador.conductores.model

data class EntregaFotos(
    val fotoFacturaBase64: String? = null,
    val fotoFachadaBase64: String? = null
)
