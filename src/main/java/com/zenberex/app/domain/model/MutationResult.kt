/*
 * Result of a mutation attempt: success, a consent request to satisfy, or a failure message.
 */
package com.zenberex.app.domain.model

sealed interface MutationResult {
    data object Success : MutationResult
    data class RequiresConsent(val request: ConsentRequest) : MutationResult
    data class Failure(val message: String) : MutationResult
}
