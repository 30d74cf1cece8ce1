/*
 * Carries a success flag that defaults to false, plus optional message and error strings.
 */
package com.weldador.conductores.model

data class SimpleResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null
)
