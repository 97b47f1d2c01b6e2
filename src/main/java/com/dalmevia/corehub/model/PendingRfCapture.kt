/*
 * Immutable grouping of an IrLearningSession, an RfSignal and an entryId, none of them defaulted.
 */
package com.dalmevia.corehub.model

data class PendingRfCapture(
    val session: IrLearningSession,
    val signal: RfSignal,
    val entryId: String,
)
