package com.zenberex.app.data.diagnostics

/** One line of the diagnostics log: when it happened, where in the app, and what. */
data class DiagnosticEvent(
    val atMillis: Long,
    val category: DiagnosticCategory,
    val message: String,
)
