/*
 * Maps the integer status from the unused-app restrictions API onto the three-value domain state.
 */
package com.zenberex.app.data.setup

import androidx.core.content.UnusedAppRestrictionsConstants
import com.zenberex.app.domain.setup.UnusedAppRestrictionsState

/**
 * A null status, and any code not listed below, becomes NotAvailable.
 */
fun mapUnusedAppRestrictionsStatus(status: Int?): UnusedAppRestrictionsState =
    when (status) {
        UnusedAppRestrictionsConstants.API_30_BACKPORT,
        UnusedAppRestrictionsConstants.API_30,
        UnusedAppRestrictionsConstants.API_31,
        -> UnusedAppRestrictionsState.Enabled
        UnusedAppRestrictionsConstants.DISABLED ->
            UnusedAppRestrictionsState.Disabled
        else -> UnusedAppRestrictionsState.NotAvailable
    }
