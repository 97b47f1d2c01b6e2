/*
 * Two states a vehicle can be in: enabled or paused.
 */
package com.dalmevia.corehub.model

enum class VehicleStatus { ENABLED, PAUSED }
