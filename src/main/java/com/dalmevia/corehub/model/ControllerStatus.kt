/*
 * Enumerates three controller states: online, warning and offline.
 */
package com.dalmevia.corehub.model

enum class ControllerStatus { ONLINE, WARNING, OFFLINE }
