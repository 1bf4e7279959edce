package com.zenberex.app.data.backup

/** What a run concluded, in the worker's vocabulary. */
enum class BackupOutcome { Done, Retry, Failed }
