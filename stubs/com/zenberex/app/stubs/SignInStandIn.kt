// Stands in for Google's authorization API (Play services' AuthorizationClient), which a test
// machine does not have, behind DriveAuth. Test classpath only.
package com.zenberex.app.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.zenberex.app.data.backup.DriveAuth

/**
 * Grants nothing by itself: [authorize] hands out the access tokens a test [grant]ed, in order
 * (the last one again once the others are used), and while none is granted it answers as Google
 * does before the user consented: a result with a consent PendingIntent. [resultFromIntent], the
 * consent screen's answer, is the next granted token, or "cancelled" when there is none.
 * [install] puts it behind DriveAuth; set `DriveAuth.authorizer = null` after the test.
 */
class SignInStandIn : DriveAuth.Authorizer {
    private val tokens = ArrayDeque<String>()

    /** How often [authorize] was asked. */
    var requests = 0
        private set

    fun grant(vararg token: String) {
        tokens += token
    }

    override fun authorize(context: Context, request: AuthorizationRequest): Task<AuthorizationResult> {
        requests++
        val scopes = request.requestedScopes.map { it.scopeUri }
        val token = next() ?: return Tasks.forResult(AuthorizationResult(null, null, null, scopes, null, consent(context)))
        return Tasks.forResult(AuthorizationResult(null, token, null, scopes, null, null))
    }

    override fun resultFromIntent(context: Context, data: Intent): AuthorizationResult =
        AuthorizationResult(null, next() ?: throw ApiException(Status.RESULT_CANCELED), null, emptyList(), null, null)

    private fun next(): String? = if (tokens.size > 1) tokens.removeFirst() else tokens.firstOrNull()

    private fun consent(context: Context): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent("consent").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)

    companion object {
        fun install(): SignInStandIn = SignInStandIn().also { DriveAuth.authorizer = it }
    }
}
