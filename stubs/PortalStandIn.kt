// Stands in for the portal (index.php?url=appconductor/...), the tracking address (/v1/public/ubicaciones) and the
// update host (version.json and its APK): one loopback HTTP server with its state in memory, loaded from portal-data.json.
package com.weldador.conductores.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random

class PortalStandIn {
    class Conductor(val usuario: String = "", val clave: String = "", val documento: String = "", val nombre: String = "")
    class Item(val articulo: String = "", val nombre_articulo: String = "", val cantidad: Double = 0.0)

    class Doc(
        val row_hash: String = "", val documento: String = "", var orden: Int = 0, val cliente_id: String = "",
        val cliente: String = "", val direccion: String = "", val items: List<Item> = emptyList(),
    ) {
        var estado: String? = null
        var motivo: String? = null
        var observacion: String? = null
        var marcada_at: String? = null
        var pospuesto = false
        var pospuestoSeq = 0
        var activado_at: String? = null
        var prioridad_manual = 0
        var parciales: Map<String, Double> = emptyMap()
        var fotos = 0
    }

    class Ruta(
        val id: Int = 0, var conductor: String = "", val placa: String = "", val obs_ruta: String = "",
        val documentos: MutableList<Doc> = mutableListOf(),
    ) {
        var estado = "pendiente"
        var inicio_at: String? = null
        var fin_at: String? = null
        var novedad: Map<String, Any?>? = null
        var transferida_de: String? = null
        var mensaje_transferencia: String? = null
        var transferencia_evento_id = 0
        var transferencia_evento_mensaje: String? = null
        var transferencia_facturas = 0
    }

    private class Datos(val conductores: List<Conductor> = emptyList(), val rutas: List<Ruta> = emptyList())
    private class Rechazo(message: String) : Exception(message)
    private class Publicada(val versionCode: Int, val versionName: String, val obligatoria: Boolean, val mensaje: String, val cambios: String, val apk: ByteArray?, val sha256: String)

    private val gson = Gson()
    private val datos = PortalStandIn::class.java.getResourceAsStream("/portal-data.json")!!
        .reader(Charsets.UTF_8).use { gson.fromJson(it, Datos::class.java) }
    private val hoy = LocalDate.now().toString()
    private val sessions = HashMap<String, String>()
    private val done = HashMap<String, Any>()
    private val ubicaciones = ArrayList<Map<String, Any?>>()
    private val ultimaAceptada = HashMap<String, Long>()
    private val diagnosticos = LinkedHashMap<String, Map<String, Any?>>()
    private var logins = 0
    private var secuencia = 0
    private var eventos = 0
    private var cortes = 0
    private var corteBytes = 0
    @Volatile private var publicada = Publicada(27, "4.0.24", false, "", "", null, "")
    private var server: HttpServer? = null
    var origin = ""
        private set

    val drivers: List<Conductor> get() = datos.conductores

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (t: Throwable) {
                runCatching { send(ex, 500, fail(t.toString())) }
            } finally {
                runCatching { ex.close() }
            }
        }
        s.start()
        server = s
        origin = "http://127.0.0.1:${s.address.port}"
        return origin
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- what a run or a test drives ----

    /** The named pending documents of the route come first, in this order; the other pending ones keep theirs after them. */
    @Synchronized fun reorder(routeId: Int, vararg documentos: String) {
        val r = route(routeId)
        val pendientes = r.enOrden().filter { !it.pospuesto }
        val primeros = documentos.mapNotNull { ref -> pendientes.firstOrNull { it.documento == ref } }
        val base = r.documentos.filter { it.estado != null }.maxOfOrNull { it.orden } ?: 0
        (primeros + (pendientes - primeros.toSet())).forEachIndexed { i, d ->
            d.orden = base + i + 1
            d.prioridad_manual = 0
        }
    }

    /** Moves pending documents (from any route) to the end of the route; returns the transfer event id ordenVersion reports. */
    @Synchronized fun transferInvoices(toRouteId: Int, vararg documentos: String): Int {
        val destino = route(toRouteId)
        documentos.forEach { ref ->
            val origen = datos.rutas.first { r -> r.documentos.any { it.documento == ref } }
            val d = origen.documentos.first { it.documento == ref }
            origen.documentos.remove(d)
            d.orden = (destino.documentos.maxOfOrNull { it.orden } ?: 0) + 1
            d.pospuesto = false
            d.prioridad_manual = 0
            destino.documentos.add(d)
        }
        destino.transferencia_evento_id = ++eventos
        destino.transferencia_facturas = documentos.size
        destino.transferencia_evento_mensaje =
            "Recibiste ${documentos.size} factura(s) transferida(s): ${documentos.joinToString()}. Se agregaron al final de tu ruta actual."
        return destino.transferencia_evento_id
    }

    /** The route now belongs to another driver; its former driver sees it as transferred. */
    @Synchronized fun transferRoute(routeId: Int, toDocumento: String) {
        val r = route(routeId)
        r.transferida_de = r.conductor
        r.conductor = toDocumento
        r.mensaje_transferencia = "Esta ruta fue transferida a ${nombre(toDocumento)}. No realices más gestiones sobre ella."
    }

    /** Publishes a newer app version with a deterministic APK of sizeBytes, its size and SHA-256 announced. */
    fun publishVersion(versionCode: Int, versionName: String, obligatoria: Boolean = false, sizeBytes: Int = 200 * 1024,
                       mensaje: String = "", cambios: String = "") {
        val apk = Random(versionCode).nextBytes(sizeBytes)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        publicada = Publicada(versionCode, versionName, obligatoria, mensaje, cambios, apk, sha)
    }

    /** The next `times` APK downloads send only afterBytes of their body and then drop the connection. */
    @Synchronized fun interruptDownloads(afterBytes: Int, times: Int = 1) {
        corteBytes = afterBytes
        cortes = times
    }

    @Synchronized fun expireAllSessions() = sessions.clear()

    // ---- what a test reads ----

    @Synchronized fun route(id: Int): Ruta = datos.rutas.first { it.id == id }
    @Synchronized fun document(documento: String): Doc = datos.rutas.flatMap { it.documentos }.first { it.documento == documento }
    @Synchronized fun trackingEvents(): List<Map<String, Any?>> = ubicaciones.toList()
    @Synchronized fun diagnostics(): List<Map<String, Any?>> = diagnosticos.values.toList()
    val loginCount: Int @Synchronized get() = logins

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            path.endsWith("/index.php") -> portal(ex)
            path.endsWith("/ubicaciones") -> tracking(ex)
            path.endsWith("/app-conductores/version.json") -> send(ex, 200, versionJson())
            path.endsWith(".apk") -> apk(ex)
            else -> send(ex, 404, fail("No encontrado."))
        }
    }

    private fun portal(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val name = q["url"].orEmpty().substringAfter("appconductor/").lowercase()
        val b = body(ex) ?: return send(ex, 400, fail("Solicitud inválida."))
        val rid = b.int("ruta_id").takeIf { it > 0 } ?: q["ruta_id"]?.toDoubleOrNull()?.toInt() ?: 0
        val reply: Any = synchronized(this) {
            if (name == "login") return@synchronized login(ex, b)
            val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
                .firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter("=").orEmpty()
            if (name == "logout") {
                sessions.remove(sid)
                return@synchronized ok("Sesión cerrada.")
            }
            val yo = sessions[sid] ?: return send(ex, 401, fail("Sesión finalizó. Ingresa nuevamente."))
            val eventId = b.str("device_event_id")
            if (eventId.isNotBlank()) done[eventId]?.let { return@synchronized it }
            val r = try {
                accion(name, yo, rid, b) ?: return send(ex, 404, fail("Acción no encontrada."))
            } catch (e: Rechazo) {
                fail(e.message!!)
            }
            if (eventId.isNotBlank() && r["ok"] == true) done[eventId] = r
            r
        }
        send(ex, 200, reply)
    }

    private fun login(ex: HttpExchange, b: JsonObject): Any {
        val c = datos.conductores.firstOrNull { it.usuario == b.str("usuario").trim() && it.clave == b.str("clave") }
            ?: return fail("Usuario o contraseña incorrectos.")
        logins++
        val sid = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[sid] = c.documento
        ex.responseHeaders.add("Set-Cookie", "PHPSESSID=$sid; path=/; HttpOnly")
        return mapOf("ok" to true, "msg" to "Bienvenido.", "session_id" to sid, "conductor" to conductorJson(c.documento),
            "resumen" to resumen(c.documento, 0))
    }

    private fun accion(name: String, yo: String, rid: Int, b: JsonObject): Map<String, Any?>? = when (name) {
        "resumen" -> mapOf("ok" to true, "resumen" to resumen(yo, rid))
        "planoffline" -> mapOf("ok" to true, "plan" to plan(ruta(yo, rid, cerrada = true)))
        "actual" -> mapOf("ok" to true, "doc" to ruta(yo, rid, ajena = true, cerrada = true).actual(yo)?.let(::docJson))
        "pospuestos" -> mapOf("ok" to true, "pospuestos" to pospuestosJson(ruta(yo, rid, ajena = true, cerrada = true)))
        "ordenversion" -> mapOf("ok" to true, "version" to ordenVersion(yo, ruta(yo, rid, ajena = true, cerrada = true)))
        "version" -> mapOf("ok" to true, "version" to versionJson())
        "registrarubicacion" -> ruta(yo, rid, cerrada = true).let { ok("Ubicación registrada.") }
        "diagnosticosync" -> {
            val ids = b.get("eventos")?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty().mapNotNull { e ->
                val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                o.str("log_id").takeIf { it.isNotBlank() }?.also { id ->
                    @Suppress("UNCHECKED_CAST")
                    diagnosticos.getOrPut(id) { (gson.fromJson(o, Map::class.java) as Map<String, Any?>) + ("conductor" to yo) }
                }
            }
            mapOf("ok" to true, "aceptados" to ids)
        }
        "iniciar" -> ruta(yo, rid).let { r ->
            if (r.estado == "pendiente") {
                r.estado = "iniciada"
                r.inicio_at = ahora()
            }
            respuesta(yo, r, "Ruta iniciada.")
        }
        "marcar" -> ruta(yo, rid).let { r ->
            val d = pendiente(r, b)
            val estado = b.str("estado").uppercase()
            if (estado !in setOf("COMPLETO", "PARCIAL", "NO_ENTREGADO")) throw Rechazo("Estado de entrega no válido.")
            if (estado == "PARCIAL") {
                d.parciales = b.get("parciales")?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()
                    .filter { it.isJsonObject }.map { it.asJsonObject }.associate { it.str("articulo") to it.dbl("entregada") }
                if (d.parciales.isEmpty()) throw Rechazo("Indica las cantidades entregadas de cada producto.")
            }
            d.estado = estado
            d.motivo = b.str("motivo").ifBlank { null }
            d.observacion = b.str("observacion").ifBlank { null }
            d.marcada_at = ahora()
            d.pospuesto = false
            d.fotos = listOf("foto_factura_base64", "foto_fachada_base64").count { b.str(it).isNotBlank() }
            if (r.novedad?.get("row_hash") == d.row_hash) r.novedad = null
            respuesta(yo, r, "Entrega registrada.")
        }
        "posponer" -> ruta(yo, rid).let { r ->
            val d = pendiente(r, b)
            if (!d.pospuesto) {
                d.pospuesto = true
                d.pospuestoSeq = ++secuencia
                d.prioridad_manual = 0
            }
            d.motivo = b.str("motivo").ifBlank { d.motivo }
            d.observacion = b.str("observacion").ifBlank { null }
            d.marcada_at = ahora()
            val novedad = r.novedad
            if (novedad?.get("row_hash") == d.row_hash) {
                r.novedad = r.actual(yo)?.let { novedad + mapOf("row_hash" to it.row_hash, "documento_ref" to it.documento) }
            }
            respuesta(yo, r, "Entrega pospuesta.")
        }
        "activarpospuesto" -> ruta(yo, rid).let { r ->
            val d = pendiente(r, b)
            if (!d.pospuesto) throw Rechazo("La factura ${d.documento} no está pospuesta.")
            d.pospuesto = false
            d.activado_at = ahora()
            d.prioridad_manual = r.documentos.maxOf { it.prioridad_manual } + 1
            respuesta(yo, r, "Pospuesto activado.")
        }
        "novedad" -> ruta(yo, rid).let { r ->
            r.novedad = if (b.bool("activa")) {
                val d = pendiente(r, b)
                mapOf("ruta_id" to r.id, "row_hash" to d.row_hash, "documento_ref" to d.documento, "codigo" to b.str("codigo"),
                    "nombre" to b.str("nombre"), "detalle" to b.str("detalle").ifBlank { null }, "activa" to true,
                    "device_captured_at" to ahora())
            } else {
                null
            }
            ok("Novedad actualizada.")
        }
        "finalizar" -> ruta(yo, rid).let { r ->
            r.documentos.filter { it.estado == null }.forEach {
                it.estado = "NO_ENTREGADO"
                it.motivo = it.motivo ?: "Sin gestión al finalizar la ruta."
                it.marcada_at = ahora()
                it.pospuesto = false
            }
            r.estado = "finalizada"
            r.fin_at = ahora()
            r.novedad = null
            ok("Ruta finalizada.")
        }
        else -> null
    }

    /** ajena: the driver the route was transferred away from may read it; cerrada: a finished route may be read. */
    private fun ruta(yo: String, id: Int, ajena: Boolean = false, cerrada: Boolean = false): Ruta {
        val r = datos.rutas.firstOrNull { it.id == id } ?: throw Rechazo("La ruta $id no existe.")
        if (r.conductor != yo) {
            if (r.transferida_de != yo) throw Rechazo("La ruta $id no pertenece al conductor.")
            if (!ajena) throw Rechazo("Esta ruta fue transferida a otro conductor y ya no admite más gestiones.")
        }
        if (!cerrada && r.estado == "finalizada") throw Rechazo("La ruta ya fue finalizada.")
        return r
    }

    private fun pendiente(r: Ruta, b: JsonObject): Doc {
        val hash = b.str("row_hash")
        val ref = b.str("documento_ref")
        val d = r.documentos.firstOrNull { if (hash.isNotBlank()) it.row_hash == hash else it.documento.equals(ref, ignoreCase = true) }
            ?: throw Rechazo("La factura no pertenece a la ruta.")
        if (d.estado != null) throw Rechazo("La factura ${d.documento} ya fue gestionada.")
        return d
    }

    /** Pending documents that are not postponed by priority then order, then the postponed ones as they were postponed. */
    private fun Ruta.enOrden(): List<Doc> {
        val pendientes = documentos.filter { it.estado == null }
        return pendientes.filter { !it.pospuesto }.sortedWith(compareByDescending<Doc> { it.prioridad_manual }.thenBy { it.orden }) +
            pendientes.filter { it.pospuesto }.sortedBy { it.pospuestoSeq }
    }

    private fun Ruta.actual(yo: String): Doc? = if (conductor != yo) null else enOrden().firstOrNull { !it.pospuesto }

    private fun resumen(yo: String, rid: Int): Map<String, Any?> {
        val mias = datos.rutas.filter { it.conductor == yo || it.transferida_de == yo }
        val r = if (rid > 0) ruta(yo, rid, ajena = true, cerrada = true) else mias.filter { it.conductor == yo }.let { m ->
            m.firstOrNull { it.estado == "iniciada" } ?: m.firstOrNull { it.estado == "pendiente" } ?: m.firstOrNull()
        }
        return mapOf(
            "fecha" to hoy,
            "conductor" to conductorJson(yo),
            "ruta" to r?.let { rutaJson(it, yo) },
            "rutas" to mias.map { rutaJson(it, yo) },
            "entrega_actual" to r?.actual(yo)?.let(::docJson),
            "pospuestos" to (r?.takeIf { it.conductor == yo }?.let(::pospuestosJson) ?: emptyList()),
            "novedad_activa" to r?.takeIf { it.conductor == yo }?.novedad,
        )
    }

    private fun respuesta(yo: String, r: Ruta, msg: String): Map<String, Any?> = mapOf(
        "ok" to true, "msg" to msg, "next" to r.actual(yo)?.let(::docJson), "pospuestos" to pospuestosJson(r),
        "ruta" to rutaJson(r, yo), "resumen" to resumen(yo, r.id),
    )

    private fun plan(r: Ruta): Map<String, Any?> = mapOf(
        "ruta_id" to r.id, "generado_en" to ahora(), "documentos" to r.enOrden().map(::docJson),
        "pospuestos" to pospuestosJson(r), "novedad_activa" to r.novedad,
    )

    private fun ordenVersion(yo: String, r: Ruta): Map<String, Any?> {
        val actual = r.actual(yo)
        val transferida = r.conductor != yo
        return mapOf(
            "row_hash" to actual?.row_hash, "orden" to actual?.orden, "estado_ruta" to r.estado, "transferida" to transferida,
            "transferida_a_nombre" to (if (transferida) nombre(r.conductor) else null),
            "mensaje_transferencia" to (if (transferida) r.mensaje_transferencia else null),
            "transferencia_evento_id" to r.transferencia_evento_id.takeIf { it > 0 && !transferida },
            "transferencia_evento_mensaje" to r.transferencia_evento_mensaje.takeIf { !transferida },
            "transferencia_facturas" to r.transferencia_facturas.takeIf { it > 0 && !transferida },
        )
    }

    private fun rutaJson(r: Ruta, yo: String): Map<String, Any?> {
        val cerrados = r.documentos.filter { it.estado != null }
        val origen = r.conductor != yo
        return mapOf(
            "id" to r.id, "fecha" to hoy, "obs_ruta" to r.obs_ruta, "placa" to r.placa, "estado" to r.estado,
            "inicio_at" to r.inicio_at, "fin_at" to r.fin_at,
            "cantidad_facturas" to r.documentos.size,
            "cantidad_clientes" to r.documentos.map { it.cliente_id }.distinct().size,
            "cantidad_productos" to r.documentos.sumOf { d -> d.items.sumOf { it.cantidad } },
            "pendientes" to r.documentos.count { it.estado == null },
            "pospuestos" to r.documentos.count { it.estado == null && it.pospuesto },
            "completos" to cerrados.count { it.estado == "COMPLETO" },
            "parciales" to cerrados.count { it.estado == "PARCIAL" },
            "no_entregados" to cerrados.count { it.estado == "NO_ENTREGADO" },
            "transferida" to (if (origen) 1 else 0),
            "transferencia_lado" to (if (origen) "origen" else if (r.transferida_de != null) "destino" else null),
            "transferida_a_nombre" to (if (origen) nombre(r.conductor) else null),
            "transferida_de_nombre" to r.transferida_de?.takeIf { !origen }?.let(::nombre),
            "transferencia_mensaje" to (if (origen) r.mensaje_transferencia else null),
        )
    }

    private fun docJson(d: Doc): Map<String, Any?> = mapOf(
        "row_hash" to d.row_hash, "documento" to d.documento, "orden" to d.orden, "cliente_id" to d.cliente_id,
        "cliente" to d.cliente, "direccion" to d.direccion, "estado" to d.estado, "motivo" to d.motivo,
        "observacion" to d.observacion, "prioridad_manual" to d.prioridad_manual, "items" to d.items,
    )

    private fun pospuestosJson(r: Ruta): List<Map<String, Any?>> = r.enOrden().filter { it.pospuesto }.map { d ->
        mapOf(
            "row_hash" to d.row_hash, "documento_ref" to d.documento, "orden" to d.orden, "cliente_id" to d.cliente_id,
            "cliente_nombre" to d.cliente, "direccion" to d.direccion, "motivo" to d.motivo, "observacion" to d.observacion,
            "marcada_at" to d.marcada_at, "prioridad_manual" to d.prioridad_manual, "activo" to false,
        )
    }

    private fun conductorJson(documento: String) = mapOf("documento" to documento, "nombre" to nombre(documento))

    private fun nombre(documento: String) = datos.conductores.firstOrNull { it.documento == documento }?.nombre.orEmpty()

    private fun versionJson(): Map<String, Any?> = with(publicada) {
        mapOf(
            "ok" to true, "versionCode" to versionCode, "versionName" to versionName, "obligatoria" to obligatoria,
            "mensaje" to mensaje, "cambios" to cambios, "apkUrl" to "$origin/v1/public/app-conductores/portal-conductores-$versionCode.apk",
            "sha256" to sha256, "apkSizeBytes" to (apk?.size ?: 0),
        )
    }

    private fun tracking(ex: HttpExchange) {
        val b = body(ex)
        val ruta = b?.int("ruta_id") ?: 0
        val conductor = b?.str("conductor_documento").orEmpty()
        val eventId = b?.str("device_event_id").orEmpty()
        if (b == null || ex.requestMethod != "POST" || ruta <= 0 || conductor.isBlank() || eventId.isBlank() ||
            b.str("lat").toDoubleOrNull() == null || b.str("lng").toDoubleOrNull() == null
        ) return send(ex, 400, fail("Evento de ubicación inválido."))
        val ahora = System.currentTimeMillis()
        val reply = synchronized(this) {
            when {
                ubicaciones.any { it["device_event_id"] == eventId } -> rastreo(true, "duplicate", "Evento ya registrado.")
                b.dbl("precision_m") > 100 -> rastreo(false, "bad_accuracy", "La precisión de la ubicación es insuficiente.")
                ahora - (ultimaAceptada["$ruta|$conductor"] ?: 0L) < 10_000L -> rastreo(false, "rate_limited", "Ubicaciones demasiado seguidas.")
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    ubicaciones += gson.fromJson(b, Map::class.java) as Map<String, Any?>
                    ultimaAceptada["$ruta|$conductor"] = ahora
                    rastreo(true, null, "Ubicación registrada.")
                }
            }
        }
        send(ex, 200, reply)
    }

    private fun apk(ex: HttpExchange) {
        val p = publicada
        val apk = p.apk
        if (apk == null || !ex.requestURI.rawPath.endsWith("-${p.versionCode}.apk")) return send(ex, 404, fail("Archivo no encontrado."))
        val desde = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toInt()
        if (desde != null && desde >= apk.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${apk.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        val inicio = desde ?: 0
        val corte = synchronized(this) { if (cortes > 0) corteBytes.also { cortes-- } else null }
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (desde != null) ex.responseHeaders.add("Content-Range", "bytes $inicio-${apk.size - 1}/${apk.size}")
        ex.sendResponseHeaders(if (desde != null) 206 else 200, (apk.size - inicio).toLong())
        ex.responseBody.write(apk, inicio, minOf(apk.size - inicio, corte ?: Int.MAX_VALUE))
        ex.responseBody.flush()
    }

    private fun body(ex: HttpExchange): JsonObject? {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (raw.isBlank()) return JsonObject()
        return runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun ok(msg: String) = mapOf("ok" to true, "msg" to msg)
    private fun fail(msg: String) = mapOf("ok" to false, "msg" to msg)
    private fun rastreo(accepted: Boolean, reason: String?, msg: String) = mapOf("ok" to true, "accepted" to accepted, "reason" to reason, "msg" to msg)
    private fun ahora() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    private fun JsonObject.dbl(k: String): Double = str(k).toDoubleOrNull() ?: 0.0
    private fun JsonObject.int(k: String): Int = dbl(k).toInt()
    private fun JsonObject.bool(k: String): Boolean = str(k).let { it == "1" || it.equals("true", ignoreCase = true) }
}
