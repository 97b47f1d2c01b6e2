/*
 * Two-constant enum naming a direction as either INPUT or OUTPUT.
 */
package com.dalmevia.corehub.model

enum class Direction { INPUT, OUTPUT }
