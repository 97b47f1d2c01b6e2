/*
 * Holds one learned RF signal and checks it before use; validationError returns the message for
 * the first rule that fails, or null when every field passes.
 */
package com.dalmevia.corehub.model

data class RfSignal(
    val freqHz: Long,
    val modulation: Int,
    val dataRate: Int,
    val payloadHex: String
) {
    fun validationError(): String? = when {
        freqHz !in 1L..4_294_967_295L -> "射频频率超出网关支持范围"
        modulation !in 0..2 -> "请选择 OOK/ASK、FSK 或 GFSK 调制方式"
        dataRate !in 1..65535 -> "射频速率必须为 1–65535"
        // Length must be even and from 2 to 510, so the payload is 1 to 255 bytes; an odd length
        // fails here before the hex check.
        payloadHex.length < 2 || payloadHex.length >= 511 || payloadHex.length % 2 != 0 -> "射频信号数据无效，请重新学习"
        !payloadHex.matches(Regex("[0-9a-fA-F]+")) -> "射频信号数据无效，请重新学习"
        else -> null
    }
}
