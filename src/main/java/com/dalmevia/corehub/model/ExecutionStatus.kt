/*
 * Enum of four execution states: running, completed, manual or failed.
 */
package com.dalmevia.corehub.model

enum class ExecutionStatus { RUNNING, COMPLETED, MANUAL, FAILED }
