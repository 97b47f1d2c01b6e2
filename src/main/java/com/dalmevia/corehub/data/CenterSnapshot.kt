/*
 * Groups the five lists that CenterRepository.bootstrap returns from a single call: controllers,
 * scenes, vehicles, cameras and activities.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.model.Vehicle

data class CenterSnapshot(
    val controllers: List<ControllerUnit>,
    val scenes: List<ControllerScene>,
    val vehicles: List<Vehicle>,
    val cameras: List<CameraUnit>,
    val activities: List<ActivityItem>,
)
