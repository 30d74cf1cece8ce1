/*
 * Wraps each driver-app endpoint of the portal in a suspend function that moves to Dispatchers.IO,
 * sends the request through the injected PortalApiClient and parses the returned text with one
 * shared Gson instance into a response type. Every method then checks the response's ok flag. When
 * it is false, the method throws IllegalStateException whose message is the server's msg, else its
 * err, else a fixed Spanish fallback. On success, most methods return the whole response, while
 * resumen, planOffline, iniciar and ordenVersion unwrap a nested DTO and substitute a default when
 * it is absent. Server-reported failures reach callers only as exceptions, so callers must catch
 * around each call.
 */
package com.weldador.conductores.model

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PortalRepository(private val api: PortalApiClient) {
    /**
     * One Gson instance is shared by all calls; Gson is thread-safe, so concurrent coroutines can
     * parse with it.
     */
    private val gson = Gson()

    /**
     * Only the user name is trimmed; the password is sent exactly as typed, so surrounding spaces
     * stay part of it. The fallback order lets a server msg win over err, e.g. msg null and err
     * "x" yields the message "x".
     */
    suspend fun login(usuario: String, clave: String): LoginResponse = withContext(Dispatchers.IO) {
        val raw = api.post("appconductor/login", mapOf("usuario" to usuario.trim(), "clave" to clave))
        val response = gson.fromJson(raw, LoginResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible iniciar sesión.")
        response
    }

    suspend fun logout(): SimpleResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/logout"), SimpleResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible cerrar sesión.")
        response
    }

    /**
     * A rutaId of zero or less sends no ruta_id parameter at all, e.g. resumen() queries with an
     * empty map while resumen(7) sends ruta_id=7. A missing resumen body becomes an empty
     * ResumenDto rather than null.
     */
    suspend fun resumen(rutaId: Int = 0): ResumenDto = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.get("appconductor/resumen", if (rutaId > 0) mapOf("ruta_id" to rutaId.toString()) else emptyMap()), ResumenResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible consultar el resumen.")
        response.resumen ?: ResumenDto()
    }

    /**
     * When the server answers ok without a plan, an OfflinePlanDto carrying only the requested
     * rutaId is returned, so the caller still knows which route it asked for.
     */
    suspend fun planOffline(rutaId: Int): OfflinePlanDto = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.get("appconductor/planOffline", mapOf("ruta_id" to rutaId.toString())), OfflinePlanResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible preparar la ruta para trabajo sin conexión.")
        response.plan ?: OfflinePlanDto(rutaId)
    }

    suspend fun iniciar(payload: Map<String, Any?>): ResumenDto = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/iniciar", payload), AccionResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible iniciar la ruta.")
        response.resumen ?: ResumenDto()
    }

    suspend fun ordenVersion(rutaId: Int): OrdenVersionDto = withContext(Dispatchers.IO) {
        val response = gson.fromJson(
            api.get("appconductor/ordenVersion", mapOf("ruta_id" to rutaId.toString())),
            OrdenVersionResponse::class.java
        )
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible verificar el orden de entrega.")
        response.version ?: OrdenVersionDto()
    }

    /**
     * Unlike the other lookups, this keeps the nullable doc, so an ok response without a document
     * reaches the caller as null.
     */
    suspend fun actual(rutaId: Int): DocumentoEntregaDto? = withContext(Dispatchers.IO) {
        val response = gson.fromJson(
            api.get("appconductor/actual", mapOf("ruta_id" to rutaId.toString())),
            DocumentoResponse::class.java
        )
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible consultar la entrega actual.")
        response.doc
    }

    /**
     * The caller chooses the endpoint, and the request goes through postRaw rather than post. The
     * failure fallback is generic because the operation is not known here.
     */
    suspend fun postCritical(endpoint: String, payload: Map<String, Any?>): SimpleResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.postRaw(endpoint, payload), SimpleResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible confirmar la operación.")
        response
    }

    suspend fun marcar(payload: Map<String, Any?>): AccionResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/marcar", payload), AccionResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible marcar la entrega.")
        response
    }

    suspend fun posponer(payload: Map<String, Any?>): AccionResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/posponer", payload), AccionResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible posponer la entrega.")
        response
    }

    suspend fun pospuestos(rutaId: Int): List<PospuestoDto> = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.get("appconductor/pospuestos", mapOf("ruta_id" to rutaId.toString())), PospuestosResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible consultar los pospuestos.")
        response.pospuestos
    }

    /**
     * Builds its own body from the route id and the row hash of the postponed entry, instead of
     * taking a caller-built map as marcar and posponer do.
     */
    suspend fun activarPospuesto(rutaId: Int, rowHash: String): AccionResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/activarPospuesto", mapOf("ruta_id" to rutaId, "row_hash" to rowHash)), AccionResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible activar el pospuesto.")
        response
    }

    suspend fun finalizar(payload: Map<String, Any?>): SimpleResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/finalizar", payload), SimpleResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible finalizar la ruta.")
        response
    }

    /**
     * Copies each LocationPayload field under its snake_case key. Here rutaId travels as an Int,
     * not as the string used in the GET query maps.
     */
    suspend fun registrarUbicacion(rutaId: Int, data: LocationPayload): SimpleResponse = withContext(Dispatchers.IO) {
        val response = gson.fromJson(api.post("appconductor/registrarUbicacion", mapOf("ruta_id" to rutaId, "lat" to data.lat, "lng" to data.lng, "precision_m" to data.precision_m, "velocidad_m_s" to data.velocidad_m_s, "rumbo_grados" to data.rumbo_grados, "capturada_en" to data.capturada_en)), SimpleResponse::class.java)
        if (!response.ok) throw IllegalStateException(response.msg ?: response.err ?: "No fue posible registrar la ubicación.")
        response
    }
}
