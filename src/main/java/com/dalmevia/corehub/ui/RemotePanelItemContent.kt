/*
 * Wraps RemotePanel for one remote, turning its learn and delete callbacks into writes on shared
 * target states.
 */
package com.dalmevia.corehub.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.IrRemote
import com.dalmevia.corehub.model.IrRemoteButton

@Composable
fun RemotePanelItemContent(
    remote: IrRemote,
    store: UIHSStore,
    learnTarget: MutableState<Pair<IrRemote, IrRemoteButton>?>,
    deleteTarget: MutableState<IrRemote?>
) {
    // Keying `remember` on the state and the remote keeps the same lambda across recompositions
    // until either changes; a learn request stores the remote paired with the tapped button.
    val onLearn = remember(learnTarget, remote) {
        { btn: IrRemoteButton -> learnTarget.value = remote to btn }
    }
    val onDelete = remember(deleteTarget, remote) {
        { deleteTarget.value = remote }
    }
    RemotePanel(
        remote = remote,
        store = store,
        onLearn = onLearn,
        onDelete = onDelete
    )
}
