/*
 * Exposes the center-facing repository contract by forwarding every call to one CenterClient built
 * from the constructor's base URL, username and password. Each override passes its arguments
 * through unchanged and returns the client's result as is. Configuration, credentials, health
 * checks, bootstrap data, activity paging, scenes and runs, the IR/RF remote library and catalog,
 * vehicles and cameras therefore all share that single client's state. This layer adds no caching,
 * retries or error mapping, so whatever the client throws reaches the caller directly.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.CameraUnit
import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrCaptureResult
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.model.VehicleType

/**
 * Constructor values are used only to build the client and are not kept as fields, so later
 * changes must go through setCredentials, clearCredentials or configure.
 */
class HttpCenterRepository(baseUrl: String, username: String, password: String) : CenterRepository {
    /**
     * Created once per repository and never replaced, so every method below talks to the same
     * instance and sees any credentials or configuration set by earlier calls.
     */
    private val client = CenterClient(baseUrl, username, password)

    /**
     * These getters read the client on each access instead of caching, so they reflect any
     * configure or credential change made afterwards.
     */
    override val configured: Boolean get() = client.configured
    override val apiBaseUrl: String get() = client.apiBaseUrl
    override val certificateSha256: String get() = client.certificateSha256
    override fun setCredentials(username: String, password: String) = client.setCredentials(username, password)
    override fun clearCredentials() = client.clearCredentials()
    /**
     * The returned string is whatever the client's configure yields; this layer does not inspect
     * it.
     */
    override fun configure(baseUrl: String, certificateSha256: String, centerId: String): String =
        client.configure(baseUrl, certificateSha256, centerId)
    override fun health(): Boolean = client.health()
    override fun bootstrap(): CenterSnapshot = client.bootstrap()
    override fun activities(garageId: String?, cursor: String?, limit: Int): CenterActivityPage =
        client.activities(garageId, cursor, limit)
    override fun patchScene(scene: ControllerScene, parameters: Map<String, String>): ControllerScene =
        client.patchScene(scene, parameters)
    override fun executeScene(scene: ControllerScene): String = client.executeScene(scene)
    override fun sceneRun(runId: String): CenterRun = client.sceneRun(runId)
    override fun cancelRun(runId: String): String = client.cancelRun(runId)
    override fun irLibrary(): IrLibrarySnapshot = client.irLibrary()
    override fun createIrRemote(kind: String, name: String, brand: String): IrLibrarySnapshot =
        client.createIrRemote(kind, name, brand)
    override fun deleteIrRemote(remoteId: String): IrLibrarySnapshot = client.deleteIrRemote(remoteId)
    override fun transmitIrRemote(remoteId: String, key: String) = client.transmitIrRemote(remoteId, key)
    override fun captureIrRemote(remoteId: String, key: String, label: String, kind: String): IrCaptureResult =
        client.captureIrRemote(remoteId, key, label, kind)

    override fun cancelIrLearning(kind: String) = client.cancelIrLearning(kind)
    override fun saveRfCapture(capture: PendingRfCapture, modulation: Int, dataRate: Int): IrRemote =
        client.saveRfCapture(capture, modulation, dataRate)

    override fun controlIrAc(remoteId: String, state: IrAcState): IrRemote =
        client.controlIrAc(remoteId, state)

    override fun remoteCatalog(kind: String, categoryId: Int, brandId: Int, query: String, offset: Int, limit: Int): RemoteCatalogPage =
        client.remoteCatalog(kind, categoryId, brandId, query, offset, limit)

    override fun remoteCatalogDetail(kind: String, remoteId: String): RemoteCatalogRemote =
        client.remoteCatalogDetail(kind, remoteId)

    /**
     * Pair results here and in createVehicle and patchVehicle are built by the client and handed
     * back untouched, including a null second value from patchVehicle.
     */
    override fun addCatalogRemote(kind: String, name: String, brand: String, catalog: RemoteCatalogRemote): Pair<IrLibrarySnapshot, String> =
        client.addCatalogRemote(kind, name, brand, catalog)
    override fun createVehicle(scene: ControllerScene, plate: String, name: String, type: VehicleType, validUntil: String?): Pair<Vehicle, String> =
        client.createVehicle(scene, plate, name, type, validUntil)
    override fun patchVehicle(vehicle: Vehicle, patch: VehiclePatch): Pair<Vehicle, String?> =
        client.patchVehicle(vehicle, patch)
    override fun deleteVehicle(vehicle: Vehicle) = client.deleteVehicle(vehicle)
    override fun updateCamera(camera: CameraUnit, rtspUrl: String, forceTcp: Boolean): CameraUnit =
        client.updateCamera(camera, rtspUrl, forceTcp)
    override fun reconnectCamera(camera: CameraUnit): CameraUnit =
        client.reconnectCamera(camera)
    override fun discoverCameras(garageId: String): List<CameraUnit> =
        client.discoverCameras(garageId)
}
