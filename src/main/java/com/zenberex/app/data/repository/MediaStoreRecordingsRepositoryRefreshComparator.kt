package com.zenberex.app.data.repository

import com.zenberex.app.domain.model.Recording

private class MediaStoreRecordingsRepositoryRefreshComparator : Comparator<Recording> {
    override fun compare(a: Recording, b: Recording): Int =
        b.callStartedAtMillis.compareTo(a.callStartedAtMillis)
}
