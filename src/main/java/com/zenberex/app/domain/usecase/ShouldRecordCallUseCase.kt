package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.call.PhoneNumbers
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.settings.AppSettings
import javax.inject.Inject

/**
 * Decides whether an observed call should be recorded. Pure function of settings + call
 * facts — no Android dependencies.
 */
class ShouldRecordCallUseCase @Inject constructor() {

    operator fun invoke(
        settings: AppSettings,
        direction: CallDirection,
        phoneNumber: String?,
    ): Boolean {
        // When the master switch is off, direction and exclusions are never consulted.
        if (!settings.autoRecordEnabled) return false

        val directionAllowed = when (direction) {
            CallDirection.Incoming -> settings.recordIncoming
            CallDirection.Outgoing -> settings.recordOutgoing
            // Unknown direction: record if either side is enabled.
            CallDirection.Unknown -> settings.recordIncoming || settings.recordOutgoing
        }
        if (!directionAllowed) return false

        return !isExcluded(settings, phoneNumber)
    }

    fun isExcluded(settings: AppSettings, phoneNumber: String?): Boolean {
        // A call without a number cannot match any exclusion, so it is recorded whenever direction
        // allows.
        if (phoneNumber == null) return false
        return settings.excludedNumbers.any { PhoneNumbers.matches(it, phoneNumber) }
    }
}
