/*
 * Executes, queries runs by id, cancels, and updates a ControllerScene with string parameters.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene

interface SceneRepository {
    fun execute(scene: ControllerScene): String

    fun runStatus(runId: String): CenterRun

    fun cancel(runId: String): String

    fun update(scene: ControllerScene, parameters: Map<String, String>): ControllerScene
}
