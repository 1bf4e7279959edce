/*
 * Matches the raw text exactly to a mode name; null or unknown text yields Full.
 */
package com.zenberex.app.presentation.onboarding

enum class OnboardingMode {
    Full, Missing;

    companion object {
        fun parse(raw: String?): OnboardingMode =
            entries.firstOrNull { it.name == raw } ?: Full
    }
}
