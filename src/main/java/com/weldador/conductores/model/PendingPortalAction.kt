/*
 * Describes an action by path and payload, with a photo file map, creation and next-attempt times,
 * an attempt count, a confirmation flag and an owner.
 */
package com.weldador.conductores.model

data class PendingPortalAction(
    val device_event_id: String = "",
    val path: String = "",
    val payload: Map<String, Any?> = emptyMap(),
    val photo_files: Map<String, String> = emptyMap(),
    val created_at_ms: Long = 0L,
    val next_attempt_at_ms: Long = 0L,
    val attempts: Int = 0,
    val server_confirmed: Boolean = false,
    val owner_conductor_doc: String = ""
)
