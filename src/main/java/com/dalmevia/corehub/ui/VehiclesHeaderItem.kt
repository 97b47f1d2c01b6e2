/*
 * Renders the top item of the vehicle list: a title block with a count of the passes currently
 * shown, then the filter bar beneath it. All counts arrive precomputed from the caller, and this
 * code only displays them. The filter bar reads the shared filter state and writes the chosen
 * filter id back into it.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.model.Vehicle
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textPrimary

/**
 * filtered feeds only the count text on the right, while the filter bar gets the unfiltered total
 * and the per-category counts.
 */
@Composable
internal fun LazyItemScope.VehiclesHeaderItem(
    controllerVehicles: List<Vehicle>,
    available: Int,
    residents: Int,
    visitors: Int,
    attention: Int,
    filtered: List<Vehicle>,
    filter: MutableState<String>,
) {
    Column {
        // SpaceBetween pushes the title block to the left edge and the count to the right, and
        // bottom alignment lines up their lower edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                Eyebrow("ACCESS PASSES")
                Spacer(
                    modifier = Modifier.height(5.dp),
                )
                Text(
                    text = "通行凭证",
                    color = textPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // An empty filtered list shows a placeholder instead of a number, so a zero count is
            // never displayed.
            Text(
                text = if (filtered.isEmpty()) {
                    "暂无凭证"
                } else {
                    // For example, three filtered vehicles give "3 张".
                    filtered.size.toString() + " 张"
                },
                color = textDim,
                fontSize = 13.sp,
            )
        }
        Spacer(
            modifier = Modifier.height(13.dp),
        )
        // The total passed here is the full list size, not the filtered one. The callback is
        // remembered per filter, so the same lambda is passed on every recomposition.
        VehicleFilterBar(
            filter.value,
            controllerVehicles.size,
            available,
            residents,
            visitors,
            attention,
            remember(filter) {
                { id: String -> filter.value = id }
            },
        )
    }
}
