package com.zenberex.app.data.backup

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Access to the user's Google Drive through Google's authorization API (Play services): an
 * access token for the drive.file scope, which covers only the files this app creates.
 */
object DriveAuth {
    sealed interface Outcome {
        data class Token(val accessToken: String, val account: String?) : Outcome

        /** The user has to confirm access first: launch [intentSender], then pass its result to [fromIntent]. */
        data class NeedsUi(val intentSender: IntentSender) : Outcome

        data class Error(val message: String) : Outcome
    }

    /** Google's two authorization calls. */
    interface Authorizer {
        fun authorize(context: Context, request: AuthorizationRequest): Task<AuthorizationResult>

        fun resultFromIntent(context: Context, data: Intent): AuthorizationResult
    }

    /**
     * Set to true once this app's package name and signing key are registered in Google Cloud as an
     * OAuth client of type Android, in a project with the Drive API enabled. Google finds that client
     * by package and key, so no id goes into the code; without it every authorization fails, and the
     * Backup screen shows its setup card instead of the Drive button.
     */
    private const val OAUTH_CLIENT_REGISTERED = false

    private const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
    private const val NOT_SET_UP = "Google Drive is not set up in this build"

    private object PlayServices : Authorizer {
        override fun authorize(context: Context, request: AuthorizationRequest) =
            Identity.getAuthorizationClient(context).authorize(request)

        override fun resultFromIntent(context: Context, data: Intent) =
            Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
    }

    /** Who authorizes: Play services in a build set up for Drive, nobody otherwise; tests put a stand-in here. */
    @Volatile
    internal var authorizer: Authorizer? = if (OAUTH_CLIENT_REGISTERED) PlayServices else null

    /** Whether this build has a Drive client set up. */
    val configured: Boolean get() = authorizer != null

    suspend fun authorize(context: Context): Outcome {
        val authorizer = authorizer ?: return Outcome.Error(NOT_SET_UP)
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_FILE_SCOPE)))
            .build()
        return try {
            outcome(authorizer.authorize(context, request).await())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Error(failure(e))
        }
    }

    /** Completes authorization with the result of the consent screen that [Outcome.NeedsUi] launched. */
    fun fromIntent(context: Context, data: Intent): Outcome {
        val authorizer = authorizer ?: return Outcome.Error(NOT_SET_UP)
        return try {
            outcome(authorizer.resultFromIntent(context, data))
        } catch (e: Exception) {
            Outcome.Error(failure(e))
        }
    }

    private fun outcome(result: AuthorizationResult): Outcome {
        val consent = result.pendingIntent
        val token = result.accessToken
        return when {
            result.hasResolution() && consent != null -> Outcome.NeedsUi(consent.intentSender)
            token != null -> Outcome.Token(token, runCatching { result.toGoogleSignInAccount()?.email }.getOrNull())
            else -> Outcome.Error("Google did not grant access to Drive")
        }
    }

    private fun failure(e: Exception): String =
        if (e is ApiException) "Google sign-in failed (${e.statusCode})" else e.message ?: e.javaClass.simpleName

    /** Waits for [this] task; the listener runs on the thread that completes it, not on the main thread. */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener({ it.run() }) { task ->
            if (task.isSuccessful) {
                continuation.resume(task.result)
            } else {
                continuation.resumeWithException(task.exception ?: IllegalStateException("Authorization was cancelled"))
            }
        }
    }
}
