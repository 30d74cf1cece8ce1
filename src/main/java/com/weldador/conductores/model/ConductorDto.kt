/*
 * Pairs a documento string with a nombre; both default to empty strings.
 */
package com.weldador.conductores.model

data class ConductorDto(
    val documento: String = "",
    val nombre: String = ""
)
