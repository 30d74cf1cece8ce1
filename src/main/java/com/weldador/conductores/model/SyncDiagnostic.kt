package com.weldador.conductores.model

/**
 * Registro de diagnóstico de una acción offline pendiente de sincronizar.
 */
data class SyncDiagnostic(
    val log_id: String = "",
    val owner_conductor_doc: String = "",
    val ruta_id: Int = 0,
    val documento_ref: String = "",
    val device_event_id: String = "",
    val accion: String = "",
    val resultado: String = "",
    val categoria: String = "",
    val intentos: Int = 0,
    val capturada_en_ms: Long = 0L,
    val registrado_en_ms: Long = 0L,
    val version_app: String = ""
)
