/*
 * Returns the first applicable Chinese message, checked in the order sign-in, configuration,
 * re-authentication, connection, or null when none apply.
 */
package com.dalmevia.corehub.data

fun realControlUnavailableReason(
    signedIn: Boolean,
    configured: Boolean,
    connected: Boolean,
    authenticationRequired: Boolean
): String? = when {
    !signedIn -> "请先登录后操作"
    !configured -> "请先连接网关后操作"
    authenticationRequired -> "网关会话已失效，请重新认证"
    !connected -> "网关暂时不可用，请恢复连接后重试"
    else -> null
}
