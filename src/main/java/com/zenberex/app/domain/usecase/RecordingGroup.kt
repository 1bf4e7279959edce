/*
 * Pairs one calendar date with a list of recordings, without checking that they match.
 */
package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.Recording
import java.time.LocalDate

data class RecordingGroup(val date: LocalDate, val recordings: List<Recording>)
