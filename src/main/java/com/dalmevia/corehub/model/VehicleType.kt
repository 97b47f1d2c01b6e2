/*
 * Two vehicle kinds; VehicleRules.isExpired only lets VISITOR vehicles expire.
 */
package com.dalmevia.corehub.model

enum class VehicleType { RESIDENT, VISITOR }
