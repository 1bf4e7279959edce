package com.zenberex.app.domain.backup

/** What the current link permits. */
enum class BackupNetwork { None, Connected, Unmetered }
