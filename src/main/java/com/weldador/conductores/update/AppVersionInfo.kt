/*
 * Holds version data parsed by Gson; any field missing from the JSON keeps its default, so an
 * absent obligatoria reads as true.
 */
package com.weldador.conductores.update

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    val ok: Boolean = true,
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    val obligatoria: Boolean = true,
    val mensaje: String = "",
    val cambios: String = "",
    @SerializedName("apkUrl") val apkUrl: String = "",
    val sha256: String = "",
    @SerializedName("apkSizeBytes") val apkSizeBytes: Long = 0L
)
