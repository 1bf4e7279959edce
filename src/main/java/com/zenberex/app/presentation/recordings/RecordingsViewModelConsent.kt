package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.ConsentRequest

private suspend fun RecordingsViewModel.handleConsentResult(
    granted: Boolean,
    consent: ConsentRequest?,
    retry: (suspend () -> Unit)?,
) {
    if (granted && consent?.retryAfterGrant == true) retry?.invoke()
    refreshRecordings()
}
