/*
 * Describes one route: date, plate, state, start and end times, delivery counts by outcome and
 * transfer details; every field has a default, so an instance can be built with no arguments.
 */
package com.weldador.conductores.model

data class RutaDto(
    val id: Int = 0,
    val fecha: String = "",
    val obs_ruta: String = "",
    val placa: String = "",
    val estado: String = "pendiente",
    val es_viajera: Int = 0,
    val dia_viajera: Int = 0,
    val inicio_at: String? = null,
    val fin_at: String? = null,
    val cantidad_facturas: Int = 0,
    val cantidad_clientes: Int = 0,
    val cantidad_productos: Double = 0.0,
    val pendientes: Int = 0,
    val pospuestos: Int = 0,
    val completos: Int = 0,
    val parciales: Int = 0,
    val no_entregados: Int = 0,
    val transferida: Int = 0,
    val transferencia_lado: String? = null,
    val transferencia_estado: String? = null,
    val transferida_a_nombre: String? = null,
    val transferida_de_nombre: String? = null,
    val transferencia_mensaje: String? = null
)
