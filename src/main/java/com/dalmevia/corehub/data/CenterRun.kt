/*
 * Holds one scene run's state, current step and optional error code.
 */
package com.dalmevia.corehub.data

data class CenterRun(val runId: String, val state: String, val currentStep: Int, val errorCode: String?)
