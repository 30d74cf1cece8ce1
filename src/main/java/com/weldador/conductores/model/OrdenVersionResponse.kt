/*
 * Carries a success flag, optional message and error text, and an optional version.
 */
package com.weldador.conductores.model

data class OrdenVersionResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val version: OrdenVersionDto? = null
)
