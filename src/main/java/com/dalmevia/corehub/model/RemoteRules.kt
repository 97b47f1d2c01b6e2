package com.dalmevia.corehub.model

/**
 * Shared validation rules for remote-control data. Pure Kotlin.
 */
object RemoteRules {
    // Remote keys are 1-32 chars of lowercase letters, digits, or underscore.
    fun validKey(key: String): Boolean = key.matches(Regex("[a-z0-9_]{1,32}"))

    // The only accepted remote/button signal kinds.
    fun validKind(kind: String): Boolean = kind == "ir" || kind == "rf"
}
