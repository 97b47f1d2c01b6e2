package com.dalmevia.corehub.data

import android.os.Handler
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.ExecutionStatus
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.model.SceneExecution
import com.dalmevia.corehub.model.SceneId

class UIHSStore(
    private val handler: Handler,
    private val centerRepository: CenterRepository,
    private val sceneRepository: SceneRepository,
) {
    /**
     * Incremented only by a reset. Each request captures the value, and a response is applied only
     * if it still matches, so a newer reset discards any older in-flight page.
     */
    private var activityHistoryRequestGeneration = 0

    fun loadRemoteCatalog(
        kind: String,
        categoryId: Int = 0,
        brandId: Int = 0,
        query: String = "",
        onComplete: (RemoteCatalogPage?, String?) -> Unit,
    ) {
        // Without a remote connection, the caller gets the connection message at once, no request
        // is made and no error is flashed.
        if (!canUseRemotes) { onComplete(null, remoteConnectionMessage()); return }
        executeRemote(
            work = { centerRepository.remoteCatalog(kind, categoryId, brandId, query, 0, 30) },
            onSuccess = { onComplete(it, null) },
            onError = { error ->
                val message = remoteErrorMessage(error)
                flashRemoteError(message)
                onComplete(null, message)
            },
        )
    }

    fun loadRemoteCatalogDetail(
        kind: String,
        remoteId: String,
        onComplete: (RemoteCatalogRemote?, String?) -> Unit,
    ) {
        if (!canUseRemotes) { onComplete(null, remoteConnectionMessage()); return }
        executeRemote(
            work = { centerRepository.remoteCatalogDetail(kind, remoteId) },
            onSuccess = { onComplete(it, null) },
            onError = { error ->
                val message = remoteErrorMessage(error)
                flashRemoteError(message)
                onComplete(null, message)
            },
        )
    }

    fun addCatalogRemote(
        kind: String,
        name: String,
        brand: String,
        catalog: RemoteCatalogRemote,
        onComplete: (Boolean, String?) -> Unit = { _, _ -> },
    ) {
        // On refusal the callback gets false with a null id, and the busy flag is left untouched.
        if (!remoteOperationAllowed(write = true)) { onComplete(false, null); return }
        irRemoteBusy = true
        executeRemote(
            work = { centerRepository.addCatalogRemote(kind, name, brand, catalog) },
            onSuccess = { (snapshot, remoteId) ->
                irLibrary = snapshot
                irRemoteBusy = false
                onComplete(true, remoteId)
            },
            onError = { error ->
                remoteOperationFailed(error)
                onComplete(false, null)
            },
        )
    }

    fun refreshActivityHistory() = loadActivityHistory(reset = true)

    fun loadMoreActivityHistory() = loadActivityHistory(reset = false)

    private fun loadActivityHistory(reset: Boolean) {
        // A load-more is dropped while any load is running, but a reset always goes ahead. Its new
        // generation makes the earlier response stale.
        if (activityHistoryLoading && !reset) return
        if (!remoteReady) {
            activityHistory = activities
            activityHistoryNextCursor = null
            activityHistoryError = null
            return
        }
        // A null cursor means no further page, so load-more returns before the loading flag is
        // set.
        val cursor = if (reset) null else activityHistoryNextCursor ?: return
        val requestGeneration = if (reset) {
            activityHistoryRequestGeneration += 1
            activityHistoryRequestGeneration
        } else {
            activityHistoryRequestGeneration
        }
        val requestedCenterId = activeCenterId
        activityHistoryLoading = true
        if (reset) activityHistoryError = null
        executeRemote(
            work = { centerRepository.activities(cursor = cursor, limit = 50) },
            onSuccess = { page ->
                // Ignore responses superseded by a newer reset or a center switch.
                if (
                    requestGeneration == activityHistoryRequestGeneration &&
                    requestedCenterId == activeCenterId
                ) {
                    val incoming = page.activities
                    activityHistory = if (reset) {
                        // An empty first page falls back to the local activities, so the list is
                        // never blanked by a reset.
                        incoming.ifEmpty { activities }
                    } else {
                        // Pages can overlap, so incoming entries whose id is already shown are
                        // skipped and the existing order is kept.
                        val existing = activityHistory.map { it.id }.toHashSet()
                        activityHistory + incoming.filterNot { it.id in existing }
                    }
                    activityHistoryNextCursor = page.nextCursor
                    activityHistoryLoading = false
                    activityHistoryError = null
                }
            },
            onError = { error ->
                if (
                    requestGeneration == activityHistoryRequestGeneration &&
                    requestedCenterId == activeCenterId
                ) {
                    // After a failed load the cursor is cleared, so load-more stays a no-op until
                    // the next reset succeeds.
                    if (reset) activityHistory = activities
                    activityHistoryNextCursor = null
                    activityHistoryLoading = false
                    activityHistoryError = when (centerErrorCode(error)) {
                        "forbidden" -> "没有查看完整日志的权限"
                        "not_found", "http_404" -> "当前网关不支持完整日志"
                        else -> "日志加载失败"
                    }
                }
            },
        )
    }

    fun selectController(id: String) {
        // Unknown ids are ignored, so nothing is persisted for a controller that is not in the
        // list.
        if (controllers.none { it.id == id }) return
        selectedControllerId = id
        persist()
    }

    fun updateScene(controllerId: String, sceneId: SceneId, parameters: Map<String, String>) {
        if (requireCenterConnection() != null) return
        val scene = scenes.firstOrNull { it.controllerId == controllerId && it.id == sceneId }
            ?: return
        // A scene without a version is refused before any request is sent.
        if (scene.version.isBlank()) {
            showToast("模式配置尚未同步，请刷新后重试")
            return
        }
        executeRemote(
            work = { sceneRepository.update(scene, parameters) },
            onSuccess = { updated ->
                syncGenerationVersion(updated.version)
                scenes = scenes.map {
                    if (it.controllerId == controllerId && it.id == sceneId) updated else it
                }
                persist()
            },
        )
    }

    fun runScene(controllerId: String, sceneId: SceneId) {
        if (requireCenterConnection() != null) return
        val scene = scenes.firstOrNull { it.controllerId == controllerId && it.id == sceneId }
            ?: return
        // Disabled scenes and scenes with a blank apiId are rejected locally, with no execution
        // state recorded.
        if (!scene.enabled || scene.apiId.isBlank()) {
            showToast("当前模式不可用，请刷新后重试")
            return
        }
        // Marks the run as RUNNING before the center replies. This entry has no runId yet, so
        // manualOverride refuses to cancel until the success callback stores it.
        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.RUNNING))
        controllers = controllers.map {
            if (it.id == controllerId) it.copy(currentScene = scene.name) else it
        }
        executeRemote(
            work = { sceneRepository.execute(scene) },
            onSuccess = { runId ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.RUNNING, runId))
                pollSceneRun(controllerId, scene, runId)
            },
            onError = { error ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.FAILED))
                showToast(centerErrorMessage(error))
            },
        )
    }

    private fun pollSceneRun(controllerId: String, scene: ControllerScene, runId: String) {
        executeRemote(
            work = { sceneRepository.runStatus(runId) },
            onSuccess = { run ->
                val current = run.currentStep.coerceIn(0, scene.steps.lastIndex.coerceAtLeast(0))
                when (run.state) {
                    "success" -> {
                        executions = executions + (controllerId to SceneExecution(
                            controllerId,
                            scene.id,
                            scene.steps.lastIndex.coerceAtLeast(0),
                            ExecutionStatus.COMPLETED,
                            runId,
                        ))
                        scenes = scenes.map {
                            if (it.controllerId == controllerId && it.id == scene.id) {
                                it.copy(enabledText = "刚刚")
                            } else it
                        }
                        refreshFromCenter(false)
                    }
                    "queued", "running", "cancel_pending" -> {
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.RUNNING, runId))
                        // Polls once a second while the run is unfinished. Every other state, and
                        // any poll error, ends the polling chain.
                        handler.postDelayed({ pollSceneRun(controllerId, scene, runId) }, 1_000)
                    }
                    "canceled" -> {
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.MANUAL, runId))
                        showToast("已切换为手动操作")
                    }
                    else -> {
                        // Any state not listed above, including unknown ones, is reported as a
                        // failure.
                        executions = executions + (controllerId to SceneExecution(controllerId, scene.id, current, ExecutionStatus.FAILED, runId))
                        showToast(run.errorCode?.let { "场景执行失败：$it" } ?: "场景执行失败")
                    }
                }
            },
            onError = { error ->
                executions = executions + (controllerId to SceneExecution(controllerId, scene.id, 0, ExecutionStatus.FAILED, runId))
                showToast(centerErrorMessage(error))
            },
        )
    }

    fun manualOverride(controllerId: String) {
        if (requireCenterConnection() != null) return
        // Does nothing for a controller that has no recorded execution.
        val execution = executions[controllerId] ?: return
        val runId = execution.runId
        if (runId.isNullOrBlank()) {
            showToast("执行请求尚未确认，请稍后重试")
            return
        }
        executeRemote(
            work = { sceneRepository.cancel(runId) },
            onSuccess = { state -> manualOverrideCompleted(controllerId, execution, state) },
        )
    }

}
