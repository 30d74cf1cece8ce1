/*
 * Picks which queued offline actions may be sent now and returns their event ids in queue order.
 * Writes to the marcar, posponer and activarpospuesto endpoints are grouped by document reference
 * and row hash, so only the earliest pending write in each group is considered. The first other
 * action ends the scan, and it is sent only when no such write came before it.
 */
package com.weldador.conductores.model

internal object OfflineQueueSelection {
    data class Candidate(
        val eventId: String,
        val path: String,
        val documentRef: String,
        val rowHash: String,
        val nextAttemptAtMs: Long,
        val serverConfirmed: Boolean
    )

    fun eligible(
        actions: List<Candidate>,
        nowMs: Long,
        limit: Int
    ): List<String> {
        if (limit <= 0) return emptyList()

        val selected = mutableListOf<String>()
        val touchedStateKeys = linkedSetOf<String>()
        var sawStateWrite = false

        actions.forEach { action ->
            if (action.serverConfirmed) return@forEach

            // The leading slash, case and surrounding whitespace are dropped so the suffix checks
            // match any form of the path.
            val endpoint = action.path.trim().trimStart('/').lowercase()
            val isStateWrite = endpoint.endsWith("/marcar") ||
                endpoint.endsWith("/posponer") ||
                endpoint.endsWith("/activarpospuesto")
            val stateKeys = mutableSetOf<String>()
            action.documentRef.takeIf(String::isNotBlank)
                ?.trim()
                ?.lowercase()
                ?.let { stateKeys.add("doc:$it") }
            action.rowHash.takeIf(String::isNotBlank)
                ?.trim()
                ?.lowercase()
                ?.let { stateKeys.add("hash:$it") }

            // Only the first pending write per document/row is eligible; later ones wait for it.
            if (isStateWrite && stateKeys.isNotEmpty()) {
                sawStateWrite = true
                if (stateKeys.any(touchedStateKeys::contains)) return@forEach
                // Keys are claimed even when the write is not yet due, so that write still blocks
                // later writes to the same document or row.
                touchedStateKeys.addAll(stateKeys)
                if (action.nextAttemptAtMs <= nowMs) {
                    selected.add(action.eventId)
                    if (selected.size >= limit) return selected
                }
                return@forEach
            }

            // Any other action acts as a barrier: nothing after it is considered.
            if (!sawStateWrite && action.nextAttemptAtMs <= nowMs) {
                selected.add(action.eventId)
            }
            // forEach is inline, so this returns from eligible itself.
            return selected
        }

        return selected
    }
}
