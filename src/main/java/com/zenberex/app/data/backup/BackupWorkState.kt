package com.zenberex.app.data.backup

/** Where the backup work stands. */
enum class BackupWorkState { Idle, Waiting, Running }
