package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.AudioConfig
import javax.inject.Inject

/**
 * Validates a user-typed recording name (without extension) and builds the final filename.
 *
 * Accepts the base name the user typed (e.g. "Acme callback"). The file extension is appended
 * from the recording; a name that already ends with ".<ext>" is normalized, not doubled.
 */
class ValidateRecordingNameUseCase @Inject constructor() {

    companion object {
        const val MAX_LENGTH = 100
        // Characters invalid on common filesystems.
        private val ILLEGAL_CHARS = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|')
    }

    operator fun invoke(input: String, extension: String = AudioConfig.FILE_EXTENSION): NameValidation {
        // With extension "m4a", " Call .m4a" becomes "Call". Only one suffix is removed, so
        // "a.m4a.m4a" keeps "a.m4a".
        val base = input.trim().removeSuffix(".$extension").trim()

        if (base.isEmpty()) return NameValidation.Blank
        if (base.any { it in ILLEGAL_CHARS || it.isISOControl() } || base.startsWith(".")) {
            return NameValidation.InvalidCharacters
        }
        // Only the base is limited, so the final file name may exceed MAX_LENGTH by the extension.
        if (base.length > MAX_LENGTH) return NameValidation.TooLong

        return NameValidation.Valid(fileName = "$base.$extension")
    }
}
