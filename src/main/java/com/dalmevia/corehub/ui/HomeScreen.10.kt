package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

// Activity feed card: a header with an eyebrow, title and "all" link, then up to
// four activity rows separated by hairlines, or an empty-state message.
@Composable
fun ActivityFeed(activity: List<ActivityItem>, onOpen: () -> Unit) {
    UIHSCard {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column {
                Eyebrow("空间脉搏")
                Spacer(Modifier.height(3.dp))
                Text("刚刚发生", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Light)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(37.dp).clip(CircleShape).background(Color(0xFF24231F)), contentAlignment = Alignment.Center) {
                    Text("◴", color = gold, fontSize = 19.sp)
                }
                Spacer(Modifier.width(8.dp))
                // Clip comes before clickable so the press ripple keeps the rounded shape. Padding
                // comes after so it widens the tap area.
                Text("全部 ›", modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onOpen)
                    .padding(horizontal = 9.dp, vertical = 7.dp), color = goldBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
        // An empty list shows a message instead of rows, so the card never renders with no body.
        if (activity.isEmpty()) {
            Text("当前车库暂时没有新的动态", color = textMuted, modifier = Modifier.padding(vertical = 18.dp))
        } else {
            // Shows at most four rows however long the list is. The "all" link is the way to reach
            // the rest.
            activity.take(4).forEachIndexed { index, item ->
                ActivityRow(item)
                // Compares with the index of the last row actually shown, so no divider follows
                // the final row. With 6 items lastIndex is 5 and is capped to 3, the fourth row.
                // With 2 items it is 1.
                if (index != activity.lastIndex.coerceAtMost(3)) Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
            }
        }
    }
}
