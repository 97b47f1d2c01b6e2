/*
 * Collects a name, account, password and its confirmation in local Compose state and hands all
 * four to the store's asynchronous registration. The button and the keyboard's done action both go
 * through submit, which ignores repeats while a request is in flight. When the store answers,
 * submit either calls onRegistered or shows the store's message above the button.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun RegisterScreen(store: UIHSStore, onBackToLogin: () -> Unit, onRegistered: () -> Unit) {
    // Each field is remembered across recompositions but not across leaving the screen, and its
    // raw text is passed to the store as typed.
    var name by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }

    // The store applies its registration rules and reports the first that fails; null means the
    // account was created and signed in.
    fun submit() {
        // This guard stops a second request when done and the button are pressed in quick
        // succession; the flag is reset only inside the store's callback.
        if (submitting) return
        submitting = true
        // Clearing the previous message first keeps a retry from showing a stale error while the
        // new request runs.
        error = null
        store.registerUserAsync(name, account, password, confirmation) { message ->
            submitting = false
            if (message == null) onRegistered() else error = message
        }
    }

    AuthPage {
        Eyebrow("CREATE ACCOUNT")
        Spacer(Modifier.height(6.dp))
        Text("创建本机账户", color = textPrimary, fontSize = 31.sp, fontWeight = FontWeight.Light)
        Spacer(Modifier.height(6.dp))
        Text("账户只保存在这台手机上，用于进入你的车库空间", color = textMuted, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(22.dp))
        CredentialField(name, { name = it }, "称呼", "至少 2 个字符", password = false)
        Spacer(Modifier.height(11.dp))
        CredentialField(account, { account = it }, "手机号或邮箱", "13800000000 或 name@example.com", password = false)
        Spacer(Modifier.height(11.dp))
        CredentialField(password, { password = it }, "密码", "至少 6 位", password = true)
        Spacer(Modifier.height(11.dp))
        CredentialField(confirmation, { confirmation = it }, "确认密码", "再次输入密码", password = true, onDone = ::submit)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(20.dp))
        // The label changes while submitting, but the button stays clickable; submit itself
        // ignores the extra press.
        PrimaryButton(
            text = if (submitting) "正在创建…" else "注册",
            modifier = Modifier.fillMaxWidth(),
            onClick = ::submit
        )
        Spacer(Modifier.height(16.dp))
        AuthSwitchLink("已有账户？", "返回登录", onBackToLogin)
    }
}
