package com.zenberex.app.data.repository

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository
import java.io.FileOutputStream

/** A recording named [name] holding [bytes], written and published the way the service does. */
suspend fun RecordingsRepository.publishRecording(name: String, bytes: ByteArray): Recording {
    val destination = createDestination(name)
    FileOutputStream(destination.fileDescriptor()).write(bytes)
    return publish(destination).getOrThrow()
}
