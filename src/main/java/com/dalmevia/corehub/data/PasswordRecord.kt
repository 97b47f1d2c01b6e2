/*
 * Salt and hash strings that PasswordHasher creates and verifies.
 */
package com.dalmevia.corehub.data

data class PasswordRecord(val salt: String, val hash: String)
