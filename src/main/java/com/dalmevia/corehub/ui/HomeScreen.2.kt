package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning
import java.time.LocalTime

private fun DisposableEffectScope.resumeObserverEffect(
    lifecycleOwner: LifecycleOwner,
    store: UIHSStore
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            store.syncFromCenter(false)
        }
    }
    // A lifecycle that is already resumed replays the missed events to a newly added observer,
    // including ON_RESUME, so a sync also runs as soon as this is registered.
    lifecycleOwner.lifecycle.addObserver(observer)

    return object : DisposableEffectResult {
        // Removing the observer here stops stale screens from syncing after the effect leaves
        // composition or the owner changes.
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

@Composable
internal fun HomeStatusHeader(
    homeIdentity: String,
    healthyAreas: Int,
    totalAreas: Int,
    attentionAreas: Int
) {
    // Computed once when this header enters composition, with no keys, so the greeting stays as it
    // is if the screen remains shown past an hour boundary. Hours 18 to 4 fall through to the
    // evening text, so 04:30 gives 晚上好.
    val greeting = remember {
        val hour = LocalTime.now().hour
        when (hour) {
            in 5..10 -> "早上好"
            in 11..13 -> "中午好"
            in 14..17 -> "下午好"
            else -> "晚上好"
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes this column take the leftover width, so the summary badge keeps its natural
        // size and a long identity is ellipsized instead.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = homeIdentity,
                color = gold,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.3.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(text = greeting, color = textPrimary, fontSize = 31.sp, fontWeight = FontWeight.Light)
            Spacer(modifier = Modifier.height(3.dp))
            // Only attentionAreas decides the calm versus warning wording and colors; healthyAreas
            // and totalAreas are shown as given.
            Text(
                text = if (attentionAreas == 0) "所有车库区域运行平稳" else "$attentionAreas 个区域需要留意",
                color = if (attentionAreas == 0) textMuted else warning,
                fontSize = 13.sp
            )
        }
        Column(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(surface)
                .border(
                    1.dp,
                    if (attentionAreas == 0) hairline else warning.copy(alpha = 0.34f),
                    RoundedCornerShape(20.dp)
                )
                .padding(horizontal = 15.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "$healthyAreas / $totalAreas",
                color = if (attentionAreas == 0) success else goldBright,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = "区域平稳", color = textDim, fontSize = 10.sp)
        }
    }
}
