/*
 * Builds the login page and the frame and link it shares with registration. LoginScreen keeps the
 * typed account and password plus a submitting flag. submit hands the credentials to the store,
 * and the store's callback either calls onLoginSuccess or shows its message. AuthPage supplies the
 * scrolling frame and picture, and AuthSwitchLink supplies the way to the other account page.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.R
import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.goldBright
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun LoginScreen(store: UIHSStore, onOpenRegister: () -> Unit, onLoginSuccess: () -> Unit) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by submit and cleared only in the store's callback. It also drives the button label.
    var submitting by remember { mutableStateOf(false) }

    // The store checks the account and hashes off the main thread; its message, or null on
    // success, comes back on the main thread. Taps while a check runs are ignored.
    fun submit() {
        if (submitting) return
        submitting = true
        // Clearing first means a message from the last try is not shown while the new check runs.
        error = null
        store.loginUserAsync(account, password) { message ->
            submitting = false
            // submitting is reset before branching, so the button comes back on failure as well as
            // success.
            if (message == null) onLoginSuccess() else error = message
        }
    }

    AuthPage {
        Eyebrow("UIHS HOME")
        Spacer(Modifier.height(6.dp))
        Text("欢迎回家", color = textPrimary, fontSize = 31.sp, fontWeight = FontWeight.Light)
        Spacer(Modifier.height(6.dp))
        Text("登录本机账户，继续管理车库与空间", color = textMuted, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(22.dp))
        // The placeholder shows both accepted forms, a phone number or an email.
        CredentialField(account, { account = it }, "手机号或邮箱", "13800000000 或 name@example.com", password = false)
        Spacer(Modifier.height(11.dp))
        // The keyboard's done action goes through the same guarded submit as the button.
        CredentialField(password, { password = it }, "密码", "请输入密码", password = true, onDone = ::submit)
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(20.dp))
        // The button stays enabled while a login runs. Repeat taps are stopped by the guard in
        // submit.
        PrimaryButton(
            text = if (submitting) "正在登录…" else "登录",
            modifier = Modifier.fillMaxWidth(),
            onClick = ::submit
        )
        Spacer(Modifier.height(16.dp))
        AuthSwitchLink("还没有账户？", "注册新账户", onOpenRegister)
    }
}

/**
 * Page frame shared by login and registration: the garage picture on top, then the form.
 */
@Composable
internal fun AuthPage(content: @Composable () -> Unit) {
    // Background comes before the inset padding, so ink also fills behind the status bar.
    // Scrolling comes before the inner padding, so that padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(ink)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp)
    ) {
        // The null description marks the picture as decorative, so accessibility services skip it.
        Image(
            painter = painterResource(R.drawable.uihs_login_garage),
            contentDescription = null,
            modifier = Modifier.size(width = 120.dp, height = 75.dp).align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(28.dp))
        content()
    }
}

/** The line under an account form that leads to the other account page. */
@Composable
internal fun AuthSwitchLink(prompt: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(prompt, color = textMuted, fontSize = 13.sp)
        // clickable is applied before padding, so the tap area includes the 8 dp by 4 dp padding
        // around the word.
        Text(
            action,
            modifier = Modifier.clickable(onClick = onClick).padding(vertical = 8.dp, horizontal = 4.dp),
            color = goldBright,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
