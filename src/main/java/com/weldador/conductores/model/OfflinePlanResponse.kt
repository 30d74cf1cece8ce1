/*
 * Holds the outcome of an offline plan request: an ok flag, optional messages and an optional
 * plan.
 */
package com.weldador.conductores.model

data class OfflinePlanResponse(
    val ok:    Boolean            = false,
    val msg:   String?            = null,
    val err:   String?            = null,
    val plan:  OfflinePlanDto?    = null
)
