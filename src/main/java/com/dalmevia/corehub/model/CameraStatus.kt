/*
 * Enumerates the three connection states used by CameraUnit.status.
 */
package com.dalmevia.corehub.model

enum class CameraStatus { ONLINE, OFFLINE, CONNECTING }
