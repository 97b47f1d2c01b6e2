/*
 * Holds one scene step's title and detail text as plain strings.
 */
package com.dalmevia.corehub.model

data class SceneStep(val title: String, val detail: String)
