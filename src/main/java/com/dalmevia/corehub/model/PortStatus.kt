/*
 * Lists the four states that a Port's status field can take.
 */
package com.dalmevia.corehub.model

enum class PortStatus {
    NORMAL,
    ACTIVE,
    WARNING,
    DISABLED
}
