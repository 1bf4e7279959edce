package com.zenberex.app.data.audio

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

/** Format of the first audio track of a file. */
class AudioFileInfo(val channels: Int) {
    companion object {
        /** Probes [uri]; null when it can't be read or holds no audio track. */
        fun read(context: Context, uri: Uri): AudioFileInfo? {
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(context, uri, null)
                (0 until extractor.trackCount).map(extractor::getTrackFormat)
                    .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                    ?.let { AudioFileInfo(it.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) }
            } catch (e: Exception) {
                null
            } finally {
                extractor.release()
            }
        }
    }
}
