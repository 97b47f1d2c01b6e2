/*
 * Sealed change to a vehicle: Details replaces the editable fields, Status changes only the
 * status, so a when over it is exhaustive.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType

sealed interface VehiclePatch {
    data class Details(
        val plateNumber: String,
        val name: String,
        val type: VehicleType,
        val validUntil: String?
    ) : VehiclePatch

    data class Status(val status: VehicleStatus) : VehiclePatch
}
