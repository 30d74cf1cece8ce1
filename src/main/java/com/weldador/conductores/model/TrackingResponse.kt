package com.weldador.conductores.model

/**
 * ok and accepted default to false; reason names a soft rejection such as "rate_limited".
 */
data class TrackingResponse(
    val ok: Boolean = false,
    val accepted: Boolean = false,
    val reason: String? = null
)
