/*
 * Implements CameraRepository by delegating each call to CenterCameraDataSource. Only update
 * changes its input, trimming the RTSP URL first; discover and reconnect pass their arguments
 * through unchanged.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraUnit

class CenterCameraRepository(
    private val source: CenterCameraDataSource
) : CameraRepository {
    override fun discover(garageId: String): List<CameraUnit> =
        source.discoverCameras(garageId)

    override fun update(
        camera: CameraUnit,
        rtspUrl: String,
        forceTcp: Boolean
    ): CameraUnit =
        source.updateCamera(camera, rtspUrl.trim(), forceTcp)

    override fun reconnect(camera: CameraUnit): CameraUnit =
        source.reconnectCamera(camera)
}
