package com.dalmevia.corehub.model

object VehicleRules {
    // Dates are ISO strings, so plain string comparison orders them chronologically.
    fun isExpired(vehicle: Vehicle, todayIso: String): Boolean =
        vehicle.type == VehicleType.VISITOR &&
            !vehicle.validUntil.isNullOrBlank() &&
            vehicle.validUntil < todayIso
}
