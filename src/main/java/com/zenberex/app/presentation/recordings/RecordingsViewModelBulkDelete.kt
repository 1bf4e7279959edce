package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.Recording

private suspend fun RecordingsViewModel.deleteTargets(targets: List<Recording>) {
            deleteRecording.many(targets)
        }
