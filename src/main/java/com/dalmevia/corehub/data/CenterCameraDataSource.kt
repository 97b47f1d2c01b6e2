/*
 * A camera source for discovering cameras, updating their RTSP URL and TCP setting, and
 * reconnecting them.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraUnit

interface CenterCameraDataSource {
    fun discoverCameras(garageId: String): List<CameraUnit>

    fun updateCamera(
        camera: CameraUnit,
        rtspUrl: String,
        forceTcp: Boolean
    ): CameraUnit

    fun reconnectCamera(camera: CameraUnit): CameraUnit
}
