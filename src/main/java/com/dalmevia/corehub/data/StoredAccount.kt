/*
 * Flat record of everything the account screen and gateway binding persist, with the bound centers
 * held as JSON array text in boundCenters.
 */
package com.dalmevia.corehub.data

data class StoredAccount(
    val schemaVersion: Int,
    val signedIn: Boolean,
    val userName: String,
    val userAccount: String,
    val passwordSalt: String,
    val passwordHash: String,
    val setupCompleted: Boolean,
    val wifiName: String,
    val gatewayName: String,
    val gatewaySerial: String,
    val gatewayAddress: String,
    val centerApiBaseUrl: String,
    val boundCenters: String,
    val activeCenterId: String,
    val homeName: String
)
