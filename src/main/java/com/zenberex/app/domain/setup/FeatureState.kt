package com.zenberex.app.domain.setup

// Feature intent toggles
data class FeatureState(
    val autoRecordEnabled: Boolean,
    val showSamsungRecordings: Boolean,
)
