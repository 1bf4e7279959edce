package com.zenberex.app.domain.setup

/**
 * Setup requirements as seen by the recorder.
 *
 * [missingRequired]: missing required setup steps.
 *
 * [warnings]: non-blocking advisories.
 * Default returns empty so fakes that only override [missingRequired] stay valid.
 */
interface RequiredSetup {
    fun missingRequired(): List<SetupStep>
    /** Display-only warnings; empty by default. */
    fun warnings(): List<SetupStep> = emptyList()
    companion object {
        // Complete reports nothing missing and keeps the empty default warnings, so CallGate
        // allows whenever auto-record is on.
        val Complete: RequiredSetup = object : RequiredSetup {
            override fun missingRequired() = emptyList<SetupStep>()
        }
    }
}
