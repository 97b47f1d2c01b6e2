/*
 * Pairs an outcome string with an IrRemote and an RfSignal, either of which may be null.
 */
package com.dalmevia.corehub.model

data class IrCaptureResult(
    val outcome: String,
    val remote: IrRemote?,
    val rf: RfSignal?,
)
