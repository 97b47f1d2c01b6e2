package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

// Shown when the list is empty: a filter that hides every pass offers to clear itself, an empty
// garage offers to add the first pass.
@Composable
internal fun EmptyVehicleState(hasVehicles: Boolean, filter: String, onAdd: () -> Unit, onClearFilter: () -> Unit) {
    val filtered = hasVehicles && filter != "all"
    UIHSCard(Modifier.fillMaxWidth()) {
        Text(if (filtered) "没有符合筛选的凭证" else "还没有通行凭证", color = textPrimary, fontSize = 17.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            if (filtered) "清除筛选即可查看这个车库的全部车辆。" else "添加住户或访客车辆后，网关会自动放行。",
            color = textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(14.dp))
        if (filtered) {
            SecondaryButton("清除筛选", Modifier.fillMaxWidth(), onClick = onClearFilter)
        } else {
            PrimaryButton("添加车辆", Modifier.fillMaxWidth(), onClick = onAdd)
        }
    }
}
