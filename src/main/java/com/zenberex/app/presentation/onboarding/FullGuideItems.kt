package com.zenberex.app.presentation.onboarding

import android.os.Build
import com.zenberex.app.domain.setup.SetupItem
import com.zenberex.app.domain.setup.SetupSnapshot
import com.zenberex.app.domain.setup.UnusedAppRestrictionsState

/**
 * The full guide: every setup item, with Notifications only from SDK 33 on
 * and unused-app restrictions only where they are available.
 */
fun fullGuideItems(
    snapshot: SetupSnapshot,
    sdk: Int = Build.VERSION.SDK_INT,
): List<SetupItem> = SetupItem.entries.filter {
    when (it) {
        SetupItem.Notifications -> sdk >= Build.VERSION_CODES.TIRAMISU
        SetupItem.UnusedAppRestrictions ->
            snapshot.unusedAppRestrictions != UnusedAppRestrictionsState.NotAvailable
        else -> true
    }
}
