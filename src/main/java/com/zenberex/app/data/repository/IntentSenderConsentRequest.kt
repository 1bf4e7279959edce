package com.zenberex.app.data.repository

import android.content.IntentSender

import com.zenberex.app.domain.model.ConsentRequest

/** A pending IntentSender-based consent flow. */
internal class IntentSenderConsentRequest(
    val intentSender: IntentSender,
    override val retryAfterGrant: Boolean,
) : ConsentRequest
