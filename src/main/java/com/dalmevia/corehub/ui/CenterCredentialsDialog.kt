/*
 * Shows a modal login form for gateway credentials and hands the typed username and password to
 * the caller through onSubmit. The caller owns the submission state: it passes submitting to block
 * repeat submits and relabel the primary button, and passes error to show a failure message under
 * the fields. The dialog's only state is the two input strings. CredentialField is a shared
 * single-line outlined input that can mask its text and can run a callback when the keyboard's
 * Done action fires.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.ink
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary

@Composable
fun CenterCredentialsDialog(
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // Both strings start empty and live only while the dialog stays in composition, so dismissing
    // and reopening it clears them.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    UIHSDialog(onDismiss = onDismiss) {
        Eyebrow("CENTER AUTHENTICATION")
        Spacer(Modifier.height(8.dp))
        Text("登录网关", color = textPrimary, fontSize = 27.sp)
        Spacer(Modifier.height(8.dp))
        Text("凭据仅保存在内存中", color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(16.dp))

        // No onDone is passed, so pressing Done on the username field does nothing.
        CredentialField(username, { username = it }, "网关用户名", "operator", password = false)
        Spacer(Modifier.height(11.dp))
        // Done on the password field submits with the same guard as the primary button, so a
        // keyboard submit cannot repeat one that is already running.
        CredentialField(
            value = password,
            onValueChange = { password = it },
            label = "网关密码",
            hint = "请输入密码",
            password = true,
            onDone = { if (!submitting) onSubmit(username, password) }
        )

        // Any non-null error, even an empty string, adds the spacer and text line.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel is not guarded by submitting, so the dialog can be dismissed during a login.
            SecondaryButton("取消", Modifier.weight(1f), onClick = onDismiss)
            // While submitting is true, clicks are ignored and only the label changes.
            PrimaryButton(
                text = if (submitting) "正在登录…" else "登录",
                modifier = Modifier.weight(1f),
                onClick = { if (!submitting) onSubmit(username, password) }
            )
        }
    }
}

/**
 * With password set to true, the field masks its text and requests a password keyboard; onDone
 * defaults to null, which makes the Done action a no-op.
 */
@Composable
internal fun CredentialField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String,
    password: Boolean,
    onDone: (() -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = textMuted) },
        placeholder = { Text(hint, color = textDim) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = textPrimary,
            backgroundColor = ink,
            cursorColor = gold,
            focusedBorderColor = gold,
            unfocusedBorderColor = hairline
        )
    )
}
