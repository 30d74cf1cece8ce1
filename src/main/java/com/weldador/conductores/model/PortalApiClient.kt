/*
 * Sends JSON requests over OkHttp to a PHP portal that routes on an index.php url query parameter
 * and identifies the user by a PHPSESSID cookie. get, post and postRaw build the URL, attach the
 * stored session in baseRequest, and run through executeWithSessionRecovery. On a 401/403 or a
 * session-expired message, that method logs in again with the stored credentials and replays the
 * request once. unwrap turns each raw result into the body text, an IOException for transient
 * failures, or an IllegalStateException with a readable message. The offline-owner methods carry
 * an explicit session id and bypass the stored session and recovery.
 */
package com.weldador.conductores.model

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

class PortalApiClient(private val sessionStore: AppSessionStore) {
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * retryOnConnectionFailure lets OkHttp retry connection-level failures on its own; this is
     * separate from the session-level retry in executeWithSessionRecovery.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun get(path: String, query: Map<String, String> = emptyMap()): String {
        val url = buildUrl(path, query)
        // A factory is passed instead of a built request so the retry calls baseRequest again and
        // picks up the session id that refreshSessionFromStoredCredentials just saved.
        return executeWithSessionRecovery(path) {
            baseRequest(url).get().build()
        }
    }

    fun post(path: String, payload: Any? = null): String {
        return postRaw(path, payload)
    }

    fun postRaw(path: String, payload: Any? = null): String {
        val url = buildUrl(path)
        // A null payload is sent as an empty object rather than the literal null.
        val json = gson.toJson(payload ?: emptyMap<String, Any>())
        return executeWithSessionRecovery(path) {
            baseRequest(url).post(json.toRequestBody(jsonType)).build()
        }
    }

    fun loginOfflineOwner(credentials: AppSessionStore.StoredCredentials): LoginResponse {
        val url = buildUrl("appconductor/login")
        val body = gson.toJson(
            mapOf(
                "usuario" to credentials.usuario,
                "clave" to credentials.clave
            )
        ).toRequestBody(jsonType)

        // The stored cookie is left off so a stale session is not sent with the login itself.
        val response = executeRaw(baseRequest(url, includeSession = false).post(body).build())
        // This response bypasses unwrap, so even a 5xx here ends as IllegalStateException rather
        // than IOException.
        if (!response.successful) {
            throw IllegalStateException("No se pudo autenticar al dueño de los pendientes.")
        }

        val parsed = gson.fromJson(response.body, LoginResponse::class.java)
        val sessionId = parsed.session_id.orEmpty()
        if (!parsed.ok || sessionId.isBlank()) {
            throw IllegalStateException("La sesión de recuperación no fue autorizada.")
        }
        // The new session is returned but not saved; callers pass it to getAsOfflineOwner or
        // postAsOfflineOwner.
        return parsed
    }

    fun getAsOfflineOwner(path: String, query: Map<String, String>, sessionId: String): String {
        val url = buildUrl(path, query)
        // There is no recovery on this path; an expired owner session surfaces from unwrap as an
        // exception.
        return unwrap(executeRaw(ownerRequest(url, sessionId).get().build()))
    }

    fun postAsOfflineOwner(path: String, payload: Any?, sessionId: String): String {
        val url = buildUrl(path)
        val body = gson.toJson(payload ?: emptyMap<String, Any>()).toRequestBody(jsonType)
        return unwrap(executeRaw(ownerRequest(url, sessionId).post(body).build()))
    }

    private fun ownerRequest(url: String, sessionId: String): Request.Builder {
        // The pattern allows only 22 to 256 letters, digits, commas and hyphens, so nothing else
        // can enter the Cookie header value.
        require(sessionId.matches(Regex("[A-Za-z0-9,-]{22,256}"))) { "Sesión de recuperación no válida." }
        return baseRequest(url, includeSession = false)
            .addHeader("Cookie", "PHPSESSID=$sessionId")
    }

    private fun baseRequest(url: String, includeSession: Boolean = true): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader("Cache-Control", "no-store")
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader("User-Agent", "PortalConductores/4.0.24 Android")
            .addHeader("Connection", "close")

        if (includeSession) {
            val sessionId = sessionStore.sessionId
            // A blank stored id means no Cookie header is sent at all.
            if (sessionId.isNotBlank()) builder.addHeader("Cookie", "PHPSESSID=$sessionId")
        }
        return builder
    }

    private fun executeWithSessionRecovery(path: String, requestFactory: () -> Request): String {
        val first = executeRaw(requestFactory())
        // Only one replay happens; if the refresh fails, the first response is unwrapped and its
        // error is reported.
        if (shouldAttemptSessionRecovery(path, first)) {
            if (refreshSessionFromStoredCredentials()) {
                return unwrap(executeRaw(requestFactory()))
            }
        }
        return unwrap(first)
    }

    private fun executeRaw(request: Request): RawResponse {
        // use closes the response after the whole body has been read into a string.
        client.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            return RawResponse(response.code, response.isSuccessful, rawBody)
        }
    }

    private fun unwrap(response: RawResponse): String {
        if (!response.successful) {
            // For example, 503 or 429 throws IOException, while 404 goes on to
            // IllegalStateException with text taken from the body.
            if (response.code in 500..599 || response.code in setOf(408, 425, 429)) {
                throw IOException("Servidor temporalmente no disponible (HTTP ${response.code}).")
            }
            throw IllegalStateException(friendlyErrorMessage(response.body, "Error HTTP ${response.code}"))
        }

        val trimmed = response.body.trimStart()
        // A 200 response whose body starts with "<html" is treated as transient and throws
        // IOException.
        if (trimmed.isEmpty() || !(trimmed.startsWith("{") || trimmed.startsWith("["))) {
            throw IOException("El portal no devolvió una respuesta JSON válida. Se reintentará la operación.")
        }

        return response.body
    }

    private fun shouldAttemptSessionRecovery(path: String, response: RawResponse): Boolean {
        val normalizedPath = path.trim().lowercase(Locale.ROOT)
        // A failing login or logout is never answered with another login.
        if (normalizedPath == "appconductor/login" || normalizedPath == "appconductor/logout") return false
        // Recovery is attempted only while the store reports a valid session for today.
        if (!sessionStore.hasValidSessionToday()) return false

        if (response.code == 401 || response.code == 403) return true
        return isSessionExpiredPayload(response.body)
    }

    /**
     * Synchronized so concurrent callers log in one at a time on this client, though each caller
     * still performs its own login once it holds the lock.
     */
    @Synchronized
    private fun refreshSessionFromStoredCredentials(): Boolean {
        if (!sessionStore.hasValidSessionToday()) return false
        val credentials = sessionStore.getStoredCredentials() ?: return false

        return try {
            val url = buildUrl("appconductor/login")
            val body = gson.toJson(
                mapOf(
                    "usuario" to credentials.usuario,
                    "clave" to credentials.clave
                )
            ).toRequestBody(jsonType)

            val response = executeRaw(baseRequest(url, includeSession = false).post(body).build())
            if (!response.successful) return false

            val parsed = gson.fromJson(response.body, LoginResponse::class.java)
            val sessionId = parsed.session_id.orEmpty()
            if (!parsed.ok || sessionId.isBlank()) return false

            sessionStore.saveSession(sessionId, parsed.conductor)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun isSessionExpiredPayload(raw: String): Boolean {
        val message = raw.trim()
        if (message.isBlank()) return false

        // The keys are tried in order msg, err, error, message, and the whole body is used when
        // none holds a non-blank string.
        return isSessionExpiredMessage(
            extractJsonString(message, "msg")
                ?: extractJsonString(message, "err")
                ?: extractJsonString(message, "error")
                ?: extractJsonString(message, "message")
                ?: message
        )
    }

    private fun friendlyErrorMessage(raw: String, fallback: String): String {
        val message = raw.trim()
        val extracted = extractJsonString(message, "msg")
            ?: extractJsonString(message, "err")
            ?: extractJsonString(message, "error")
            ?: extractJsonString(message, "message")

        if (!extracted.isNullOrBlank()) {
            return if (isSessionExpiredMessage(extracted)) {
                "Tu sesión finalizó. Ingresa nuevamente para continuar."
            } else {
                extracted
            }
        }

        // This matches only the compact form with no space after the colon.
        if (message.startsWith("{") && message.contains("\"ok\":false")) {
            return "No fue posible completar la solicitud. Revisa los datos e intenta nuevamente."
        }

        // A non-JSON body is returned as the message itself, and an empty one falls back to the
        // HTTP code text.
        return message.ifBlank { fallback }
    }

    private fun isSessionExpiredMessage(value: String): Boolean {
        // Accents are stripped so "Sesión finalizó" becomes "sesion finalizo" and matches.
        val normalized = value.lowercase(Locale.ROOT)
            .replace("á", "a")
            .replace("é", "e")
            .replace("í", "i")
            .replace("ó", "o")
            .replace("ú", "u")

        return normalized.contains("sesion") &&
            (normalized.contains("finalizo") ||
                normalized.contains("expirada") ||
                normalized.contains("no iniciada") ||
                normalized.contains("no esta activa") ||
                normalized.contains("no activa"))
    }

    // Scans the raw text for the first non-blank string value of the key, without a full JSON parse.
    private fun extractJsonString(raw: String, key: String): String? {
        val marker = "\"$key\""
        var searchedAt = 0
        while (searchedAt < raw.length) {
            val keyIndex = raw.indexOf(marker, searchedAt)
            if (keyIndex < 0) return null

            // The search starts after the key, so the first colon found is taken as its separator.
            var cursor = keyIndex + marker.length
            val colonIndex = raw.indexOf(':', cursor)
            if (colonIndex < 0) return null
            cursor = colonIndex + 1
            while (cursor < raw.length && raw[cursor].isWhitespace()) cursor++

            if (cursor < raw.length && raw[cursor] == '"') {
                val value = readJsonString(raw, cursor)
                if (!value.isNullOrBlank()) return value.trim()
                // A blank string value resumes the search just past its opening quote, so a later
                // key with text can still win.
                searchedAt = cursor + 1
            } else {
                // A non-string value such as null or a number resumes the search just after the
                // key.
                searchedAt = keyIndex + marker.length
            }
        }

        return null
    }

    /**
     * Returns null when no closing quote is found, which extractJsonString treats like a blank
     * value.
     */
    private fun readJsonString(raw: String, startQuoteIndex: Int): String? {
        val out = StringBuilder()
        var index = startQuoteIndex + 1
        while (index < raw.length) {
            val char = raw[index]
            when (char) {
                '"' -> return out.toString()
                '\\' -> {
                    if (index + 1 >= raw.length) return out.toString()
                    when (val escaped = raw[index + 1]) {
                        '"', '\\', '/' -> out.append(escaped)
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (index + 5 < raw.length) {
                                val hex = raw.substring(index + 2, index + 6)
                                val codePoint = hex.toIntOrNull(16)
                                // Digits that are not valid hex are appended literally.
                                if (codePoint != null) out.append(codePoint.toChar()) else out.append(hex)
                                index += 4
                            }
                        }
                        else -> out.append(escaped)
                    }
                    index += 2
                }
                else -> {
                    out.append(char)
                    index++
                }
            }
        }

        return null
    }

    private fun buildUrl(path: String, query: Map<String, String> = emptyMap()): String {
        val base = sessionStore.baseUrl
        val cleanPath = path.trim()
        // The base is joined directly to index.php, so it must already end with a separator; the
        // path itself is not encoded.
        val url = StringBuilder("${base}index.php?url=$cleanPath")
        // Blank values are dropped and only values are encoded, so {"q":"a b","x":""} appends
        // &q=a+b.
        val filtered = query.filterValues { it.isNotBlank() }
        if (filtered.isNotEmpty()) {
            url.append('&')
            url.append(filtered.entries.joinToString("&") { (key, value) ->
                "$key=${URLEncoder.encode(value, "UTF-8")}"
            })
        }
        return url.toString()
    }

    /**
     * successful mirrors OkHttp's isSuccessful, meaning a 2xx code.
     */
    private data class RawResponse(
        val code: Int,
        val successful: Boolean,
        val body: String
    )
}
