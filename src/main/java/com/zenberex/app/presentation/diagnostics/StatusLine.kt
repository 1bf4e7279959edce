package com.zenberex.app.presentation.diagnostics

/** One line of the Diagnostics status list; [ok] false marks it as a problem. */
data class StatusLine(
    val label: String,
    val value: String,
    val ok: Boolean,
)
