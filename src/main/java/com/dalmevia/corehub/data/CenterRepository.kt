/*
 * Declares the calls a center backend client must provide, on top of the vehicle and camera
 * operations it inherits. These cover connection setup and credentials, a health check, and a
 * bootstrap snapshot of the whole center. They also cover scene patching, execution and run
 * tracking, and paged activity history. The rest manage the IR/RF remote library and its remote
 * catalog.
 */
package com.dalmevia.corehub.data

import com.dalmevia.corehub.model.ControllerScene
import com.dalmevia.corehub.model.IrAcState
import com.dalmevia.corehub.model.IrCaptureResult
import com.dalmevia.corehub.model.IrLibrarySnapshot
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.PendingRfCapture
import com.dalmevia.corehub.model.RemoteCatalogPage
import com.dalmevia.corehub.model.RemoteCatalogRemote

interface CenterRepository : CenterVehicleDataSource, CenterCameraDataSource {
    val configured: Boolean
    val apiBaseUrl: String
    val certificateSha256: String

    /**
     * The certificate fingerprint and center id default to empty strings, so a caller can pass
     * only the base URL.
     */
    fun configure(baseUrl: String, certificateSha256: String = "", centerId: String = ""): String
    fun setCredentials(username: String, password: String)
    fun clearCredentials()
    fun health(): Boolean
    fun bootstrap(): CenterSnapshot
    fun patchScene(scene: ControllerScene, parameters: Map<String, String>): ControllerScene
    fun executeScene(scene: ControllerScene): String
    fun sceneRun(runId: String): CenterRun
    fun cancelRun(runId: String): String
    /**
     * Without arguments, activities are requested with no garage filter, no cursor and a page size
     * of 50.
     */
    fun activities(garageId: String? = null, cursor: String? = null, limit: Int = 50): CenterActivityPage

    fun irLibrary(): IrLibrarySnapshot
    fun captureIrRemote(remoteId: String, key: String, label: String, kind: String): IrCaptureResult
    fun cancelIrLearning(kind: String)
    fun saveRfCapture(capture: PendingRfCapture, modulation: Int, dataRate: Int): IrRemote
    fun createIrRemote(kind: String, name: String, brand: String): IrLibrarySnapshot
    fun transmitIrRemote(remoteId: String, key: String)
    fun controlIrAc(remoteId: String, state: IrAcState): IrRemote
    fun deleteIrRemote(remoteId: String): IrLibrarySnapshot
    fun remoteCatalog(kind: String, categoryId: Int, brandId: Int, query: String, offset: Int, limit: Int): RemoteCatalogPage
    fun remoteCatalogDetail(kind: String, remoteId: String): RemoteCatalogRemote
    /**
     * The result pairs the updated library snapshot with a separate string value.
     */
    fun addCatalogRemote(kind: String, name: String, brand: String, catalog: RemoteCatalogRemote): Pair<IrLibrarySnapshot, String>
}
