/*
 * Shows the full activity history as one lazy list driven entirely by the store. The list has a
 * header with a back button and the entry count, an optional error card with a reload action, the
 * entries split by hairlines, and a footer. Opening the screen asks the store to refresh. The
 * footer then shows a progress bar while loading, a load-more button while a next cursor exists,
 * or an end-of-history note. The screen keeps no state of its own, so everything shown follows the
 * store's history, loading flag, error and cursor.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// The full activity history, read page by page from the center.
@Composable
fun ActivityLogScreen(store: UIHSStore, onBack: () -> Unit) {
    // Keyed on Unit, the refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.refreshActivityHistory() }
    val history = store.activityHistory
    LazyColumn(Modifier.uihsPagePadding(), contentPadding = PaddingValues(top = 14.dp, bottom = 126.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Color(0xFF1C1D1B)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Text("‹", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Light)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Eyebrow("空间脉搏")
                    Spacer(Modifier.height(3.dp))
                    Text("全部动态", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Light)
                }
                // The count stays blank while the list is empty rather than reading zero; for
                // example, 25 entries show "25 条".
                Text(if (history.isEmpty()) "" else "${history.size} 条", color = textDim, fontSize = 13.sp)
            }
        }
        // The error card sits above the entries, so history already loaded stays visible under it.
        // Its reload calls the same refresh the screen runs on opening.
        store.activityHistoryError?.let { error ->
            item {
                UIHSCard(Modifier.fillMaxWidth().padding(bottom = 8.dp), borderColor = warning.copy(alpha = .4f)) {
                    Text(error, color = warning, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "重新加载",
                        color = goldBright,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { store.refreshActivityHistory() }.padding(vertical = 6.dp)
                    )
                }
            }
        }
        // The empty note waits for loading to end, so a first load shows only the footer's
        // progress bar, not both at once.
        if (history.isEmpty() && !store.activityHistoryLoading) {
            item { Text("暂时没有动态", color = textMuted, modifier = Modifier.padding(vertical = 18.dp)) }
        }
        itemsIndexed(history) { index, item ->
            if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
            ActivityRow(item)
        }
        item {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The branch order decides what shows: loading wins over a cursor. With no cursor
                // and no entries the footer stays empty, because the empty note above already
                // covers that case.
                when {
                    store.activityHistoryLoading -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
                        Spacer(Modifier.height(8.dp))
                        Text("正在加载…", color = textDim, fontSize = 12.sp)
                    }
                    // A cursor means the center holds older entries.
                    store.activityHistoryNextCursor != null ->
                        SecondaryButton("加载更多", Modifier.fillMaxWidth()) { store.loadMoreActivityHistory() }
                    history.isNotEmpty() -> Text("没有更早的动态了", color = textDim, fontSize = 12.sp)
                }
            }
        }
    }
}
