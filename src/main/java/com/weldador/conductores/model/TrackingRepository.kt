/*
 * Turns one location reading into a tracking event: registrarUbicacion builds the request map,
 * posts it through TrackingApiClient off the main thread and maps the reply text to a
 * TrackingResponse.
 */
package com.weldador.conductores.model

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO and parses the tracking reply with Gson.
 */
class TrackingRepository(private val api: TrackingApiClient) {
    private val gson = Gson()

    /**
     * The default eventId draws a new id on every call, built from "tracking_" plus the event
     * type. A caller that must send the same device_event_id again passes it in.
     */
    suspend fun registrarUbicacion(
        rutaId: Int,
        conductorDocumento: String,
        location: LocationPayload,
        eventType: String,
        eventId: String = OfflineActionStore.newEventId("tracking_$eventType")
    ): TrackingResponse = withContext(Dispatchers.IO) {
        val raw = api.post(
            mapOf(
                "ruta_id" to rutaId,
                "conductor_documento" to conductorDocumento,
                "lat" to location.lat,
                "lng" to location.lng,
                "precision_m" to location.precision_m,
                "velocidad_m_s" to location.velocidad_m_s,
                "rumbo_grados" to location.rumbo_grados,
                "capturada_en" to location.capturada_en,
                "event_type" to eventType,
                "device_event_id" to eventId
            )
        )
        // Gson returns null for an empty body, so an empty 2xx reply becomes a TrackingResponse
        // with ok and accepted both false.
        gson.fromJson(raw, TrackingResponse::class.java) ?: TrackingResponse()
    }
}
