package com.zenberex.app.data.repository

import com.zenberex.app.domain.model.Recording

private val callStartedDescending = compareByDescending<Recording> { it.callStartedAtMillis }
