/*
 * Adapts a CenterVehicleDataSource to VehicleRepository. Create and detail updates send a Details
 * patch or a create call. Status changes send a status-only patch. Each call's returned pair of
 * vehicle and scene version goes through toMutationResult.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleStatus
import com.dalmevia.corehub.model.VehicleType

/** [VehicleRepository] backed by a [CenterVehicleDataSource]; plate and name are trimmed before sending. */
internal class CenterVehicleRepository(private val source: CenterVehicleDataSource) : VehicleRepository {
    /**
     * Type and validUntil are forwarded untouched, so a plate typed as "  AB 123 " is sent as "AB
     * 123" while validUntil keeps any spacing.
     */
    override fun create(
        scene: ControllerScene,
        plate: String,
        name: String,
        type: VehicleType,
        validUntil: String?,
    ): VehicleMutationResult =
        source.createVehicle(scene, plate.trim(), name.trim(), type, validUntil)
            .toMutationResult()

    /**
     * The name argument is sent as the patch's name field.
     */
    override fun update(
        vehicle: Vehicle,
        plate: String,
        name: String,
        type: VehicleType,
        validUntil: String?,
    ): VehicleMutationResult = source.patchVehicle(
        vehicle,
        VehiclePatch.Details(
            plateNumber = plate.trim(),
            name = name.trim(),
            type = type,
            validUntil = validUntil,
        ),
    ).toMutationResult()

    /**
     * A status change goes through the same patchVehicle call as detail edits, using the Status
     * variant built from the status alone.
     */
    override fun setStatus(vehicle: Vehicle, status: VehicleStatus): VehicleMutationResult =
        source.patchVehicle(vehicle, VehiclePatch.Status(status)).toMutationResult()

    /**
     * Unlike the other operations, delete yields no mutation result.
     */
    override fun delete(vehicle: Vehicle) = source.deleteVehicle(vehicle)
}
