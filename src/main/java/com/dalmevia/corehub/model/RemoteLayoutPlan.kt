package com.dalmevia.corehub.model

/**
 * The zone breakdown produced by [RemoteLayout.classify].
 */
data class RemoteLayoutPlan(
    val power: IrRemoteButton?,
    val dpad: Map<String, IrRemoteButton>,
    val volumeRocker: Pair<IrRemoteButton, IrRemoteButton>?,
    val channelRocker: Pair<IrRemoteButton, IrRemoteButton>?,
    val digits: List<IrRemoteButton>, // order: 1..9, 0
    val commons: List<IrRemoteButton>, // in the fixed common-key order
    val others: List<IrRemoteButton>, // remaining buttons, in input order
)
