/*
 * Fixed set of four scene identifiers: arrival, minimal, dehumidify and leave.
 */
package com.dalmevia.corehub.model

enum class SceneId { ARRIVAL, MINIMAL, DEHUMIDIFY, LEAVE }
