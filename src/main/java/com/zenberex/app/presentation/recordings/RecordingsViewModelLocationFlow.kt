package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.location.CallLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun Flow<List<CallLocation>>.associateByUri(): Flow<Map<String, CallLocation>> = map { list ->
    list.associateBy { it.recordingUri }
}
