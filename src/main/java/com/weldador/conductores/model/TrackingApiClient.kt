/*
 * Sends one tracking event per call. post turns the map into JSON with Gson and sends it with a
 * blocking OkHttp call to the address that ServerAddress resolves. It returns the raw body text,
 * and parsing is left to the caller. post does no threading of its own, so TrackingRepository
 * calls it on the IO dispatcher.
 */
package com.weldador.conductores.model

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Posts position events as JSON to the tracking address. A failed HTTP call throws.
 */
class TrackingApiClient {
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .build()

    fun post(payload: Map<String, Any?>): String {
        val request = Request.Builder()
            .url(ServerAddress.resolve(TRACKING_URL))
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "PortalConductores/4.0.24 Android")
            .post(gson.toJson(payload).toRequestBody(jsonType))
            .build()
        // execute blocks the calling thread. use closes the response on every path, including the
        // throw for a non-2xx code. A 2xx reply with no body returns an empty string.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("El rastreo no respondió (HTTP ${response.code}).")
            return response.body?.string().orEmpty()
        }
    }

    companion object {
        private const val TRACKING_URL = "https://tracking.example/v1/public/ubicaciones"
    }
}
