package com.weldador.conductores.model

/**
 * Every field has a default, so a reply lacking ok reads as false with no session.
 */
data class LoginResponse(
    val ok: Boolean = false,
    val msg: String? = null,
    val err: String? = null,
    val session_id: String? = null,
    val conductor: ConductorDto? = null,
    val resumen: ResumenDto? = null
)
