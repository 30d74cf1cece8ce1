/*
 * Replays queued offline driver actions on top of a server snapshot to produce the summary the app
 * shows before syncing. apply picks the route id, copies the plan's pending and postponed lists,
 * then runs each action for that route in creation order, choosing a branch by the path's last
 * segment and updating the route counters, both lists and the active novedad. The private helpers
 * match documents by hash first and by case-insensitive reference second, and turn loosely typed
 * payload values into strings, booleans and ints. The object holds no state, so the result depends
 * only on the arguments.
 */
package com.weldador.conductores.model

/** Deterministic local reducer for offline route actions. */
internal object OfflineRouteReducer {
    fun apply(
        baseSummary: ResumenDto,
        basePlan: OfflinePlanDto,
        actions: List<OfflineBusinessAction>,
    ): ResumenDto {
        // The plan's ruta_id wins when positive, otherwise the summary route's id is used; for
        // example plan 0 and summary route 7 gives 7. If no positive id is found, the snapshot is
        // returned unchanged.
        val routeId = basePlan.ruta_id.takeIf { it > 0 } ?: baseSummary.ruta?.id ?: 0
        if (routeId <= 0) return baseSummary

        val pendientes = basePlan.documentos.toMutableList()
        val pospuestos = basePlan.pospuestos.toMutableList()
        var route = baseSummary.ruta
        var novedad = basePlan.novedad_activa ?: baseSummary.novedad_activa
        var finalizada = false

        // Actions whose payload has no ruta_id read as 0 and are dropped. sortedBy is stable, so
        // actions with equal timestamps keep their list order.
        actions
            .filter { intValue(it.payload["ruta_id"]) == routeId }
            .sortedBy { it.createdAtMs }
            .forEach { action ->
                val path = action.path.trim().trimStart('/').lowercase()
                val hash = stringValue(action.payload["row_hash"])
                val ref = stringValue(action.payload["documento_ref"])
                when {
                    path.endsWith("appconductor/iniciar") || path.endsWith("/iniciar") -> {
                        route = route?.copy(estado = "iniciada")
                    }
                    path.endsWith("appconductor/marcar") || path.endsWith("/marcar") -> {
                        // The counters change only when the document is still pending. If route is
                        // null, every copy stays null and only the lists change.
                        val index = pendientes.indexOfDocument(hash, ref)
                        if (index >= 0) {
                            pendientes.removeAt(index)
                            pospuestos.removeAll { it.matchesPospuesto(hash, ref) }
                            val estado = stringValue(action.payload["estado"]).uppercase()
                            route = route?.copy(
                                pendientes = (route?.pendientes ?: 0).minus(1).coerceAtLeast(0),
                                pospuestos = pospuestos.size,
                                completos = (route?.completos ?: 0) + (if (estado == "COMPLETO") 1 else 0),
                                parciales = (route?.parciales ?: 0) + (if (estado == "PARCIAL") 1 else 0),
                                no_entregados = (route?.no_entregados ?: 0) + (if (estado == "NO_ENTREGADO") 1 else 0),
                            )
                        }
                        // This runs even when the document was not found, so a novedad tied to
                        // that document is cleared either way.
                        if (novedad?.row_hash.sameHash(hash) || novedad?.documento_ref.sameDocument(ref)) novedad = null
                    }
                    path.endsWith("appconductor/novedad") || path.endsWith("/novedad") -> {
                        // A new novedad replaces any earlier one, and an action with activa false
                        // clears it.
                        novedad = if (boolValue(action.payload["activa"])) NovedadRutaDto(
                            ruta_id = routeId,
                            row_hash = hash,
                            documento_ref = ref,
                            codigo = stringValue(action.payload["codigo"]),
                            nombre = stringValue(action.payload["nombre"]),
                            detalle = nullableString(action.payload["detalle"]),
                            activa = true,
                            device_captured_at = nullableString(action.payload["device_captured_at"]),
                        ) else null
                    }
                    path.endsWith("appconductor/posponer") || path.endsWith("/posponer") -> {
                        val index = pendientes.indexOfDocument(hash, ref)
                        if (index >= 0) {
                            val item = pendientes.removeAt(index)
                            val motivo = stringValue(action.payload["motivo"])
                            val observacion = nullableString(action.payload["observacion"])
                            // The document stays pending but moves to the end with intentos reset,
                            // and it keeps its old motivo when the new one is blank.
                            pendientes.add(item.copy(motivo = motivo.ifBlank { item.motivo }, intentos = 0))
                            // The check prevents a second entry for the same document; new entries
                            // start inactive.
                            if (pospuestos.none { it.matchesPospuesto(hash, ref) }) {
                                pospuestos.add(PospuestoDto(
                                    row_hash = item.row_hash,
                                    documento_ref = item.documento,
                                    orden = item.orden,
                                    cliente_id = item.cliente_id,
                                    cliente_nombre = item.cliente,
                                    direccion = item.direccion,
                                    motivo = motivo,
                                    observacion = observacion,
                                    activo = false,
                                ))
                            }
                            route = route?.copy(pospuestos = pospuestos.size)
                            val current = novedad
                            if (current != null && (current.row_hash.sameHash(hash) || current.documento_ref.sameDocument(ref))) {
                                // Move the active novedad to the first pending document that is not postponed.
                                val next = pendientes.firstOrNull { doc ->
                                    pospuestos.none { it.matchesPospuesto(doc.row_hash, doc.documento) }
                                }
                                // If every remaining pending document is postponed, next is null
                                // and the novedad is cleared.
                                novedad = next?.let {
                                    current.copy(
                                        row_hash = it.row_hash,
                                        documento_ref = it.documento,
                                    )
                                }
                            }
                        }
                    }
                    path.endsWith("appconductor/activarpospuesto") || path.endsWith("/activarpospuesto") -> {
                        val index = pendientes.indexOfDocument(hash, ref)
                        if (index >= 0) {
                            val item = pendientes.removeAt(index)
                            // The document moves to the front with intentos 1, so it becomes
                            // entrega_actual unless a later action moves it.
                            pendientes.add(0, item.copy(intentos = 1))
                        }
                        // The postponed entry is removed even when the document is no longer
                        // pending.
                        pospuestos.removeAll { it.matchesPospuesto(hash, ref) }
                        route = route?.copy(pospuestos = pospuestos.size)
                    }
                    path.endsWith("appconductor/finalizar") || path.endsWith("/finalizar") -> {
                        // Postponed documents are still in pendientes, so they count as omitted
                        // too; for example 3 pending and 2 already not delivered gives
                        // no_entregados 5.
                        val omitted = pendientes.size
                        pendientes.clear()
                        pospuestos.clear()
                        route = route?.copy(
                            estado = "finalizada",
                            pendientes = 0,
                            pospuestos = 0,
                            no_entregados = (route?.no_entregados ?: 0) + omitted,
                        )
                        novedad = null
                        finalizada = true
                    }
                }
            }

        // After finalizar there is no current delivery; otherwise it is the first pending
        // document. In rutas, the entry with this id is replaced only when route is not null.
        return baseSummary.copy(
            ruta = route,
            entrega_actual = if (finalizada) null else pendientes.firstOrNull(),
            pospuestos = pospuestos,
            novedad_activa = novedad,
            rutas = baseSummary.rutas.map { if (it.id == routeId && route != null) route!! else it },
        )
    }

    /**
     * The hash is tried first and the reference only when no hash match exists; blank keys are
     * skipped, and -1 means no match.
     */
    private fun MutableList<DocumentoEntregaDto>.indexOfDocument(hash: String, ref: String): Int {
        val byHash = if (hash.isNotBlank()) indexOfFirst { it.row_hash.sameHash(hash) } else -1
        return if (byHash >= 0) byHash else if (ref.isNotBlank()) indexOfFirst { it.documento.sameDocument(ref) } else -1
    }

    private fun PospuestoDto.matchesPospuesto(hash: String, ref: String): Boolean =
        (hash.isNotBlank() && row_hash.sameHash(hash)) || (ref.isNotBlank() && documento_ref.sameDocument(ref))

    /**
     * A null or blank value on either side never matches, so two blank references are not treated
     * as the same document.
     */
    private fun String?.sameDocument(other: String?): Boolean =
        !isNullOrBlank() && !other.isNullOrBlank() && trim().equals(other.trim(), ignoreCase = true)

    /**
     * Unlike references, hashes must match exactly after trimming, case included.
     */
    private fun String?.sameHash(other: String?): Boolean =
        !isNullOrBlank() && !other.isNullOrBlank() && trim() == other.trim()

    /**
     * Values that are not strings, such as numbers, are turned into trimmed text with toString.
     */
    private fun stringValue(value: Any?): String = when (value) {
        null -> ""
        is String -> value.trim()
        else -> value.toString().trim()
    }

    private fun nullableString(value: Any?): String? = stringValue(value).takeIf { it.isNotBlank() }

    /**
     * Nonzero numbers and the strings "1", "true", "si", "sí" and "yes", in any case, give true;
     * null and anything else give false.
     */
    private fun boolValue(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> value?.toString()?.trim()?.lowercase() in setOf("1", "true", "si", "sí", "yes")
    }

    /**
     * Text is parsed as a double and then cut toward zero, so "12.7" gives 12; text that does not
     * parse gives 0.
     */
    private fun intValue(value: Any?): Int = when (value) {
        null -> 0
        is Number -> value.toInt()
        else -> value.toString().toDoubleOrNull()?.toInt() ?: 0
    }
}
