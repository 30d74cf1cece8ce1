package com.weldador.conductores.model

import java.net.URI

/**
 * The app's server addresses are fixed defaults; the system property "conductores.server" (an
 * origin such as http://127.0.0.1:8080) points all of them at another host, keeping their paths.
 */
object ServerAddress {
    fun resolve(defaultUrl: String): String {
        val origin = System.getProperty("conductores.server")?.trim()?.trimEnd('/').orEmpty()
        if (origin.isBlank()) return defaultUrl
        val uri = URI(defaultUrl)
        return origin + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
