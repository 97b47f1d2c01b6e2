/*
 * Builds the update fields, sending the camera's version, the trimmed RTSP URI, and "tcp" or
 * "auto" transport.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraUnit

fun cameraUpdateFields(
    camera: CameraUnit,
    rtspUrl: String,
    forceTcp: Boolean
): Map<String, String> =
    mapOf(
        "version" to camera.version,
        "rtsp_uri" to rtspUrl.trim(),
        "transport" to if (forceTcp) "tcp" else "auto"
    )
