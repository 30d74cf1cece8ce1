/*
 * Holds a version reply: an ok flag, optional msg and err texts, and an optional version.
 */
package com.weldador.conductores.model

data class AppVersionResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val version: AppVersionDto? = null
)
