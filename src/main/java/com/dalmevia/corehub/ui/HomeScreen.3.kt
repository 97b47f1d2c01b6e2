package com.dalmevia.corehub.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ControllerUnit
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted

/**
 * Header for the currently shown controller page; page numbers are zero-based and `onSelect`
 * receives the tapped zero-based index.
 */
@Composable
private fun GaragePagerHeader(
  controllers: List<ControllerUnit>,
  currentPage: Int,
  onSelect: (Int) -> Unit
) {
  // An empty list or an out-of-range `currentPage` renders nothing at all.
  val controller = controllers.getOrNull(currentPage) ?: return
  Row(
    modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 2.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Two-digit page number badge
    Box(
      modifier = Modifier
        .size(38.dp)
        .clip(RoundedCornerShape(13.dp))
        .background(Color(0xFF242119)),
      contentAlignment = Alignment.Center
    ) {
      // Shown one-based and padded to two digits: page 0 shows "01", page 11 shows "12"; from 99
      // on it grows to three digits.
      Text(
        (currentPage + 1).toString().padStart(2, '0'),
        color = goldBright,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp
      )
    }
    Spacer(Modifier.width(11.dp))
    // Fades over 180 ms whenever the selected controller changes.
    Crossfade(
      targetState = controller,
      animationSpec = tween(180),
      label = "garage-header"
    ) { item ->
      Column(verticalArrangement = Arrangement.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Kept to one ellipsized line so a long name cannot push the header past its fixed 48 dp
          // height.
          Text(
            item.displayName,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
          Spacer(Modifier.width(6.dp))
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(6.dp))
              .background(goldBright.copy(alpha = 0.14f))
              .padding(horizontal = 5.dp, vertical = 2.dp)
          ) {
            Text("OCR", color = goldBright.copy(alpha = 0.9f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
    }
    // Takes the remaining width so the indicator sits at the right edge.
    Spacer(Modifier.weight(1f))
    // Page dots appear only when there is something to switch to; a single controller gets a
    // static badge instead.
    if (controllers.size > 1) {
      Column(horizontalAlignment = Alignment.End) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
          // Each index keeps its own width animation, so the active dot grows from 6 dp to 22 dp
          // over 220 ms while the old one shrinks.
          controllers.indices.forEach { page ->
            val width by animateDpAsState(
              targetValue = if (page == currentPage) 22.dp else 6.dp,
              animationSpec = tween(220, easing = FastOutSlowInEasing),
              label = "garage-page-$page"
            )
            // The tap target is only as large as the dot itself, 4 dp tall.
            Box(
              modifier = Modifier
                .width(width)
                .height(4.dp)
                .clip(CircleShape)
                .background(if (page == currentPage) gold else hairline)
                .clickable { onSelect(page) }
            )
          }
        }
        Spacer(Modifier.height(5.dp))
        Text("左右滑动切换", color = textDim, fontSize = 9.sp)
      }
    } else {
      Row(
        modifier = Modifier
          .clip(RoundedCornerShape(13.dp))
          .background(surface)
          .border(1.dp, hairline, RoundedCornerShape(13.dp))
          .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(gold))
        Spacer(Modifier.width(6.dp))
        Text("当前区域", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium)
      }
    }
  }
}
