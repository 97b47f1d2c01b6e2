/*
 * Holds one port's identity, direction, interface, protocol, device, status and current value as
 * immutable data.
 */
package com.dalmevia.corehub.model

data class Port(
    val id: String,
    val code: String,
    val name: String,
    val direction: Direction,
    val interfaceType: String,
    val protocol: String,
    val device: String,
    val status: PortStatus,
    val value: String,
)
