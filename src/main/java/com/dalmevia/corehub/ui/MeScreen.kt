/*
 * Builds the me tab and its two dialogs. MeScreen reads account and home fields straight from the
 * store. Three local flags choose whether the home-name or password dialog is shown, and whether
 * to show the password-updated note. Each dialog sends its input to the store, and the store
 * replies with an error message or null. A null reply closes the dialog; for the password dialog
 * it also sets the note.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

// The me tab: the local account, the home name, the password, sign-out and the ways to the
// gateway, Wi-Fi and activity screens.
@Composable
fun MeScreen(store: UIHSStore, navigate: (Screen) -> Unit) {
    // Local to the tab, so an open dialog or the updated note is lost when MeScreen leaves
    // composition.
    var editingHomeName by remember { mutableStateOf(false) }
    var changingPassword by remember { mutableStateOf(false) }
    var passwordChanged by remember { mutableStateOf(false) }

    Column(
        Modifier
            .uihsPagePadding()
            .verticalScroll(rememberScrollState())
            .padding(top = 14.dp, bottom = 126.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            Eyebrow(store.homeHeaderLabel)
            Spacer(Modifier.height(5.dp))
            Text("我的", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Medium)
        }
        UIHSCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFF28231A)), contentAlignment = Alignment.Center) {
                    // Shows the first character of the user name. Empty or space-led names fall
                    // back to the default character, e.g. "Lin" shows "L" but " Lin" shows the
                    // fallback.
                    Text(store.userName.take(1).ifBlank { "我" }, color = goldBright, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(store.userName, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(store.userAccount, color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        UIHSCard(Modifier.fillMaxWidth()) {
            SectionLabel("住宅", store.homeName)
            Spacer(Modifier.height(6.dp))
            MeRow("住宅名称", store.homeName) { editingHomeName = true }
            MeDivider()
            MeRow("Center 网关", store.homeCenterLabel) { navigate(Screen.CENTER_MANAGEMENT) }
            MeDivider()
            // A blank Wi-Fi name shows the not-set text instead of an empty value.
            MeRow("Wi-Fi 设置", store.wifiName.ifBlank { "未设置" }) { navigate(Screen.WIFI_SETUP) }
            MeDivider()
            MeRow("空间日志", "全部动态") { navigate(Screen.ACTIVITIES) }
        }
        UIHSCard(Modifier.fillMaxWidth()) {
            SectionLabel("账户安全", "仅保存在本机")
            Spacer(Modifier.height(6.dp))
            // The note is cleared when the dialog reopens, so an old success message does not stay
            // while a new change is in progress.
            MeRow("修改密码", if (passwordChanged) "密码已更新" else "") {
                passwordChanged = false
                changingPassword = true
            }
        }
        SecondaryButton("退出登录", Modifier.fillMaxWidth()) { store.logout() }
    }

    // Declared after the column, so each dialog is drawn over the page.
    if (editingHomeName) {
        HomeNameDialog(store, onDismiss = { editingHomeName = false })
    }
    if (changingPassword) {
        ChangePasswordDialog(
            store,
            onDismiss = { changingPassword = false },
            onChanged = {
                changingPassword = false
                passwordChanged = true
            }
        )
    }
}

@Composable
private fun MeRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(12.dp))
        // The value takes the leftover width, so a long value is cut with an ellipsis and the
        // arrow stays at the row's end.
        Text(value, color = textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text("›", color = goldBright, fontSize = 22.sp, fontWeight = FontWeight.Light)
    }
}

@Composable
private fun MeDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
}

@Composable
private fun HomeNameDialog(store: UIHSStore, onDismiss: () -> Unit) {
    // Starts from the custom name, not the shown one, so it is empty when none was set. The
    // placeholder then shows the current name. The state is rebuilt each time the dialog opens.
    var name by remember { mutableStateOf(store.customHomeName) }
    var error by remember { mutableStateOf<String?>(null) }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("HOME NAME")
        Spacer(Modifier.height(8.dp))
        Text("住宅名称", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(6.dp))
        Text("最多 20 个字符，留空则使用网关提供的名称", color = textMuted, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // Typing clears the last error.
        CredentialField(name, { name = it; error = null }, "新的住宅名称", store.homeName, password = false)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            PrimaryButton("保存", Modifier.weight(1f)) {
                // The store refuses a name over 20 characters and keeps the old one.
                error = store.updateHomeName(name)
                // The dialog closes only when the store returns no error. A refused name keeps the
                // dialog open with its message.
                if (error == null) onDismiss()
            }
        }
    }
}

@Composable
private fun ChangePasswordDialog(store: UIHSStore, onDismiss: () -> Unit, onChanged: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Uses the same guard as login: repeat taps are ignored until the store's callback resets
    // submitting.
    fun submit() {
        if (submitting) return
        submitting = true
        error = null
        // All three entries go to the store, which decides whether the change is valid and returns
        // a message, or null on success.
        store.changePasswordAsync(current, next, confirmation) { message ->
            submitting = false
            if (message == null) onChanged() else error = message
        }
    }
    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("PASSWORD")
        Spacer(Modifier.height(8.dp))
        Text("设置新密码", color = textPrimary, fontSize = 24.sp)
        Spacer(Modifier.height(6.dp))
        Text("至少 8 位，需同时包含字母和数字", color = textMuted, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        CredentialField(current, { current = it }, "当前密码", "", password = true)
        Spacer(Modifier.height(11.dp))
        CredentialField(next, { next = it }, "新密码", "", password = true)
        Spacer(Modifier.height(11.dp))
        // Pressing done on the last field submits, like the confirm button.
        CredentialField(confirmation, { confirmation = it }, "再次输入新密码", "", password = true, onDone = ::submit)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            // The confirm button stays enabled while saving, and its label switches. The guard in
            // submit stops a second request.
            PrimaryButton(if (submitting) "正在保存…" else "确认修改", Modifier.weight(1f), onClick = ::submit)
        }
    }
}
