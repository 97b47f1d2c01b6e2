package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.model.ActivityItem
import com.dalmevia.corehub.ui.theme.success
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

// This part of the home screen file holds a retry helper for camera playback state,
// a mapper from playback error text to a readable message, and the activity row.

/**
 * 播放失败后重试：强制 TCP 时遇到 403 则取消 TCP 覆盖，然后递增重试令牌以重新开始播放。
 */
private fun retryAfterPlaybackError(
    effectiveForceTcp: Boolean,
    playbackError: MutableState<String>,
    transportOverrideForceTcp: MutableState<Boolean?>,
    retryToken: MutableIntState,
) {
    // Only a 403 while TCP is in effect writes an override, and it stores false, not null, so TCP
    // stays off explicitly. Other errors leave the override unchanged.
    if (playbackError.value.contains("403") && effectiveForceTcp) {
        transportOverrideForceTcp.value = false
    }
    // Only a change of value matters, so even wraparound past Int.MAX_VALUE still gives a new
    // token.
    retryToken.intValue = retryToken.intValue + 1
}

/**
 * Branches are tried in order and the first match wins: text holding both "403" and "超时" gets the
 * 403 message. Matches are plain substrings, so "4031" also counts as 403. An empty message falls
 * to the default.
 */
private fun homePlaybackErrorMessage(message: String): String = when {
    message.contains("403") -> "视频服务暂时不可用，请稍后重试"
    message.contains("401") -> "摄像头验证失败，请检查连接设置"
    message.contains("超时") || message.contains("TIMEOUT", ignoreCase = true) -> "连接超时，请检查网络"
    message.contains("拒绝连接") || message.contains("Connection refused", ignoreCase = true) ->
        "摄像头暂时无法连接"
    else -> "请检查网络后重试"
}

// ─── Activity row ─────────────────────────────────────────────────────────────
@Composable
private fun ActivityRow(item: ActivityItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tones other than "success" and "warning" show as textDim.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    when (item.tone) {
                        "success" -> success
                        "warning" -> warning
                        else -> textDim
                    },
                ),
        )
        Spacer(Modifier.width(14.dp))
        // Weight gives the text column the width left after the dot and spacer, so long detail
        // text is cut at two lines instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                item.detail,
                color = textMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                item.time,
                color = textDim,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}
