/*
 * Discovers, updates and reconnects camera units for a garage, returning updated CameraUnit
 * values.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraUnit

interface CameraRepository {
    fun discover(garageId: String): List<CameraUnit>

    fun update(camera: CameraUnit, rtspUrl: String, forceTcp: Boolean): CameraUnit

    fun reconnect(camera: CameraUnit): CameraUnit
}
