/*
 * Pairs each Wi-Fi security type with a display label and whether joining needs a password.
 */
package com.dalmevia.corehub.data

enum class WifiSecurity(val label: String, val requiresPassword: Boolean) {
    OPEN("开放网络", false),
    OWE("增强型开放网络", false),
    WPA2("WPA2", true),
    WPA3("WPA3", true),
    WPA2_WPA3("WPA2 / WPA3", true),
    WEP("WEP", true),
    ENTERPRISE("企业网络", true),
    UNKNOWN("未知安全类型", true)
}
