package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleType

interface CenterVehicleDataSource {
    /**
     * Create and patch return the vehicle paired with its scene version, which patch may lack
     * (null); delete returns nothing.
     */
    fun createVehicle(scene: ControllerScene, plate: String, name: String, type: VehicleType, validUntil: String?): Pair<Vehicle, String>
    fun patchVehicle(vehicle: Vehicle, patch: VehiclePatch): Pair<Vehicle, String?>
    fun deleteVehicle(vehicle: Vehicle)
}
