/*
 * Holds app version fields, each with a default so the class needs no arguments; obligatoria
 * defaults to true.
 */
package com.weldador.conductores.model

data class AppVersionDto(
    val ok: Boolean = true,
    val versionCode: Int = 0,
    val versionName: String = "",
    val obligatoria: Boolean = true,
    val mensaje: String = "",
    val cambios: String = "",
    val apkUrl: String = "",
    val sha256: String = "",
    val apkSizeBytes: Long = 0
)
