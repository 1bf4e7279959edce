package com.zenberex.app.presentation.location

import kotlinx.coroutines.flow.MutableStateFlow

/** A recording URI the Location tab asked the Recordings screen to play; cleared once taken. */
object PlayRequests {
    val pending = MutableStateFlow<String?>(null)
}
