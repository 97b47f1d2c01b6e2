/*
 * Full-screen Compose view that tells the user local data cannot be used and offers a retry. A
 * centered column stacks a title, an explanation, a fixed-width retry button and two small warning
 * lines. The view holds no state, so what retrying does is left entirely to the caller's onRetry.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun LocalStorageErrorScreen(onRetry: () -> Unit) {
    // Background is applied before padding, so the 28dp margin is also painted with ink rather
    // than left transparent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ink)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "本机数据暂时不可用",
                color = textPrimary,
                fontSize = 27.sp,
                fontWeight = FontWeight.Light,
            )
            Spacer(Modifier.height(12.dp))
            // The body text says local writes are paused to protect existing account and Center
            // data; its 21sp line height is 1.5 times the 14sp font for wrapped lines.
            Text(
                "为避免覆盖已有账户和 Center 数据，应用已暂停本地写入。请重试或重启设备后再试。",
                color = textMuted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(22.dp))
            // onRetry is passed straight through with no wrapping, so any guard against repeated
            // taps is up to the caller.
            PrimaryButton(
                text = "重试",
                modifier = Modifier.width(180.dp),
                onClick = onRetry,
            )
            Spacer(Modifier.height(12.dp))
            // These two lines reassure the user that data is not cleared automatically and warn
            // against uninstalling.
            Text(
                "不会自动清除应用数据",
                color = gold.copy(alpha = 0.9f),
                fontSize = 12.sp,
            )
            Text(
                "如果问题持续，请先不要卸载应用",
                color = danger.copy(alpha = 0.9f),
                fontSize = 12.sp,
            )
        }
    }
}
