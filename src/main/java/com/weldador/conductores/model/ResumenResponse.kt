/*
 * Holds a success flag, optional message and error text, and an optional summary.
 */
package com.weldador.conductores.model

data class ResumenResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val resumen: ResumenDto? = null
)
