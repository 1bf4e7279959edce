package com.zenberex.app.domain.usecase

/** Result of validating a name string before it is used as a file name. */
sealed interface NameValidation {
    data object Blank : NameValidation
    data object TooLong : NameValidation
    data object InvalidCharacters : NameValidation
    /**
     * Only the valid case carries the file name to use.
     */
    data class Valid(val fileName: String) : NameValidation
}
