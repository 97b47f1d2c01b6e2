/*
 * Binds a store to one vehicle, so callers supply only a status, which the store saves under that
 * vehicle's id.
 */
package com.dalmevia.corehub.ui

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus

internal class VehicleStatusAction(
    val store: UIHSStore,
    val vehicle: Vehicle,
) : (VehicleStatus) -> Unit {
    override operator fun invoke(status: VehicleStatus) {
        store.setVehicleStatus(vehicle.id, status)
    }
}
