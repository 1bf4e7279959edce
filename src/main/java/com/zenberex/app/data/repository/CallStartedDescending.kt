/*
 * Orders recordings newest call first, by descending call start time.
 */
package com.zenberex.app.data.repository

import com.zenberex.app.domain.model.Recording

internal val callStartedDescending = compareByDescending<Recording> { it.callStartedAtMillis }
