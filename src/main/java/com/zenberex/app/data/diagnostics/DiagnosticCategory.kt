package com.zenberex.app.data.diagnostics

/** The area of the app a [DiagnosticEvent] comes from; shown next to each line of the log. */
enum class DiagnosticCategory { Service, CallState, Permission, Recorder, Samsung, Location, Backup, Texts }
