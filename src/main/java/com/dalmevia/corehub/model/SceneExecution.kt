/*
 * Records which step a controller has reached in a scene and its status; runId may be null.
 */
package com.dalmevia.corehub.model

data class SceneExecution(
    val controllerId: String,
    val sceneId: SceneId,
    val currentStep: Int,
    val status: ExecutionStatus,
    val runId: String? = null
)
