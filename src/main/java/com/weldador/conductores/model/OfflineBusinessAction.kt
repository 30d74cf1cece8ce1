package com.weldador.conductores.model

/**
 * A queued portal action as the offline reducer replays it.
 */
internal data class OfflineBusinessAction(
    val path: String,
    val payload: Map<String, Any?>,
    val createdAtMs: Long
)
