package com.zenberex.app.domain.setup

/** Produces a [SetupSnapshot] from live platform state (permissions, services). */
interface SetupStatusProvider {
    /**
     * A snapshot is point-in-time; call again after permissions or services change.
     */
    suspend fun snapshot(): SetupSnapshot
}
