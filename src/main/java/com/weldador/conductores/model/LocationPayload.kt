/*
 * Carries a required lat/lng pair plus optional precision_m, velocidad_m_s, rumbo_grados and
 * capturada_en fields.
 */
package com.weldador.conductores.model

data class LocationPayload(
    val lat: Double,
    val lng: Double,
    val precision_m: Float? = null,
    val velocidad_m_s: Float? = null,
    val rumbo_grados: Float? = null,
    val capturada_en: String? = null
)
