/*
 * Adapts a CenterRepository to SceneRepository, with no added logic. Scene updates, execution, run
 * status lookups and cancellation each forward their arguments unchanged to the matching center
 * call.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene

/** Scene operations delegated to the [CenterRepository]. */
internal class CenterSceneRepository(private val centerRepository: CenterRepository) : SceneRepository {
    override fun update(scene: ControllerScene, parameters: Map<String, String>): ControllerScene =
        centerRepository.patchScene(scene, parameters)

    override fun execute(scene: ControllerScene): String = centerRepository.executeScene(scene)

    override fun runStatus(runId: String): CenterRun = centerRepository.sceneRun(runId)

    override fun cancel(runId: String): String = centerRepository.cancelRun(runId)
}
